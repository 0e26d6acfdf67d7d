/*
 * Keeps a single handler that passes each engine event and VPN state unchanged to
 * ActAnalytics.reportActEvent.
 */
package com.weltadex.dashvpn;

import android.content.Context;

import com.weltadex.analytics.ActAnalytics;
import com.weltadex.dash.actclient.IActEventHandler;

/**
 * Hands the engine's events to analytics, where their daily cap applies.
 */
public class ActEventHandler implements IActEventHandler {

    private static ActEventHandler instance;

    private ActEventHandler() {
    }

    /**
     * The context is unused; the first call creates the instance and later calls return it.
     */
    public static ActEventHandler getInstance(Context context) {
        if (instance == null) {
            instance = new ActEventHandler();
        }
        return instance;
    }

    @Override
    public void handleActEvent(String eventName, String vpnState) {
        ActAnalytics.reportActEvent(eventName, vpnState);
    }
}
