package com.brirefen.fruitapp.utils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives push messages and hands the text of each ("message" in its data) to the screen in front,
 * on the thread the message arrives on.
 */
public class FirebaseMessaging extends FirebaseMessagingService {

    private static OnMessageReceivedListener onMessageReceivedListener;

    public static void setOnMessageReceivedListener(OnMessageReceivedListener listener) {
        onMessageReceivedListener = listener;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        OnMessageReceivedListener listener = onMessageReceivedListener;
        if (listener != null) {
            listener.onMessageReceived(remoteMessage.getData().get("message"));
        }
    }

    public interface OnMessageReceivedListener {
        void onMessageReceived(String message);
    }
}
