/*
 * Serves one Tapjoy placement as a rewarded video, with the same load path as
 * TapjoyInterstitialAd. init parses the placement name, and loadAd starts the shared connection
 * and queues or requests the placement through the adapter's initHelper. Load events pass through
 * a TapjoyAdEventForwarder. Show events go to a MediationRewardedListener, and video completion is
 * what grants the reward. destroy detaches the video listener and removes the placement from the
 * pending queue.
 */
package com.bribetra.sdk.tapjoy;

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
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import org.json.JSONObject;

public final class TapjoyRewardedVideoAd implements MediationRewardedAd {

    private TapjoyMediationAdapter adapter = null;
    private Activity activity = null;
    private TapjoyPlacementConfig config = null;
    private TJPlacement placement = null;
    /**
     * Holds the load listener for this ad; setLoadListener writes into it.
     */
    private TapjoyAdEventForwarder helper = null;
    private MediationRewardedListener listener = null;

    public TapjoyRewardedVideoAd(TapjoyMediationAdapter adapter) {
        this.adapter = adapter;
        this.helper = new TapjoyAdEventForwarder(this);
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void load() throws IntegrationException {
        (new TapjoyIntegrationChecker(this, this.activity)).check();
    }

    /**
     * A null config throws MissingAdConfigException; TapjoyPlacementConfig itself throws when the
     * placement name is missing.
     */
    @Override
    public void init(JSONObject jsonObject) throws InvalidAdConfigException {
        if (jsonObject == null) {
            throw new MissingAdConfigException(this.adapter.getName());
        }
        this.config = new TapjoyPlacementConfig(jsonObject);
    }

    @Override
    public MediationAdConfig getConfig() {
        return this.config;
    }

    /**
     * Requires init, setActivity and the adapter's init to have run. connect does nothing if a
     * connection is already in flight or established. Listeners are attached before
     * requestPlacement, so no callback can arrive before they are in place.
     */
    @Override
    public void loadAd() throws AdNetworkException {
        this.adapter.initHelper.connect(
                this.activity.getApplicationContext(),
                ((TapjoySdkConfig) this.adapter.getConfig()).sdkKey
        );
        this.placement = Tapjoy.getPlacement(this.config.placementName, this.placementListener);
        this.placement.setMediationName("BribeTra");
        this.placement.setAdapterVersion("2.8.13");
        this.placement.setVideoListener(this.videoListener);
        this.adapter.initHelper.requestPlacement(this.placement);
    }

    @Override
    public boolean isReady() {
        // False before loadAd and after destroy.
        return this.placement != null && this.placement.isContentReady();
    }

    @Override
    public void showAd() throws AdNetworkException {
        // Must follow loadAd, since placement is null until then and after destroy.
        this.placement.showContent();
    }

    /**
     * Removing the placement from the queue keeps a later connect success from requesting content
     * for it. loadAd needs setActivity again afterwards.
     */
    @Override
    public void destroy() {
        if (this.placement != null) {
            this.placement.setVideoListener(null);
            this.adapter.initHelper.removePlacement(this.placement);
        }
        this.placement = null;
        this.activity = null;
    }

    @Override
    public void setLoadListener(MediationLoadListener listener) {
        this.helper.listener = listener;
    }

    @Override
    public void setShowListener(MediationRewardedListener listener) {
        this.listener = listener;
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

    /**
     * Set during construction as a field initializer, so it exists before loadAd passes it to
     * Tapjoy.getPlacement.
     */
    private final TJPlacementListener placementListener = new TJPlacementListener() {
        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {
            // Reports a failure only when no content is available; a load succeeds through
            // onContentReady.
            TapjoyRewardedVideoAd.this.helper.onRequestSuccess(tjPlacement);
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            TapjoyRewardedVideoAd.this.helper.onRequestFailure(tjError);
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            TapjoyRewardedVideoAd.this.helper.onContentReady();
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            if (TapjoyRewardedVideoAd.this.listener != null) {
                TapjoyRewardedVideoAd.this.listener.onRewardedVideoShown();
            }
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            if (TapjoyRewardedVideoAd.this.listener != null) {
                TapjoyRewardedVideoAd.this.listener.onAdClosed(TapjoyRewardedVideoAd.this);
            }
        }

        // Completes Tapjoy's reward action request immediately. The mediation reward itself is
        // signalled only from onVideoComplete.
        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
            tjActionRequest.completed();
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
            // Nothing to do here.
        }
    };

    private final TJPlacementVideoListener videoListener = new TJPlacementVideoListener() {
        @Override
        public void onVideoStart(TJPlacement tjPlacement) {
            // Nothing to do here.
        }

        // A video error is reported as a show failure carrying the SDK's message string; no reward
        // is sent from here.
        @Override
        public void onVideoError(TJPlacement tjPlacement, String message) {
            if (TapjoyRewardedVideoAd.this.listener != null) {
                MediationError mediationError = new MediationError(
                        TapjoyRewardedVideoAd.this, MediationError.Type.UNKNOWN, message
                );
                TapjoyRewardedVideoAd.this.listener.onAdShowFailed(
                        TapjoyRewardedVideoAd.this, mediationError
                );
            }
        }

        // The user reward is tied solely to video completion.
        @Override
        public void onVideoComplete(TJPlacement tjPlacement) {
            if (TapjoyRewardedVideoAd.this.listener != null) {
                TapjoyRewardedVideoAd.this.listener.onUserRewarded();
            }
        }
    };

}
