/*
 * Wraps an Ogury PresageInterstitial behind the SDK's InterstitialAdapter interface. The expected
 * order is setActivity, then init with the network config, then loadAd. loadAd builds the
 * interstitial for the configured ad unit, or the default one, and starts loading; load instead
 * hands the work to an OguryInterstitialLoader. Ogury callbacks go to the load listener until
 * showAd has been called and to the show listener after, with errors routed by the
 * interstitialShown flag.
 */
package com.bribetra.sdk.ogury;

import android.app.Activity;

import com.bribetra.sdk.exception.mediation.AdException;
import com.bribetra.sdk.exception.mediation.InterstitialConfigException;
import com.bribetra.sdk.exception.mediation.LoadException;
import com.bribetra.sdk.exception.mediation.NotConfiguredException;
import com.bribetra.sdk.mediation.MediationAdapter;
import com.bribetra.sdk.mediation.MediationError;
import com.bribetra.sdk.mediation.MediationInterstitialConfig;
import com.bribetra.sdk.mediation.MediationLoadListener;
import com.bribetra.sdk.mediation.RewardedCallback;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.interstitial.MediationShowListener;
import com.bribetra.sdk.model.ad.AdRequirement;

import io.presage.common.AdConfig;
import io.presage.interstitial.PresageInterstitial;
import io.presage.interstitial.PresageInterstitialCallback;

import org.json.JSONObject;

public final class OguryInterstitialAdapter implements InterstitialAdapter {

    private MediationLoadListener loadListener = null;
    private MediationShowListener eventListener = null;
    private OguryMediationAdapter mediationAdapter = null;
    private Activity activity = null;
    private OguryInterstitialConfig config = null;
    private PresageInterstitial presageInterstitial = null;
    /**
     * Set by showAd and used to decide which listener receives errors.
     */
    private boolean interstitialShown = false;
    /**
     * Static, so it holds the time of the most recent show across all instances.
     */
    private static long lastShownTime = 0L;

    public OguryInterstitialAdapter(OguryMediationAdapter mediationAdapter) {
        super();
        this.mediationAdapter = mediationAdapter;
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void load() throws LoadException {
        OguryInterstitialLoader loader = new OguryInterstitialLoader(this, this.activity);
        loader.load();
    }

    @Override
    public void init(JSONObject config) throws InterstitialConfigException {
        // A missing network section means Ogury is not configured for this placement.
        if (config == null) {
            throw new NotConfiguredException(this.mediationAdapter.getName());
        }
        this.config = new OguryInterstitialConfig(config);
    }

    @Override
    public MediationInterstitialConfig getConfig() {
        return this.config;
    }

    @Override
    public void loadAd() throws AdException {
        // A null ad unit id, which occurs when the config has no such field, selects the default
        // interstitial.
        if (this.config.adUnitId != null) {
            this.presageInterstitial = new PresageInterstitial(
                this.activity.getApplicationContext(),
                new AdConfig(this.config.adUnitId)
            );
        } else {
            this.presageInterstitial = new PresageInterstitial(this.activity.getApplicationContext());
        }
        // The callback is attached before load, so load results reach the listeners.
        this.presageInterstitial.setInterstitialCallback(this.presageCallback);
        this.presageInterstitial.load();
    }

    @Override
    public boolean isReady() {
        // False until loadAd has run, and again after destroy.
        if (this.presageInterstitial == null) {
            return false;
        } else {
            return this.presageInterstitial.isLoaded();
        }
    }

    @Override
    public void showAd() throws AdException {
        // Flag and timestamp are set before show, so an error raised during show goes to the show
        // listener.
        this.interstitialShown = true;
        lastShownTime = System.currentTimeMillis();
        this.presageInterstitial.show();
    }

    @Override
    public void destroy() {
        // Only drops the interstitial reference; the listeners stay set.
        this.presageInterstitial = null;
    }

    @Override
    public void setLoadListener(MediationLoadListener loadListener) {
        this.loadListener = loadListener;
    }

    @Override
    public void setShowListener(MediationShowListener showListener) {
        this.eventListener = showListener;
    }

    @Override
    public MediationAdapter getMediationAdapter() {
        return this.mediationAdapter;
    }

    /* ----- Callbacks ----- */
    private final PresageInterstitialCallback presageCallback = new PresageInterstitialCallback() {
        @Override
        public void onAdAvailable() {
            // Nothing to do in this callback
        }

        @Override
        public void onAdNotAvailable() {
            // No inventory maps to NO_MORE_INVENTORY, while onAdNotLoaded below maps to UNKNOWN.
            if (OguryInterstitialAdapter.this.loadListener != null) {
                MediationError error = new MediationError(OguryInterstitialAdapter.this, MediationError.ErrorType.NO_MORE_INVENTORY);
                OguryInterstitialAdapter.this.loadListener.onLoadError(error);
            }
        }

        @Override
        public void onAdLoaded() {
            // Every callback checks for a listener, since none may have been set.
            if (OguryInterstitialAdapter.this.loadListener != null) {
                OguryInterstitialAdapter.this.loadListener.onLoaded();
            }
        }

        @Override
        public void onAdNotLoaded() {
            if (OguryInterstitialAdapter.this.loadListener != null) {
                MediationError error = new MediationError(OguryInterstitialAdapter.this, MediationError.ErrorType.UNKNOWN);
                OguryInterstitialAdapter.this.loadListener.onLoadError(error);
            }
        }

        @Override
        public void onAdDisplayed() {
            if (OguryInterstitialAdapter.this.eventListener != null) {
                OguryInterstitialAdapter.this.eventListener.onAdDisplayed();
            }
        }

        @Override
        public void onAdClosed() {
            if (OguryInterstitialAdapter.this.eventListener != null) {
                OguryInterstitialAdapter.this.eventListener.onAdClosed(OguryInterstitialAdapter.this);
            }
        }

        @Override
        public void onAdError(int errorCode) {
            // The numeric Ogury code becomes the error text; for example, code 3 becomes "3".
            MediationError error = new MediationError(
                OguryInterstitialAdapter.this,
                MediationError.ErrorType.UNKNOWN,
                Integer.toString(errorCode)
            );

            // Exactly one of the two listeners can receive the error, chosen by whether showAd has
            // run.
            if (OguryInterstitialAdapter.this.interstitialShown && OguryInterstitialAdapter.this.eventListener != null) {
                OguryInterstitialAdapter.this.eventListener.onAdError(OguryInterstitialAdapter.this, error);
            }

            if (!OguryInterstitialAdapter.this.interstitialShown && OguryInterstitialAdapter.this.loadListener != null) {
                OguryInterstitialAdapter.this.loadListener.onLoadError(error);
            }
        }
    };

    @Override
    public boolean isEligible(AdRequirement requirement) {
        return false;
    }

    @Override
    public void setCallback(RewardedCallback rewardedCallback) {
    }
}
