/*
 * Stand-in for the Google Mobile Ads SDK (see AdRequest): a full-screen ad. It loads as
 * stubs.ads.BlankAd tells; show() opens a blank ad once per load, which the user closes with Back.
 */
package com.google.android.gms.ads;

import android.content.Context;

import stubs.ads.BlankAd;

public class InterstitialAd {

    private final Context context;
    private String adUnitId;
    private AdListener listener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        BlankAd.load(adUnitId, new BlankAd.Load() {
            @Override
            public void loaded() {
                loaded = true;
                listener.onAdLoaded();
            }

            @Override
            public void failed(int errorCode) {
                listener.onAdFailedToLoad(errorCode);
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        BlankAd.show(context, new BlankAd.Events() {
            @Override
            public void opened() {
                listener.onAdOpened();
            }

            @Override
            public void closed() {
                listener.onAdClosed();
            }
        });
    }
}
