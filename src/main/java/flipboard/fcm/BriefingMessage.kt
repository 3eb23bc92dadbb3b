package flipboard.fcm

/**
 * Messages handed over to Briefing through [FcmRegistrar].
 */
sealed class BriefingMessage
