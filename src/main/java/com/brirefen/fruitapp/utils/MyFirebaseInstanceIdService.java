/*
 * Fetches the current notification token each time it is refreshed and passes it to whichever
 * listener was registered last; a refresh with no listener set is dropped.
 */
package com.brirefen.fruitapp.utils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Hands each refreshed notification token to the start screen, which saves it to the user record.
 */
public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    /**
     * Static, so the process holds one listener at a time and each call to the setter replaces the
     * previous one.
     */
    private static OnTokenRefreshedListener onTokenRefreshedListener;

    public static void setOnTokenRefreshedListener(OnTokenRefreshedListener listener) {
        onTokenRefreshedListener = listener;
    }

    @Override
    public void onTokenRefresh() {
        // The refresh callback carries no token, so it is read here from the instance ID library.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if (onTokenRefreshedListener != null) {
            onTokenRefreshedListener.onTokenRefreshed(refreshedToken);
        }
    }

    public interface OnTokenRefreshedListener {
        void onTokenRefreshed(String token);
    }
}
