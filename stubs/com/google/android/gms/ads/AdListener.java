/*
 * Stand-in for AdMob's AdListener: told when an ad has loaded or failed to, and when a click on it leaves
 * the app.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }
}
