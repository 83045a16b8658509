/*
 * Stand-in for Crashlytics, a crash-report service that is not rebuilt here: the user name that reports
 * would carry goes to the log.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void setUserName(String name) {
        Log.d("Crashlytics", "user: " + name);
    }
}
