/*
 * Drives the browser's proxy modes and its download handling through Robolectric. Each mode test
 * stores a mode in the prefs and clears the static state that marks the mode and proxy settings as
 * set up. It then opens the browser so that the stored mode takes effect. The Tor test serves
 * pages from a local HTTP server and fetches them through the tab's WebViewClient, first with the
 * Tor service running and then after it is destroyed.
 */
package com.weltadex.browser;

import static com.weltadex.browser.BrowserTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.widget.ImageView;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActProxySettings;
import com.weltadex.dashvpn.DashVPNActivity;
import com.weltadex.dashvpn.MainScreen;
import com.weltadex.dashvpn.R;
import com.weltadex.testing.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.torproject.jni.TorService;

/** J22 the browser modes (VPN proxy, Tor) and J23 downloads. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {

    /**
     * Opens the browser in a new app process whose saved browser mode is the given one (a mode
     * is chosen in the settings only past the proxy paywall). The app applies the saved mode
     * when the browser first opens in a process, and sets up its proxy settings once per process.
     */
    private static ActBrowser openInMode(int mode) {
        prefs().putInt("default_browser_mode", mode);
        // Without clearing this flag, the browser would treat the mode as already applied in this
        // JVM and keep whatever an earlier test set.
        ReflectionHelpers.setStaticField(DashVPNActivity.class, "isBrowserModeInit", false);
        // A null instance makes the settings singleton be built afresh, as it would be in a new
        // process.
        ReflectionHelpers.setStaticField(ActProxySettings.class, "instance", null);
        return MainScreen.openBrowser(MainScreen.open().get());
    }

    private static int proxyIcon(ActBrowser browser) {
        // The icon's drawable records the resource it was created from, and that resource tells
        // which mode the icon shows.
        ImageView icon = browser.activeTab.getView().findViewById(R.id.proxy_status);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @After
    public void leaveNoProxy() {
        // Proxy system properties such as http.proxyHost are JVM-wide, so every test ends with the
        // app's proxy reset rather than leaving them for the next test.
        ActAPI.resetProxy(RuntimeEnvironment.getApplication());
    }

    @Test
    public void vpnProxyModePointsTheAppAtTheEnginesProxy() {
        // Mode 1 is the VPN proxy. Both the HTTP and HTTPS port properties must be one above the
        // engine's proxy port, so a port of 8118 would give 8119.
        ActBrowser browser = openInMode(1);
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals(String.valueOf(ActAPI.getProxyPort() + 1), System.getProperty("http.proxyPort"));
        assertEquals(String.valueOf(ActAPI.getProxyPort() + 1), System.getProperty("https.proxyPort"));
        assertEquals(R.drawable.ic_proxy_on, proxyIcon(browser));
        assertEquals("Proxy started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aProxyPortSetLaterIsTheOneTheProxySelectorGives() {
        // No browser is opened here. The singleton is given a port after it is created, and the
        // first proxy it selects for an http URL must use that port on 127.0.0.1.
        ActProxySettings settings = ActProxySettings.getInstance();
        settings.setProxyPort(8118);
        assertEquals(new InetSocketAddress("127.0.0.1", 8118),
                settings.select(URI.create("http://example.org/")).get(0).address());
    }

    @Test
    public void torModeFetchesPagesThroughTheLocalSocksProxyAndNeverDirectly() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This root context also answers /page, since HttpServer picks the longest matching path
        // prefix.
        site.createContext("/", exchange -> {
            byte[] body = "<p>over tor</p>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", "/page");
            // A length of -1 sends the 308 with no body, so only the Location header is left for
            // the client to follow.
            exchange.sendResponseHeaders(308, -1);
            exchange.close();
        });
        site.start();
        // Declared outside the try so that the finally block can destroy the service if an
        // assertion fails while it runs.
        ServiceController<TorService> tor = null;
        try {
            ActBrowser browser = openInMode(2);
            assertEquals(R.drawable.ic_proxy_tor, proxyIcon(browser));
            // The service is built from the intent the app started, then created and given a start
            // command with flags 0 and start id 1.
            tor = Robolectric.buildService(TorService.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            Phone.idle(java.time.Duration.ZERO);
            assertEquals("Tor: ON", ShadowToast.getTextOfLatestToast());

            WebView page = browser.activeTab.webView;
            String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/page";
            // Calling the WebViewClient directly returns the response the app fetched itself,
            // rather than a load done by the WebView.
            WebResourceResponse response = shadowOf(page).getWebViewClient().shouldInterceptRequest(page,
                    Phone.webRequest(url, Collections.emptyMap()));
            assertEquals(200, response.getStatusCode());
            assertEquals("text/html", response.getMimeType());
            assertEquals("<p>over tor</p>", read(response.getData()));
            // a redirect that the connection leaves to its caller (as from http to https) is followed
            response = shadowOf(page).getWebViewClient().shouldInterceptRequest(page,
                    Phone.webRequest(url.replace("/page", "/moved"), Collections.emptyMap()));
            assertEquals(200, response.getStatusCode());
            assertEquals("<p>over tor</p>", read(response.getData()));

            // Once the service is gone, the same fetch must not reach the server directly, so the
            // body comes back empty instead of the page.
            tor.destroy();
            tor = null;
            response = shadowOf(page).getWebViewClient().shouldInterceptRequest(page,
                    Phone.webRequest(url, Collections.emptyMap()));
            assertEquals("", read(response.getData()));
        } finally {
            if (tor != null) {
                tor.destroy();
            }
            site.stop(0);
        }
    }

    @Test
    public void aDownloadGoesToTheDownloadManager() {
        ActBrowser browser = MainScreen.openBrowser(MainScreen.open().get());
        // The content disposition supplies the file name, report.pdf, which becomes the last part
        // of the destination path.
        shadowOf(browser.activeTab.webView).getDownloadListener().onDownloadStart("http://127.0.0.1:1/get?id=7",
                "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 1234);
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals("http://127.0.0.1:1/get?id=7", shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().toString().endsWith("/Download/report.pdf"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
                shadowOf(request).getNotificationVisibility());
        assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());

        // a file the page made itself (blob: or data:) is not for the DownloadManager
        shadowOf(browser.activeTab.webView).getDownloadListener().onDownloadStart("blob:https://example.com/5c0d",
                "agent", "", "image/png", 10);
        // The count is still 1: the blob URL made no new request and only showed a toast.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals("This file can't be downloaded", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Drains the stream and decodes it as UTF-8; an empty stream gives an empty string.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
