/*
 * Drives IronSource demand-only rewarded video for one instance id. Unlike interstitials, the SDK
 * signals readiness through availability changes rather than a load result. So load only registers
 * this adapter's listener on the shared dispatcher, and it reports an outcome only when
 * availability is already known. The available field links the two: the availability callback sets
 * it and reports loaded or not available, and show clears it so the next load waits for a fresh
 * signal. Display events go to the listener given in setListener.
 */
package com.bribetra.sdk.ironsource;

import com.bribetra.sdk.exception.mediation.AdLoadException;
import com.bribetra.sdk.mediation.rewarded.RewardedAdapter;
import com.bribetra.sdk.mediation.rewarded.RewardedAdapterListener;
import com.bribetra.sdk.util.Listeners;
import com.bribetra.sdk.util.callback.ListenerAction;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

public final class RewardedMediationAdapter extends BaseMediationAdapter implements RewardedAdapter {

    private RewardedAdapterListener listener = null;
    /**
     * Null means no availability callback for this instance since creation or the last show;
     * otherwise it holds the last value the SDK reported.
     */
    private Boolean available = null;

    RewardedMediationAdapter(IronSourceMediationAdapter mediationAdapter) {
        super(mediationAdapter);
    }

    @Override
    public void load() throws AdLoadException {
        this.adapter.eventHub.initialize(this.activity);
        // Registration on the dispatcher is what lets availability events reach this adapter; a
        // reload keeps the one registration, so destroy removes it.
        if (!this.adapter.videoDispatcher.listeners.contains(this.videoListener)) {
            this.adapter.videoDispatcher.listeners.add(this.videoListener);
        }

        // On a first load, or a load right after show, available is null and nothing is reported
        // here; the outcome arrives later through onRewardedVideoAvailabilityChanged. Otherwise
        // the SDK is asked directly: a previous true for instance "0" leads to a fresh
        // isISDemandOnlyRewardedVideoAvailable("0") check.
        if (this.available != null) {
            if (IronSource.isISDemandOnlyRewardedVideoAvailable(this.settings.instanceId)) {
                this.errorHelper.onAdLoaded();
            } else {
                this.errorHelper.onAdNotAvailable();
            }
        }
    }

    @Override
    public void show() {
        // Clearing before showing makes the next load wait for the SDK to announce availability
        // again instead of reusing an old value.
        this.available = null;
        IronSource.showISDemandOnlyRewardedVideo(this.settings.instanceId, this.settings.placement);
    }

    @Override
    public boolean isReady() {
        return IronSource.isISDemandOnlyRewardedVideoAvailable(this.settings.instanceId);
    }

    @Override
    public void destroy() {
        // Stops dispatcher events for this adapter; while it stays in the shared list, the network
        // adapter keeps it reachable.
        this.adapter.videoDispatcher.listeners.remove(this.videoListener);
        this.activity = null;
    }

    @Override
    public void setListener(RewardedAdapterListener listener) {
        this.listener = listener;
    }

    private ISDemandOnlyRewardedVideoListener videoListener = new ISDemandOnlyRewardedVideoListener() {

        @Override
        public void onRewardedVideoAdOpened(String instanceId) {
            // Every rewarded adapter hears all instances' events; only this one's are passed on.
            if (!RewardedMediationAdapter.this.isOwnInstance(instanceId)) {
                return;
            }
            Listeners.call("IronSourceRewardedMediationAdapter.onRewardedVideoAdOpened", RewardedMediationAdapter.this.listener, new ListenerAction() {

                @Override
                public void run(Object listener) {
                    ((RewardedAdapterListener) listener).onAdOpened();
                }
            });
        }

        @Override
        public void onRewardedVideoAdClosed(String instanceId) {
            if (!RewardedMediationAdapter.this.isOwnInstance(instanceId)) {
                return;
            }
            Listeners.call("IronSourceRewardedMediationAdapter.onRewardedVideoAdClosed", RewardedMediationAdapter.this.listener, new ListenerAction() {

                @Override
                public void run(Object listener) {
                    ((RewardedAdapterListener) listener).onAdClosed(RewardedMediationAdapter.this);
                }
            });
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(String instanceId, boolean canShowRewardedVideoForInstance) {
            // The dispatcher delivers every instance's availability to all rewarded adapters, so
            // only events whose id matches this one, ignoring case, update state; a null id is
            // dropped.
            if ((instanceId != null) && instanceId.equalsIgnoreCase(RewardedMediationAdapter.this.settings.instanceId)) {
                RewardedMediationAdapter.this.available = canShowRewardedVideoForInstance;
                // available was just assigned from a primitive, so unboxing here cannot hit null.
                if (RewardedMediationAdapter.this.available) {
                    RewardedMediationAdapter.this.errorHelper.onAdLoaded();
                } else {
                    RewardedMediationAdapter.this.errorHelper.onAdNotAvailable();
                }
            }
        }

        @Override
        public void onRewardedVideoAdRewarded(String instanceId, Placement placement) {
            if (!RewardedMediationAdapter.this.isOwnInstance(instanceId)) {
                return;
            }
            Listeners.call("IronSourceRewardedMediationAdapter.onRewardedVideoAdRewarded", RewardedMediationAdapter.this.listener, new ListenerAction() {

                @Override
                public void run(Object listener) {
                    ((RewardedAdapterListener) listener).onRewarded();
                }
            });
        }

        @Override
        public void onRewardedVideoAdShowFailed(String instanceId, final IronSourceError error) {
            if (!RewardedMediationAdapter.this.isOwnInstance(instanceId)) {
                return;
            }
            Listeners.call("IronSourceRewardedMediationAdapter.onRewardedVideoAdShowFailed", RewardedMediationAdapter.this.listener, new ListenerAction() {

                @Override
                public void run(Object listener) {
                    ((RewardedAdapterListener) listener).onAdShowFailed(RewardedMediationAdapter.this, RewardedMediationAdapter.this.errorHelper.toMediationError(error));
                }
            });
        }

        @Override
        public void onRewardedVideoAdClicked(String instanceId, Placement placement) {
            if (!RewardedMediationAdapter.this.isOwnInstance(instanceId)) {
                return;
            }
            Listeners.call("IronSourceRewardedMediationAdapter.onRewardedVideoAdClicked", RewardedMediationAdapter.this.listener, new ListenerAction() {

                @Override
                public void run(Object listener) {
                    ((RewardedAdapterListener) listener).onAdClicked(RewardedMediationAdapter.this);
                }
            });
        }
    };
}
