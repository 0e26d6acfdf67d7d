/*
 * Opens the web page screen and the GeoIP screen with Robolectric and checks what each shows from
 * its intent extras. Both screens take a layout extra. Both are checked for loading the expected
 * URL and hiding the progress bar afterwards.
 */
package com.weltadex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltadex.common.util.WebViewController;
import com.weltadex.dashvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The web page screen and the GeoIP screen. */
@RunWith(RobolectricTestRunner.class)
public class InfoPagesTest {

    private static Intent page(Class<?> screen, int layout) {
        // Each screen is given the layout resource through the layout extra.
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("layout", layout);
    }

    /** The page loads; the progress bar, shown until then, is gone once it has finished. */
    private static void pageLoads(android.app.Activity screen, String url) {
        WebView web = screen.findViewById(R.id.webView);
        // The shadow records the last URL passed to the WebView, which must be the one the screen
        // was told to load.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, screen.findViewById(R.id.webViewProgress).getVisibility());
    }

    @Test
    public void webPageShowsTitleOnTopOrInSheetAndCloses() {
        // With titleOnTop set, the title goes to the action bar and the sheet's top layout is
        // hidden.
        WebViewController onTop = Robolectric.buildActivity(WebViewController.class, page(WebViewController.class, R.layout.sheet_webview)
                .putExtra("title", "FAQ").putExtra("url", "https://adv.vendor.example/faq/").putExtra("titleOnTop", true)).setup().get();
        assertEquals("FAQ", onTop.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, onTop.findViewById(R.id.top_layout).getVisibility());
        pageLoads(onTop, "https://adv.vendor.example/faq/");
        // Navigating up finishes the screen.
        onTop.onSupportNavigateUp();
        assertTrue(onTop.isFinishing());

        // Without titleOnTop, the title shows in the sheet's own title view, and the close button
        // finishes the screen.
        WebViewController inSheet = Robolectric.buildActivity(WebViewController.class, page(WebViewController.class, R.layout.sheet_webview)
                .putExtra("title", "About Global Ad Block").putExtra("url", "https://adblock.example/")).setup().get();
        assertEquals("About Global Ad Block", ((TextView) inSheet.findViewById(R.id.sheet_title)).getText().toString());
        inSheet.findViewById(R.id.action_close).performClick();
        assertTrue(inSheet.isFinishing());
    }

    private static GeoIPController geoIP(String type) {
        // The type extra, either "connect" or "disconnect", chooses the icon and text the screen
        // shows.
        return Robolectric.buildActivity(GeoIPController.class,
                page(GeoIPController.class, R.layout.geoip_layout).putExtra("type", type)).setup().get();
    }

    @Test
    public void geoIPShowsConnectionStateAndItsPage() {
        GeoIPController disconnected = geoIP("disconnect");
        assertEquals("Your IP Address", disconnected.getSupportActionBar().getTitle().toString());
        assertEquals(R.drawable.ic_conn_unsecure,
                shadowOf(((ImageView) disconnected.findViewById(R.id.connectionIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("Your Connection is Not Secure", ((TextView) disconnected.findViewById(R.id.connectionText)).getText().toString());
        pageLoads(disconnected, "http://geoip.example?app=ADV");
        disconnected.onSupportNavigateUp();
        assertTrue(disconnected.isFinishing());

        GeoIPController connected = geoIP("connect");
        assertEquals(R.drawable.ic_conn_secure,
                shadowOf(((ImageView) connected.findViewById(R.id.connectionIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("Your Connection is Secure", ((TextView) connected.findViewById(R.id.connectionText)).getText().toString());
    }
}
