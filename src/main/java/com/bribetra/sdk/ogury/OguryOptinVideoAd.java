/*
 * Adapts a Presage opt-in video ad to the mediation layer's rewarded-ad contract. The host calls
 * init with the placement JSON and setActivity, then load to run the integration check, then
 * loadAd. loadAd builds a PresageOptinVideo from the application context and registers one
 * callback object, which turns SDK events into load-listener or show-listener calls. After a load
 * succeeds, isReady asks the SDK and showAd sets the shown flag. That flag decides whether a later
 * SDK error is reported as a load failure or a show failure. destroy only drops the SDK reference,
 * so isReady then reports false.
 */
package com.bribetra.sdk.ogury;

import android.app.Activity;

import com.bribetra.sdk.core.exception.AdNetworkException;
import com.bribetra.sdk.core.exception.IntegrationException;
import com.bribetra.sdk.core.exception.InvalidAdConfigException;
import com.bribetra.sdk.core.exception.MissingAdConfigException;
import com.bribetra.sdk.mediation.MediationAdConfig;
import com.bribetra.sdk.mediation.MediationAdapter;
import com.bribetra.sdk.mediation.MediationError;
import com.bribetra.sdk.mediation.MediationLoadListener;
import com.bribetra.sdk.mediation.MediationOptions;
import com.bribetra.sdk.mediation.rewarded.MediationRewardedAd;
import com.bribetra.sdk.mediation.rewarded.MediationRewardedListener;
import com.bribetra.sdk.model.ad.AdRequest;

import io.presage.common.AdConfig;
import io.presage.common.network.models.RewardItem;
import io.presage.interstitial.optinvideo.PresageOptinVideo;
import io.presage.interstitial.optinvideo.PresageOptinVideoCallback;

import org.json.JSONObject;

public final class OguryOptinVideoAd implements MediationRewardedAd {

    /**
     * Static, so it is shared by every instance in the process; showAd stamps it with the
     * wall-clock time of the most recent show.
     */
    private static long lastShowTimeMillis = 0;

    private OguryInterstitialConfig config = null;
    private OguryMediationAdapter adapter = null;
    private Activity activity = null;
    private PresageOptinVideo optinVideo = null;
    /**
     * Set by showAd and never cleared in this class, so every error after the first show goes to
     * the show listener.
     */
    private boolean shown = false;

    // Listener
    private MediationLoadListener loadListener = null;
    private MediationRewardedListener showListener = null;
    /**
     * Created once per ad and handed to each PresageOptinVideo that loadAd builds. Each method
     * checks its listener for null because the listeners may be set after loading starts, or not
     * at all.
     */
    private final PresageOptinVideoCallback optinVideoCallback = new PresageOptinVideoCallback() {

        @Override
        public void onAdLoaded() {
            if (OguryOptinVideoAd.this.loadListener != null) {
                OguryOptinVideoAd.this.loadListener.onAdLoaded();
            }
        }

        @Override
        public void onAdAvailable() {
            // Nothing to do.
        }

        // Reported as an unknown load failure with no error code attached.
        @Override
        public void onAdNotLoaded() {
            if (OguryOptinVideoAd.this.loadListener != null) {
                MediationError mediationError = new MediationError(
                        OguryOptinVideoAd.this, MediationError.Type.UNKNOWN
                );
                OguryOptinVideoAd.this.loadListener.onAdLoadFailed(mediationError);
            }
        }

        // Builds the error once, with the SDK code as its message, then routes it on the shown
        // flag: before showAd it fails the load, after showAd it fails the show. Exactly one of
        // the two checks passes, so code 5 arriving after a show reaches only onAdShowFailed, with
        // the message "5".
        @Override
        public void onAdError(int errorCode) {
            MediationError mediationError = new MediationError(
                    OguryOptinVideoAd.this,
                    MediationError.Type.UNKNOWN, Integer.toString(errorCode)
            );

            if (OguryOptinVideoAd.this.shown) {
                if (OguryOptinVideoAd.this.showListener != null) {
                    OguryOptinVideoAd.this.showListener.onAdShowFailed(
                            OguryOptinVideoAd.this, mediationError
                    );
                }
            }
            if (!OguryOptinVideoAd.this.shown) {
                if (OguryOptinVideoAd.this.loadListener != null) {
                    OguryOptinVideoAd.this.loadListener.onAdLoadFailed(mediationError);
                }
            }
        }

        @Override
        public void onAdDisplayed() {
            if (OguryOptinVideoAd.this.showListener != null) {
                OguryOptinVideoAd.this.showListener.onRewardedVideoShown();
            }
        }

        // Unlike onAdNotLoaded, this reports NO_MORE_INVENTORY, so the mediation layer can tell an
        // empty fill from an unknown failure.
        @Override
        public void onAdNotAvailable() {
            if (OguryOptinVideoAd.this.loadListener != null) {
                MediationError mediationError = new MediationError(OguryOptinVideoAd.this, MediationError.Type.NO_MORE_INVENTORY);
                OguryOptinVideoAd.this.loadListener.onAdLoadFailed(mediationError);
            }
        }

        // The RewardItem is not read; the listener learns only that a reward was earned, not what
        // it was.
        @Override
        public void onAdRewarded(RewardItem reward) {
            if (OguryOptinVideoAd.this.showListener != null) {
                OguryOptinVideoAd.this.showListener.onUserRewarded();
            }
        }

        @Override
        public void onAdClosed() {
            if (OguryOptinVideoAd.this.showListener != null) {
                OguryOptinVideoAd.this.showListener.onAdClosed(OguryOptinVideoAd.this);
            }
        }
    };

    public OguryOptinVideoAd(OguryMediationAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only checks the integration against the stored activity; fetching starts in loadAd.
     * setActivity must therefore come first.
     */
    @Override
    public void load() throws IntegrationException {
        (new OguryIntegrationChecker(this, this.activity)).check();
    }

    /**
     * A null config throws MissingAdConfigException, and a config without an ad unit id throws
     * InvalidAdConfigException. After this returns normally, loadAd can rely on config.adUnitId
     * being non-null.
     */
    @Override
    public void init(JSONObject jsonObject) throws InvalidAdConfigException {
        if (jsonObject == null) {
            throw new MissingAdConfigException(this.adapter.getName());
        }
        this.config = new OguryInterstitialConfig(jsonObject);
        if (this.config.adUnitId == null) {
            throw new InvalidAdConfigException(this.adapter.getName(), "Missing ad unit id.");
        }
    }

    @Override
    public MediationAdConfig getConfig() {
        return this.config;
    }

    /**
     * Needs init and setActivity to have run, because it dereferences both config and activity.
     * Each call replaces optinVideo with a fresh instance wired to the same callback, so the
     * newest load is the one isReady and showAd act on.
     */
    @Override
    public void loadAd() throws AdNetworkException {
        this.optinVideo = new PresageOptinVideo(
                this.activity.getApplicationContext(),
                new AdConfig(this.config.adUnitId)
        );
        this.optinVideo.setOptinVideoCallback(this.optinVideoCallback);

        this.optinVideo.load();
    }

    /**
     * Returns false before loadAd and after destroy; otherwise it defers to the SDK's own loaded
     * state.
     */
    @Override
    public boolean isReady() {
        if (this.optinVideo == null) {
            return false;
        }
        return this.optinVideo.isLoaded();
    }

    /**
     * The flag is set before show so that an onAdError raised while displaying goes to the show
     * listener. A prior loadAd is required, since optinVideo is dereferenced.
     */
    @Override
    public void showAd() throws AdNetworkException {
        this.shown = true;
        OguryOptinVideoAd.lastShowTimeMillis = System.currentTimeMillis();
        this.optinVideo.show();
    }

    /**
     * Only the reference is dropped; the listeners stay set, and the callback stays registered on
     * the old SDK object.
     */
    @Override
    public void destroy() {
        this.optinVideo = null;
    }

    @Override
    public void setLoadListener(MediationLoadListener listener) {
        this.loadListener = listener;
    }

    @Override
    public void setShowListener(MediationRewardedListener listener) {
        this.showListener = listener;
    }

    @Override
    public MediationAdapter getAdapter() {
        return this.adapter;
    }

    @Override
    public boolean isEligible(AdRequest request) {
        return false;
    }

    @Override
    public void setOptions(MediationOptions options) {

    }
}
