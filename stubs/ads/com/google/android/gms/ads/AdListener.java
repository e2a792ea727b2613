// Stand-in for the Google Mobile Ads SDK (not rebuilt): the callbacks the app overrides; the
// stand-in InterstitialAd never calls them.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
