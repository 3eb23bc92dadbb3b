// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (firebase-messaging),
// which no Maven registry serves: the service the system starts to hand the app its push messages and
// new push tokens. Nothing here connects to Firebase; messages and tokens reach it through the two
// callbacks.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** A data message for the app has arrived. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** The push token of this install changed to [token]. */
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
