package com.weltadex.dash.actclient;

/**
 * Receives the engine's events (such as a VPN state change) for the app to report.
 */
public interface IActEventHandler {
    void handleActEvent(String eventName, String vpnState);
}
