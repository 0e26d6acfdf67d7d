/*
 * Checks the ad-block statistics screen that the drawer opens. Requests go through the engine's
 * local proxy, some to a loopback HTTP server that answers 204 and some to ad hosts that the
 * engine refuses with 403. The statistics activity is then built from the intent the drawer tap
 * started, and its blocked and passed lists and totals are read. openStats must run after the main
 * screen is open, because it clears earlier started activities and then takes the next one. A
 * second test opens the screen with no traffic.
 */
package com.weltadex.adblock;

import static com.weltadex.adblock.AdBlockTest.throughEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.weltadex.common.util.WebViewController;
import com.weltadex.dashvpn.DashVPNActivity;
import com.weltadex.dashvpn.MainScreen;
import com.weltadex.dashvpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

/** J11: the drawer's ad-block statistics from the engine's counts, and its "more info" card. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockStatsTest {

    private static AdBlockStats openStats(DashVPNActivity main) {
        // Without this, getNextStartedActivity would return that earlier intent instead of the
        // statistics screen's.
        shadowOf(main).clearNextStartedActivities(); // the hard paywall, started before
        MainScreen.tapDrawer(main, R.id.menu_adblock);
        Intent stats = shadowOf(main).getNextStartedActivity();
        // Builds the statistics activity from the drawer's own intent and runs it through setup,
        // so its lists and totals are filled before they are read.
        return Robolectric.buildActivity(AdBlockStats.class, stats).setup().get();
    }

    /**
     * Collects the adapter's items into a set, so the assertions ignore row order; this works
     * because each row is a distinct host with its count.
     */
    private static Set<String> rows(AdBlockStats stats, int list) {
        ListAdapter adapter = ((ListView) stats.findViewById(list)).getAdapter();
        Set<String> rows = new HashSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    private static String text(AdBlockStats stats, int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }

    @Test
    public void statisticsListBlockedAndPassedHostsWithTotalsAndLinkToMoreInfo() throws IOException {
        // Port 0 lets the system choose a free port. The loopback site answers every path with 204
        // and no body (length -1), so passed requests have a known status.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        site.start();
        try {
            DashVPNActivity main = MainScreen.open().get();
            // Turns engine blocking on before any traffic, so the ad hosts below are refused.
            main.findViewById(R.id.adblockBtn).performClick();
            String local = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
            assertEquals(204, throughEngine(local + "page"));
            assertEquals(204, throughEngine(local + "style.css"));
            assertEquals(403, throughEngine("http://doubleclick.net/ad.js"));
            assertEquals(403, throughEngine("http://ib.adnxs.com/ut"));

            AdBlockStats stats = openStats(main);
            assertEquals(Set.of("doubleclick.net (1)", "ib.adnxs.com (1)"), rows(stats, R.id.ad_block_list));
            assertEquals(Set.of("127.0.0.1 (2)"), rows(stats, R.id.ad_pass_list));
            assertEquals("(2 blocked)", text(stats, R.id.total_blocked_count));
            assertEquals("(2 passed)", text(stats, R.id.total_passed_count));

            // The more-info card starts the web view screen with the ad-block website string as
            // "url" and the sheet layout as "layout"; the close action then finishes the
            // statistics screen.
            stats.findViewById(R.id.global_adblock_more_info).performClick();
            Intent info = shadowOf(stats).getNextStartedActivity();
            assertEquals(WebViewController.class.getName(), info.getComponent().getClassName());
            assertEquals(stats.getString(R.string.adblock_website), info.getStringExtra("url"));
            assertEquals(R.layout.sheet_webview, info.getIntExtra("layout", 0));
            stats.findViewById(R.id.action_close).performClick();
            assertTrue(stats.isFinishing());
        } finally {
            // Stops the server with no delay even when an assertion fails, so its port is not held
            // into later tests.
            site.stop(0);
        }
    }

    @Test
    public void anEmptyReportShowsNoListsAndZeroTotals() {
        // No requests have gone through the engine, so both lists are hidden rather than shown
        // empty.
        AdBlockStats stats = openStats(MainScreen.open().get());
        assertEquals(View.GONE, stats.findViewById(R.id.ad_block_list).getVisibility());
        assertEquals(View.GONE, stats.findViewById(R.id.ad_pass_list).getVisibility());
        assertEquals("(0 blocked)", text(stats, R.id.total_blocked_count));
        assertEquals("(0 passed)", text(stats, R.id.total_passed_count));
    }
}
