/*
 * Stand-in for the WebView renderer, which Robolectric (the host here) replaces with its own
 * ShadowWebView: that one fetches and draws nothing and leaves getUrl() null after
 * loadDataWithBaseURL, where Android's WebView reports the page's history URL, or about:blank
 * when none is given. This keeps Robolectric's WebView and adds Android's URL for such pages.
 */
package stubs.renderer;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@Implements(WebView.class)
public class ShadowDataUrlWebView extends ShadowWebView {

    private String dataUrl;

    @Override
    @Implementation
    protected void loadUrl(String url) {
        dataUrl = null;
        super.loadUrl(url);
    }

    @Override
    @Implementation
    protected void loadUrl(String url, Map<String, String> headers) {
        dataUrl = null;
        super.loadUrl(url, headers);
    }

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        dataUrl = historyUrl != null ? historyUrl : "about:blank";
    }

    @Override
    @Implementation
    protected String getUrl() {
        return dataUrl != null ? dataUrl : super.getUrl();
    }
}
