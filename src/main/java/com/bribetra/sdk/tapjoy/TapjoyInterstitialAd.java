/*
 * Serves one Tapjoy placement as an interstitial. init parses the placement name. loadAd makes
 * sure the shared connection is started, builds the placement with this ad's listeners, and hands
 * it to the adapter's initHelper, which requests content at once or after connecting. Load
 * outcomes pass through a TapjoyAdEventForwarder that holds the load listener, while show events
 * go straight to this class's listener. destroy detaches the video listener and removes the
 * placement from the pending queue.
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
import com.bribetra.sdk.mediation.interstitial.MediationInterstitialAd;
import com.bribetra.sdk.mediation.interstitial.MediationInterstitialListener;
import com.bribetra.sdk.model.ad.AdRequest;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPlacementVideoListener;
import com.tapjoy.Tapjoy;

import org.json.JSONObject;

public final class TapjoyInterstitialAd implements MediationInterstitialAd {

    private TapjoyMediationAdapter adapter = null;
    private Activity activity = null;
    private TapjoyPlacementConfig config = null;
    private TJPlacement placement = null;
    /**
     * Holds the load listener for this ad; setLoadListener writes into it rather than into a field
     * here.
     */
    private TapjoyAdEventForwarder helper = null;
    private MediationInterstitialListener listener = null;

    public TapjoyInterstitialAd(TapjoyMediationAdapter adapter) {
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
     * Requires init, setActivity and the adapter's init to have run, because it reads config,
     * activity and the adapter's TapjoySdkConfig. connect does nothing if a connection is already
     * in flight or established. requestPlacement comes last so that all listeners are attached
     * before any content request can trigger callbacks.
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

    /**
     * False before loadAd and after destroy; otherwise Tapjoy decides.
     */
    @Override
    public boolean isReady() {
        return this.placement != null && this.placement.isContentReady();
    }

    /**
     * Must follow loadAd, since placement is null until then and after destroy.
     */
    @Override
    public void showAd() throws AdNetworkException {
        this.placement.showContent();
    }

    /**
     * Removing the placement from the queue keeps a later connect success from requesting content
     * for it. Clearing activity means loadAd needs setActivity again.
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
    public void setShowListener(MediationInterstitialListener listener) {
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
     * A field initializer, so it is set during construction, before any loadAd can pass it to
     * Tapjoy.getPlacement.
     */
    private final TJPlacementListener placementListener = new TJPlacementListener() {
        // Success alone does not mean loaded: the forwarder reports a failure only when no content
        // is available, and a load succeeds through onContentReady.
        @Override
        public void onRequestSuccess(TJPlacement tjPlacement) {
            TapjoyInterstitialAd.this.helper.onRequestSuccess(tjPlacement);
        }

        @Override
        public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
            TapjoyInterstitialAd.this.helper.onRequestFailure(tjError);
        }

        @Override
        public void onContentReady(TJPlacement tjPlacement) {
            TapjoyInterstitialAd.this.helper.onContentReady();
        }

        @Override
        public void onContentShow(TJPlacement tjPlacement) {
            if (TapjoyInterstitialAd.this.listener != null) {
                TapjoyInterstitialAd.this.listener.onInterstitialShown();
            }
        }

        @Override
        public void onContentDismiss(TJPlacement tjPlacement) {
            if (TapjoyInterstitialAd.this.listener != null) {
                TapjoyInterstitialAd.this.listener.onAdClosed(TapjoyInterstitialAd.this);
            }
        }

        @Override
        public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
            // Nothing to do here.
        }

        // Interstitials leave reward requests unanswered, unlike TapjoyRewardedVideoAd, which
        // completes them.
        @Override
        public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
            // Nothing to do here.
        }

    };

    private final TJPlacementVideoListener videoListener = new TJPlacementVideoListener() {
        @Override
        public void onVideoStart(TJPlacement tjPlacement) {
            // Nothing to do here.
        }

        // A video error is reported as a show failure, carrying the SDK's message string.
        @Override
        public void onVideoError(TJPlacement tjPlacement, String message) {
            if (TapjoyInterstitialAd.this.listener != null) {
                MediationError mediationError = new MediationError(
                        TapjoyInterstitialAd.this, MediationError.Type.UNKNOWN, message
                );
                TapjoyInterstitialAd.this.listener.onAdShowFailed(TapjoyInterstitialAd.this, mediationError);
            }
        }

        @Override
        public void onVideoComplete(TJPlacement tjPlacement) {
            // Nothing to do here.
        }
    };

}
