package com.weltadex.browser.bookmarks;

/**
 * A recently visited page, kept like a bookmark: title, URL and a base64 PNG of it.
 */
public class RecentsModel extends BookmarkModel {

    public RecentsModel(String pageTitle, String pageURL, String base64Image) {
        super(pageTitle, pageURL, base64Image);
    }
}
