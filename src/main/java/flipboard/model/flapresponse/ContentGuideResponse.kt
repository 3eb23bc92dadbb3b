package flipboard.model.flapresponse

import flipboard.model.ContentDrawerListItemSection

/**
 * The content guide of a section: groups of related sections (publishers, topics, ...).
 */
class ContentGuideResponse {
    class Group {
        var groupid: String? = null
        var title: String? = null
        var sections: List<ContentDrawerListItemSection>? = null
    }

    /**
     * Empty by default, so a guide without groups lists nothing.
     */
    var groups: List<Group> = emptyList()
}
