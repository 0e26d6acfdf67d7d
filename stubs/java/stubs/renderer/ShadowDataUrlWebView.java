/*
 * Stand-in for the WebView renderer, which Robolectric (the host here) replaces with its own
 * ShadowWebView: that one fetches and draws nothing and leaves getUrl() null after
 * loadDataWithBaseURL, where Android's WebView reports the page's history URL, or about:blank
 * when none is given. This keeps Robolectric's WebView and adds Android's URL for such pages.
 * Robolectric's WebView also measures as 0x0 and reports progress 0; this one takes the size its
 * parent gives, as Android's does (so a page has a screenshot), and, as it has nothing to fetch,
 * reports each page complete (progress 100).
 */
package stubs.renderer;

import android.view.View;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

@Implements(WebView.class)
public class ShadowDataUrlWebView extends ShadowWebView {

    @RealObject
    private WebView webView;
    private String dataUrl;

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        webView.new PrivateAccess().setMeasuredDimension(View.getDefaultSize(0, widthMeasureSpec),
                View.getDefaultSize(0, heightMeasureSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return webView.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    protected int getProgress() {
        return 100;
    }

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
