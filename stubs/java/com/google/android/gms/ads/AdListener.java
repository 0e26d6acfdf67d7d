/*
 * Stand-in for the Google Mobile Ads SDK (see AdRequest): what an ad tells its app. Every event is
 * ignored unless the app overrides it.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
