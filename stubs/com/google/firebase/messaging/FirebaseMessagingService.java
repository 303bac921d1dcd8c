/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): the service base class
 * that the platform hands received messages and new tokens to. Here the host delivers them by calling
 * onMessageReceived / onNewToken on the created service.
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
