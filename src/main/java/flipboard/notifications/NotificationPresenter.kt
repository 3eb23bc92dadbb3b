package flipboard.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import flipboard.app.R
import flipboard.model.NotificationMessage
import flipboard.service.FlipboardManager

/**
 * Shows pushed notifications in the system's notification area.
 */
object NotificationPresenter {
    private const val CHANNEL_ID = "notifications"

    /**
     * Shows [message] unless it has expired or is for another user than the one signed in (and
     * does not say to ignore that). A tap opens its link in the app, or the app when it has none.
     * Returns whether it was shown.
     */
    @JvmStatic
    fun show(context: Context, message: NotificationMessage): Boolean {
        // expireAt is in seconds, hence times 1000; 0 or less means the message never expires.
        if (message.expireAt > 0 && message.expireAt * 1000 < System.currentTimeMillis()) {
            return false
        }
        // A message without uid is shown to whoever is signed in; ignoreUid counts only as the
        // exact string "true".
        if (message.uid != null && message.ignoreUid != "true" && message.uid != FlipboardManager.instance.user.uid) {
            return false
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from Android O on; creating one that exists only updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT))
        }
        // An empty intent when the package has no launch activity.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
        message.actionURL?.let { open.data = Uri.parse(it) }
        // A task of its own, so that the launcher opens the link (LaunchActivity) even while the app runs.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        // The same group and link (else alert, else title) give the same key. A repeat then
        // replaces the shown notification and its tap intent instead of adding one. Example: group
        // "g", link "x" gives "g:x".
        val key = message.group.id + ":" + (message.actionURL ?: message.alert ?: message.title)
        // FLAG_IMMUTABLE is required from Android 12 on; UPDATE_CURRENT puts the new link into an
        // existing intent of the same key.
        val tap = PendingIntent.getActivity(context, key.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // dateSent is in seconds as well; 0 or less shows the time of showing.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.fl_app_icon)
                .setContentTitle(message.title ?: context.getString(R.string.app_name))
                .setContentText(message.alert)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message.alert))
                .setGroup(message.group.id)
                .setWhen(if (message.dateSent > 0) message.dateSent * 1000 else System.currentTimeMillis())
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build()
        manager.notify(key.hashCode(), notification)
        return true
    }
}
