// Stand-in for the Google Mobile Ads request: this build cannot use the real library;
// a request carries nothing since there is no ad network.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
