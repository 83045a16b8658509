package com.brirefen.fruitapp.utils;

import android.app.Application;

import com.facebook.FacebookSdk;

/**
 * The application: gives the screens their connectivity listener and initialises the Facebook SDK,
 * which the share screen needs.
 */
public class MyApplication extends Application {

    private static MyApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public void setConnectivityListener(NetworkNotifier.ConnectivityReceiverListener listener) {
        NetworkNotifier.connectivityReceiverListener = listener;
    }
}
