// Stand-in for the Google Mobile Ads listener: this build cannot use the real library;
// its hooks are empty and subclasses override them.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
