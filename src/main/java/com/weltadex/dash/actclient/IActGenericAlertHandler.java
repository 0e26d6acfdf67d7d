package com.weltadex.dash.actclient;

/**
 * Receives the generic messages that the ActClient engine raises for the user.
 */
public interface IActGenericAlertHandler {
    void showAlert(String msg);
}
