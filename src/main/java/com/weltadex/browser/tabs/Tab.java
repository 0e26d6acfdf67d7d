/*
 * Pairs a TabFragment with a string tag and a current-tab flag, and reads the page's URL, title
 * and screenshot from that fragment and its webView on each call rather than caching them.
 * getBase64Screenshot turns the fragment's bitmap into PNG text, and isEmptyTab decides whether
 * the tab holds a real page.
 */
package com.weltadex.browser.tabs;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public class Tab {

    String tag;
    TabFragment tabFragment;
    boolean currentTab;

    public Tab(String tag, TabFragment tabFragment) {
        this.tag = tag;
        this.tabFragment = tabFragment;
        // A new tab starts out marked as the current one.
        currentTab = true;
    }

    public String getPageURL(){
        return tabFragment.getCurrentURL();
    }

    public String getPageTitle(){
        // Before the fragment has created its webView there is no title to read, so a placeholder
        // string is returned instead.
        if(tabFragment.webView == null)
            return "Loading ... ";
        return tabFragment.webView.getTitle();
    }

    public Bitmap getScreenshot(){
        return tabFragment.getCurrentScreen();
    }

    public String getBase64Screenshot(){
        ByteArrayOutputStream screenShot = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        getScreenshot().compress(Bitmap.CompressFormat.PNG, 100, screenShot);
        return Base64.encodeToString(screenShot.toByteArray(),
                Base64.DEFAULT);
    }

    public boolean isCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(boolean currentTab) {
        this.currentTab = currentTab;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public TabFragment getTabFragment() {
        return tabFragment;
    }

    public void setTabFragment(TabFragment tabFragment) {
        this.tabFragment = tabFragment;
    }

    public boolean isEmptyTab(){
        // A missing webView, a webView with no URL yet, or the about:bookmarks page all count as
        // empty, and the match ignores case.
        if(tabFragment.webView == null || tabFragment.webView.getUrl() == null)
            return true;
        return tabFragment.webView.getUrl().equalsIgnoreCase("about:bookmarks");
    }
}
