/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging; a hosted Google service
 * this host does not reach): issues one registration token per process, at once.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private final String token = UUID.randomUUID().toString().replace("-", "");

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The registration token of this app instance. */
    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
