/*
 * Callbacks a tab host implements for new tabs, back navigation, quitting, ad-block state and
 * paywalls.
 */
package com.weltadex.browser.tabs;

public interface TabHandler {

    void newTabAdded();

    void goBack();

    void quitBrowser();

    void adblockToggled(boolean adblockStatus);

    boolean getAdBlockStatus();

    void showProxyPaywall();

    void showAdblockPaywall();
}
