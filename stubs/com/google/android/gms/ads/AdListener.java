// Stand-in for Google Mobile Ads' AdListener (the SDK isn't served here): banner events, empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdClosed() {
    }

    public void onAdImpression() {
    }
}
