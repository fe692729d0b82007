// Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService: an
// android Service that nothing binds to; a push arrives as a call of onMessageReceived, a new
// registration token as a call of onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public FirebaseMessagingService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }
}
