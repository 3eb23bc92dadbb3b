/*
 * A section container that holds a section plus its root topic ID and optional topic name.
 */
package flipboard.service

class RootTopicState(user: User, val section: Section, val rootTopicId: String, val topicName: String?) :
    SectionContainer(user)
