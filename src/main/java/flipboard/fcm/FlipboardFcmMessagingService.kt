/*
 * Android entry point for FCM. Data messages are passed to FcmRegistrar after core initialization,
 * and new tokens are forwarded as they arrive.
 */
package flipboard.fcm

import android.os.Handler
import android.os.Looper

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import flipboard.app.CoreInitializer

class FlipboardFcmMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Posting to the main looper makes initialization and handling run on the main thread, not
        // on the thread that called onMessageReceived.
        Handler(Looper.getMainLooper()).post {
            CoreInitializer.initialize(this@FlipboardFcmMessagingService)
            FcmRegistrar.handleDataMessage(this@FlipboardFcmMessagingService, remoteMessage.data)
        }
    }

    override fun onNewToken(token: String) {
        FcmRegistrar.onNewToken(token)
    }
}
