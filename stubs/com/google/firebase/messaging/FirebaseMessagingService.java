/*
 * Stand-in for Firebase Cloud Messaging's service: started with the action com.google.firebase.MESSAGING_EVENT,
 * it turns the intent's extras into a RemoteMessage and calls onMessageReceived on a worker thread, as FCM does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null || !ACTION_MESSAGE.equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Map<String, String> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        final RemoteMessage message = new RemoteMessage(data);
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(message);
                stopSelf(startId);
            }
        }, "FirebaseMessagingService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
