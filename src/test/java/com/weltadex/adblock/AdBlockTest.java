/*
 * Exercises ad blocking at three levels: the engine's local proxy, the browser's page requests and
 * the AdBlocker's host and pattern matching. The adblock_state preference is stored before the
 * main screen opens, so the screen starts with blocking on. The main button then flips that
 * preference, its own label and the browser's switch together. throughEngine is shared with the
 * statistics test and returns the status the engine gave a request. The matching test writes the
 * list files into the cache directory and waits for the blocker's init before asking.
 */
package com.weltadex.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Checkable;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.weltadex.common.util.TinyDB;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dashvpn.DashVPNActivity;
import com.weltadex.dashvpn.MainScreen;
import com.weltadex.dashvpn.R;
import com.weltadex.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** J10 the main screen's ad-block button and J21 blocking in the browser's pages. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockTest {

    /** The HTTP status of a request through the engine's local proxy (the VPN's way out). */
    static int throughEngine(String url) throws IOException {
        // Sends the request through the engine's HTTP proxy on the port ActAPI reports, not
        // directly, so a 403 means the engine refused the host.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", ActAPI.getProxyPort())));
        try {
            return connection.getResponseCode();
        } finally {
            // Runs even when reading the status throws, so no connection to the proxy is left
            // open.
            connection.disconnect();
        }
    }

    private static void saveAdBlock(boolean on) {
        // commit writes synchronously, so the value is stored before the main screen reads it at
        // start.
        RuntimeEnvironment.getApplication().getSharedPreferences(DashVPNActivity.APP_SETTINGS, Context.MODE_PRIVATE)
                .edit().putBoolean("adblock_state", on).commit();
    }

    /**
     * Reads back the stored flag, or false when none has been stored.
     */
    private static boolean saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(DashVPNActivity.APP_SETTINGS,
                Context.MODE_PRIVATE).getBoolean("adblock_state", false);
    }

    private static String button(DashVPNActivity main) {
        return ((TextView) main.findViewById(R.id.adblockBtn)).getText().toString();
    }

    /**
     * The view's bottom edge in screen pixels, its top y plus its height; for example, a top at
     * 700 with height 48 gives 748, which is then compared with the window's height.
     */
    private static int bottomOnScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return at[1] + view.getHeight();
    }

    private static boolean browserSwitch(DashVPNActivity main) {
        return ((Checkable) main.findViewById(R.id.switch_adblock)).isChecked();
    }

    @Test
    public void mainButtonSwitchesEngineBlockingKeepsTheBrowserInStepAndIsRestored() throws IOException {
        // Stored before opening, so the button starts as On and the browser's switch starts
        // checked.
        saveAdBlock(true);
        DashVPNActivity main = MainScreen.open().get();
        MainScreen.openBrowser(main);
        assertEquals("Global Ad Block On", button(main));
        assertTrue(browserSwitch(main));
        assertEquals(403, throughEngine("http://doubleclick.net/ad.js"));

        // a free (sponsored) user meets the paywall at the browser's switch: nothing changes
        main.findViewById(R.id.switch_adblock).performClick();
        assertTrue(browserSwitch(main));
        assertEquals("Global Ad Block On", button(main));

        // on a small screen the button lies below the edge until the main screen's column scrolls
        View adblockBtn = main.findViewById(R.id.adblockBtn);
        assertTrue(bottomOnScreen(adblockBtn) > main.getWindow().getDecorView().getHeight());
        View column = (View) main.findViewById(R.id.ParentLayout).getParent();
        assertTrue(column.canScrollVertically(1));
        // Scrolling to Integer.MAX_VALUE is clamped to the column's end. Idling lets layout settle
        // before the button is measured again.
        column.scrollTo(0, Integer.MAX_VALUE);
        Phone.idle(Duration.ZERO);
        assertTrue(bottomOnScreen(adblockBtn) <= main.getWindow().getDecorView().getHeight());
        // Turning blocking off stores false, unchecks the browser's switch and changes the label.
        // The second click restores all three.
        adblockBtn.performClick();
        assertEquals("Global Ad Block Off", button(main));
        assertFalse(saved());
        assertFalse(browserSwitch(main));
        main.findViewById(R.id.adblockBtn).performClick();
        assertEquals("Global Ad Block On", button(main));
        assertTrue(saved());
        assertTrue(browserSwitch(main));
        // After blocking comes back on, a subdomain of a blocked host is refused too.
        assertEquals(403, throughEngine("http://ads.doubleclick.net/ad.js"));
    }

    @Test
    public void pagesRequestsToAdHostsAreBlockedCountedAndListed() {
        // Blocking is stored on before the screen opens, so the page's client intercepts ad
        // requests.
        saveAdBlock(true);
        DashVPNActivity main = MainScreen.open().get();
        MainScreen.openBrowser(main);
        TextView address = main.findViewById(R.id.browser_url);
        address.setText("https://news.example.org/");
        // Go loads the typed address; idling runs the load's posted work before the page's client
        // is read.
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        Phone.idle(java.time.Duration.ZERO);
        WebView page = main.findViewById(R.id.webView);
        WebViewClient client = shadowOf(page).getWebViewClient();
        String[] requests = {"https://securepubads.g.doubleclick.net/tag/js/gpt.js", "https://news.example.org/app.js",
            "https://adnxs.com/ut/v3", "https://securepubads.g.doubleclick.net/tag/js/gpt.js"};
        List<String> passed = new ArrayList<>();
        for (String url : requests) {
            // A null response lets the WebView load the request normally. A blocked request gets a
            // response whose data stream is empty, so its first read returns -1.
            WebResourceResponse response = client.shouldInterceptRequest(page, Phone.webRequest(url, Collections.emptyMap()));
            if (response == null) {
                passed.add(url);
            } else {
                assertEquals(-1, readAll(response));
            }
        }
        // Three of the four requests are blocked, the repeated first one included. The badge
        // therefore counts 3, and the dialog lists all three in request order, with the second ad
        // host at index 1.
        assertEquals(List.of("https://news.example.org/app.js"), passed);
        assertEquals(3, ((ru.nikartm.support.ImageBadgeView) main.findViewById(R.id.ad_block_status)).getBadgeValue());
        main.findViewById(R.id.ad_block_status).performClick();
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Blocked Ads", shadowOf(list).getTitle().toString());
        ListAdapter urls = list.getListView().getAdapter();
        assertEquals(3, urls.getCount());
        assertEquals("https://adnxs.com/ut/v3", urls.getItem(1));

        // Turning blocking off resets the badge to 0, and the client then returns null for the
        // same ad request.
        main.findViewById(R.id.adblockBtn).performClick();
        assertEquals(0, ((ru.nikartm.support.ImageBadgeView) main.findViewById(R.id.ad_block_status)).getBadgeValue());
        assertNull(client.shouldInterceptRequest(page, Phone.webRequest(requests[0], Collections.emptyMap())));
    }

    @Test
    public void isAdMatchesListedHostsTheirSubdomainsAndUrlPatterns() throws IOException {
        // The host list holds one host per line; the URL pattern list holds a quoted text.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        Files.write(new File(cache, "ad_host_list.txt").toPath(), List.of("ads.example.net"));
        Files.write(new File(cache, "ad_domain_list.txt").toPath(), List.of("\"cdn.example.org/banners/\""));
        // what the app keeps from a content config whose OffsiteHostArray is empty ("[]")
        new TinyDB(RuntimeEnvironment.getApplication()).putListString("saved_offsite_list", new ArrayList<>(List.of("")));
        // init reads the saved lists in the background, so the queries wait until isAdBlockInit
        // reports true.
        AdBlocker blocker = new AdBlocker();
        blocker.init(RuntimeEnvironment.getApplication());
        Phone.waitUntil("the saved lists are read", blocker::isAdBlockInit);

        // A listed host matches itself and subdomains at any depth. It does not match when it
        // appears only in the path, or when another label merely ends with it without a dot.
        assertTrue(isAd(blocker, "http://ads.example.net/a.js"));
        assertTrue(isAd(blocker, "https://x.y.ads.example.net/a.js"));
        assertFalse(isAd(blocker, "https://example.net/ads.example.net"));
        assertFalse(isAd(blocker, "https://badads.example.net/"));
        // The pattern catches the banners path but not another path on the same host.
        assertTrue(isAd(blocker, "https://cdn.example.org/banners/top.png"));
        assertFalse(isAd(blocker, "https://cdn.example.org/images/top.png"));
        // This analytics host is blocked although neither written file lists it.
        assertTrue(isAd(blocker, "https://www.google-analytics.com/collect"));
        // A same-site script sent with a Referer header is not treated as an ad.
        assertFalse(blocker.isAd(Phone.webRequest("https://news.example.org/app.js", Map.of("Referer", "https://news.example.org/"))));
    }

    private static boolean isAd(AdBlocker blocker, String url) {
        return blocker.isAd(Phone.webRequest(url, Collections.emptyMap()));
    }

    /**
     * Reads one byte: a blocked response's empty stream gives -1, and an IOException fails the
     * test as an AssertionError.
     */
    private static int readAll(WebResourceResponse response) {
        try {
            return response.getData().read();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
