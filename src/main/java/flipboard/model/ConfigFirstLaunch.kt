package flipboard.model

/**
 * The server's first-launch configuration: the sections a new user starts with, and those added
 * after the topic picker.
 */
class ConfigFirstLaunch {
    /**
     * Capitalized names match the JSON keys Gson fills them from.
     */
    val DefaultSections: List<FirstRunSection>? = null
    val TopicPickerDefaultSections: List<FirstRunSection>? = null
}
