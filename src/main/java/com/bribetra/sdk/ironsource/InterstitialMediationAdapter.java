/*
 * Drives IronSource demand-only interstitials for one instance id taken from the instance
 * settings. load registers a listener with the SDK, initializes the shared EventHub with the
 * activity and requests the ad. show and isReady query the SDK by the same id. SDK callbacks come
 * back through demandListener: load results go to the ErrorHelper's load callback, while display
 * events go to the listener given in setListener.
 */
package com.bribetra.sdk.ironsource;

import com.bribetra.sdk.exception.mediation.AdLoadException;
import com.bribetra.sdk.mediation.MediationLoadListener;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapter;
import com.bribetra.sdk.mediation.interstitial.InterstitialAdapterListener;
import com.bribetra.sdk.util.Listeners;
import com.bribetra.sdk.util.callback.ListenerAction;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;

public final class InterstitialMediationAdapter extends BaseMediationAdapter implements InterstitialAdapter {

    private InterstitialAdapterListener listener = null;

    InterstitialMediationAdapter(IronSourceMediationAdapter mediationAdapter) {
        super(mediationAdapter);
    }

    @Override
    public void load() throws AdLoadException {
        // The SDK holds one interstitial listener, so setting it on every load routes later
        // callbacks to whichever adapter loaded last; the callbacks below drop those for another
        // instanceId.
        IronSource.setISDemandOnlyInterstitialListener(this.demandListener);
        // Called on each load; eventHub is null until the network adapter has been configured.
        this.adapter.eventHub.initialize(this.activity);
        IronSource.loadISDemandOnlyInterstitial(this.settings.instanceId);
    }

    @Override
    public void show() {
        IronSource.showISDemandOnlyInterstitial(this.settings.instanceId, this.settings.placement);
    }

    @Override
    public boolean isReady() {
        return IronSource.isISDemandOnlyInterstitialReady(this.settings.instanceId);
    }

    @Override
    public void destroy() {
        IronSource.removeInterstitialListener();
        // With the activity cleared, a later load would pass null to eventHub.initialize unless
        // setActivity is called again.
        this.activity = null;
    }

    @Override
    public void setListener(InterstitialAdapterListener listener) {
        this.listener = listener;
    }


    /**
     * Built once per adapter, so repeated loads register the same listener object.
     */
    private ISDemandOnlyInterstitialListener demandListener = new ISDemandOnlyInterstitialListener() {

        @Override
        public void onInterstitialAdReady(String instanceId) {
            if (!InterstitialMediationAdapter.this.isOwnInstance(instanceId)) {
                return;
            }
            // A ready ad completes the pending load through the ErrorHelper.
            InterstitialMediationAdapter.this.errorHelper.onAdLoaded();
        }

        @Override
        public void onInterstitialAdLoadFailed(String instanceId, final IronSourceError error) {
            if (!InterstitialMediationAdapter.this.isOwnInstance(instanceId)) {
                return;
            }
            final ErrorHelper helper = InterstitialMediationAdapter.this.errorHelper;
            // Load failures bypass the display listener and go to the load callback set by
            // setLoadCallback, with the SDK error converted by the helper; Listeners.call is given
            // a label naming the event.
            Listeners.call("IronSourceAdListenerHelper.onLoadError", helper.loadCallback, new ListenerAction() {

                @Override
                public void run(Object callback) {
                    ((MediationLoadListener) callback).onLoadError(helper.toMediationError(error));
                }
            });
        }

        // Opening is not reported; onAdShown is raised from the show-succeeded callback instead.
        @Override
        public void onInterstitialAdOpened(String instanceId) {
            // noop
        }

        @Override
        public void onInterstitialAdClosed(String instanceId) {
            if (!InterstitialMediationAdapter.this.isOwnInstance(instanceId)) {
                return;
            }
            Listeners.call("IronSourceInterstitialMediationAdapter.onInterstitialAdClosed", InterstitialMediationAdapter.this.listener, new ListenerAction() {

                @Override
                public void run(Object listener) {
                    ((InterstitialAdapterListener) listener).onAdClosed(InterstitialMediationAdapter.this);
                }
            });
        }

        @Override
        public void onInterstitialAdShowSucceeded(String instanceId) {
            if (!InterstitialMediationAdapter.this.isOwnInstance(instanceId)) {
                return;
            }
            Listeners.call("IronSourceInterstitialMediationAdapter.onInterstitialAdShowSucceeded", InterstitialMediationAdapter.this.listener, new ListenerAction() {

                @Override
                public void run(Object listener) {
                    ((InterstitialAdapterListener) listener).onAdShown();
                }
            });
        }

        @Override
        public void onInterstitialAdShowFailed(String instanceId, final IronSourceError error) {
            if (!InterstitialMediationAdapter.this.isOwnInstance(instanceId)) {
                return;
            }
            // The SDK error is converted by the ErrorHelper before being passed on together with
            // this adapter.
            Listeners.call("IronSourceInterstitialMediationAdapter.onInterstitialAdShowFailed", InterstitialMediationAdapter.this.listener, new ListenerAction() {

                @Override
                public void run(Object listener) {
                    ((InterstitialAdapterListener) listener).onAdShowFailed(InterstitialMediationAdapter.this, InterstitialMediationAdapter.this.errorHelper.toMediationError(error));
                }
            });
        }

        @Override
        public void onInterstitialAdClicked(String instanceId) {
            if (!InterstitialMediationAdapter.this.isOwnInstance(instanceId)) {
                return;
            }
            Listeners.call("IronSourceInterstitialMediationAdapter.onInterstitialAdClicked", InterstitialMediationAdapter.this.listener, new ListenerAction() {

                @Override
                public void run(Object listener) {
                    ((InterstitialAdapterListener) listener).onAdClicked(InterstitialMediationAdapter.this);
                }
            });
        }
    };
}
