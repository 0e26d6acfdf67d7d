/*
 * Stand-in for the Google Mobile Ads SDK (see com.google.android.gms.ads.AdRequest): how a
 * rewarded ad's load ends.
 */
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {

    public void onRewardedAdLoaded() {
    }

    public void onRewardedAdFailedToLoad(int errorCode) {
    }
}
