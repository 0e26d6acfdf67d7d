package com.weltadex.dash.actclient;

/**
 * Type of the handler ActAPI.setStatsUpdateHandler takes; nothing in this app registers one.
 */
public interface IActStatsUpdateHandler {
}
