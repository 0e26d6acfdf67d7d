/*
 * Stand-in for the Google Mobile Ads SDK (see com.google.android.gms.ads.AdRequest): the reward a
 * rewarded ad grants. The app reads nothing from it.
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
