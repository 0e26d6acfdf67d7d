package com.weltadex.browser.bookmarks;

/**
 * A top site of the new-tab page, as listed in top_sites.json: url, name and a base64 PNG image.
 */
public class TopSitesModel {
    private String url;
    private String name;
    private String image;

    public TopSitesModel(String url, String name, String image) {
        this.url = url;
        this.name = name;
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
