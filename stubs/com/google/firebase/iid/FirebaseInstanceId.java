/*
 * Stand-in for Firebase Instance ID, the push service's client: this install's notification token, random
 * and stable within the process until the push service refreshes it (FirebaseInstanceIdService).
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        return token;
    }

    synchronized void refreshToken() {
        token = UUID.randomUUID().toString();
    }
}
