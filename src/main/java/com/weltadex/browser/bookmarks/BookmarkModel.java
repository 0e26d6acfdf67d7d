package com.weltadex.browser.bookmarks;

/**
 * A saved page: title, URL and a base64 PNG of it. Gson stores it under these field names.
 */
public class BookmarkModel {
    private String pageTitle;
    private String pageURL;
    private String base64Image;

    public BookmarkModel(String pageTitle, String pageURL, String base64Image) {
        this.pageTitle = pageTitle;
        this.pageURL = pageURL;
        this.base64Image = base64Image;
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public String getPageURL() {
        return pageURL;
    }

    public String getBase64Image() {
        return base64Image;
    }
}
