/*
 * Declares a sealed base type for events that each carry a User.
 */
package flipboard.service

sealed class UserEvent(val user: User)
