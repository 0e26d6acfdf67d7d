/*
 * Stand-in for the Google Mobile Ads SDK (play-services-ads: its ad service can't be reached
 * here, and the served SDK loads nothing without it): an ad request, with no targeting.
 */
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
