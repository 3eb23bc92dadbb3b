package flipboard.model

/**
 * The server's first-launch configuration: the sections a new user starts with, and those added
 * after the topic picker.
 */
class ConfigFirstLaunch {
    var DefaultSections: List<FirstRunSection>? = null
    var TopicPickerDefaultSections: List<FirstRunSection>? = null
}
