/*
 * Stand-in for the WebView renderer, which Robolectric (the host here) replaces with its own
 * ShadowWebView: that one fetches and draws nothing, leaves getUrl() null after
 * loadDataWithBaseURL, where Android's WebView reports the page's history URL, or about:blank
 * when none is given, and tells the page's WebViewClient nothing. This keeps Robolectric's WebView
 * and adds Android's URL for such pages. Robolectric's WebView also measures as 0x0 and reports
 * progress 0; this one takes the size its parent gives, as Android's does (so a page has a
 * screenshot), and, as it has nothing to fetch, reports each page complete (progress 100). Each
 * loadUrl enters the back/forward list, and, as on Android, the page that loadUrl, goBack,
 * goForward or reload shows is reported started and finished to the WebViewClient, with its URL,
 * once the main thread is free; goBackOrForward moves only within the list, as Android's does.
 */
package stubs.renderer;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;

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
    protected void loadUrl(String url, Map<String, String> headers) {
        dataUrl = null;
        super.loadUrl(url, headers);
        pushEntryToHistory(url);
        reportPage();
    }

    @Override
    @Implementation
    protected void goBack() {
        dataUrl = null;
        super.goBack();
        reportPage();
    }

    @Override
    @Implementation
    protected void goForward() {
        dataUrl = null;
        super.goForward();
        reportPage();
    }

    @Override
    @Implementation
    protected void goBackOrForward(int steps) {
        WebBackForwardList list = copyBackForwardList();
        long index = (long) list.getCurrentIndex() + steps;
        if (index >= 0 && index < list.getSize()) {
            super.goBackOrForward(steps);
        }
    }

    @Override
    @Implementation
    protected void reload() {
        super.reload();
        reportPage();
    }

    /** Tells the WebViewClient that the page now shown started and finished loading. */
    private void reportPage() {
        final String url = getUrl();
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) {
                client.onPageStarted(webView, url, null);
                client.onPageFinished(webView, url);
            }
        });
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
