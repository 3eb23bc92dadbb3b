/*
 * Briefing message that carries an FCM data payload along with the context it arrived with.
 */
package flipboard.fcm

import android.content.Context

class DataMessage(val context: Context, val data: Map<String, String>) : BriefingMessage()
