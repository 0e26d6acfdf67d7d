/*
 * Fans each demand-only rewarded video callback out to every listener in its list, in insertion
 * order, passing the arguments through unchanged. One instance is owned by the network adapter and
 * given to the EventHub. Each rewarded adapter adds its listener on load and removes it on
 * destroy. Because every listener sees events for all instance ids, receivers must filter by id
 * themselves where it matters.
 */
package com.bribetra.sdk.ironsource;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.ArrayList;
import java.util.List;

public final class RewardedVideoDispatcher implements ISDemandOnlyRewardedVideoListener {

    @Override
    public void onRewardedVideoAdOpened(String instanceId) {
        for (ISDemandOnlyRewardedVideoListener listener : this.listeners) {
            listener.onRewardedVideoAdOpened(instanceId);
        }
    }

    @Override
    public void onRewardedVideoAdClosed(String instanceId) {
        for (ISDemandOnlyRewardedVideoListener listener : this.listeners) {
            listener.onRewardedVideoAdClosed(instanceId);
        }
    }

    @Override
    public void onRewardedVideoAvailabilityChanged(String instanceId, boolean canShowRewardedVideoForInstance) {
        for (ISDemandOnlyRewardedVideoListener listener : this.listeners) {
            listener.onRewardedVideoAvailabilityChanged(instanceId, canShowRewardedVideoForInstance);
        }
    }

    @Override
    public void onRewardedVideoAdRewarded(String instanceId, Placement placement) {
        for (ISDemandOnlyRewardedVideoListener listener : this.listeners) {
            listener.onRewardedVideoAdRewarded(instanceId, placement);
        }
    }

    @Override
    public void onRewardedVideoAdShowFailed(String instanceId, IronSourceError error) {
        for (ISDemandOnlyRewardedVideoListener listener : this.listeners) {
            listener.onRewardedVideoAdShowFailed(instanceId, error);
        }
    }

    @Override
    public void onRewardedVideoAdClicked(String instanceId, Placement placement) {
        for (ISDemandOnlyRewardedVideoListener listener : this.listeners) {
            listener.onRewardedVideoAdClicked(instanceId, placement);
        }
    }

    /**
     * Package-visible so rewarded adapters can add and remove their listeners directly; with an
     * empty list every callback does nothing.
     */
    List<ISDemandOnlyRewardedVideoListener> listeners = new ArrayList<>();
}
