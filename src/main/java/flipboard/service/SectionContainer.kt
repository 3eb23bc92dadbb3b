package flipboard.service

/**
 * Base of the user events that concern one section of the user (see [SectionState] and
 * [RootTopicState]); they travel on [User.eventBus] like the other user events.
 */
abstract class SectionContainer(user: User) : UserEvent(user)
