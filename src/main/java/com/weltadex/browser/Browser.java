/*
 * Keeps navigation inside the given WebView: URLs starting with http or www load there, and any
 * other URL is dropped without loading.
 */
package com.weltadex.browser;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Browser extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (!(url.startsWith("http") || url.startsWith("https") || url.startsWith("www"))) {
            return true;
        }
        view.loadUrl(url);
        return true;
    }
}
