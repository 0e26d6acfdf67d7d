package com.weltadex.dash.actclient;

/**
 * Receives the engine's notice of a new release and the URL to download it from.
 */
public interface IActNewReleaseAlertHandler {
    void alertNewRelease(String msg, String url);
}
