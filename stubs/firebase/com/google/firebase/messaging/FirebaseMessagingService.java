/*
 * Stand-in for Firebase Cloud Messaging's service, which no registry here serves: only the two
 * calls the app's listener overrides. On a device, Firebase delivers new tokens and messages
 * through them; here the tests and the start command call them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
