/*
 * Stand-in for AdMob's InterstitialAd: a plain full-screen placeholder. A tap on it is the click on the ad:
 * the listener gets onAdLeftApplication() and the placeholder closes.
 */
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * Shows a placeholder that ignores its ad unit id and request, and whose loadAd always succeeds,
 * whereas AdMob's InterstitialAd fetches an ad for that unit and can report onAdFailedToLoad.
 */
public class InterstitialAd {
    private final Context context;
    private AdListener adListener;
    private boolean loaded = false;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        TextView placeholder = new TextView(context);
        placeholder.setText("Advertisement\n\nTap to visit the advertiser");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.rgb(255, 224, 130));
        placeholder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (adListener != null) {
                    adListener.onAdLeftApplication();
                }
            }
        });
        dialog.setContentView(placeholder);
        dialog.show();
    }
}
