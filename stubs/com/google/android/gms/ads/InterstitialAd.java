// Stand-in for the Google Mobile Ads interstitial: this build cannot use the real library;
// no ad network is used, "showing" the ad logs it with android.util.Log.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    private final Context context;
    private String adUnitId;
    private boolean loaded;
    private AdListener listener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    // Nothing to fetch: the ad is ready at once.
    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) {
            // onAdLoaded runs inside loadAd here. The real library loads over the network and
            // calls it later.
            listener.onAdLoaded();
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    // Shows a loaded ad once, then reports it closed.
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        Log.i(TAG, "shown " + adUnitId);
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    public void setAdListener(AdListener l) {
        listener = l;
    }
}
