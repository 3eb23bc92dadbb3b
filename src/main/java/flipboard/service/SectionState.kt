/*
 * A section container for a user, tied to one section.
 */
package flipboard.service

class SectionState(user: User, val section: Section) : SectionContainer(user)
