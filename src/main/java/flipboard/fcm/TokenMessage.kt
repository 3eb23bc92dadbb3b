/*
 * Briefing message that carries a newly issued FCM token.
 */
package flipboard.fcm

class TokenMessage(val token: String) : BriefingMessage()
