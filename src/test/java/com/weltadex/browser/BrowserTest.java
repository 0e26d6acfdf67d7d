/*
 * Drives a browser tab through its address bar and page buttons. It checks where typed text leads,
 * how the new-tab page is built and what autocomplete offers from stored history. The static
 * helpers type and press Go, click a view in the tab, read the address bar and run the
 * autocomplete filter to completion; each idles or waits so posted work finishes before
 * assertions. Settings and history live in TinyDB on the application, so a value put before the
 * main screen opens is what the browser starts with, and history survives a new main screen.
 */
package com.weltadex.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.weltadex.browser.bookmarks.RecentsModel;
import com.weltadex.browser.tabs.TabFragment;
import com.weltadex.common.util.TinyDB;
import com.weltadex.dashvpn.DashVPNActivity;
import com.weltadex.dashvpn.MainScreen;
import com.weltadex.dashvpn.R;
import com.weltadex.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** J17: the browser's address bar, page buttons, new-tab page and autocomplete from history. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    /** Types into the tab's address bar, presses Go and lets the page load. */
    static void go(TabFragment tab, String typed) {
        // Sets the text, then fires the Go action the bar's editor listener reacts to; idling runs
        // the load's posted work.
        tab.webViewURL.setText(typed);
        tab.webViewURL.onEditorAction(EditorInfo.IME_ACTION_GO);
        Phone.idle(java.time.Duration.ZERO);
    }

    static String addressBar(TabFragment tab) {
        return tab.webViewURL.getText().toString();
    }

    static void click(TabFragment tab, int id) {
        tab.getView().findViewById(id).performClick();
        Phone.idle(java.time.Duration.ZERO);
    }

    static TinyDB prefs() {
        return new TinyDB(RuntimeEnvironment.getApplication());
    }

    /** What the address bar's autocomplete offers for the text typed. */
    static List<String> suggestions(TabFragment tab, String typed) {
        // The filter runs its pass on its own thread and reports completion through the listener.
        final ListAdapter adapter = tab.webViewURL.getAdapter();
        // A one-element array lets the anonymous listener set a flag that the waiting lambda can
        // read.
        final boolean[] done = {false};
        ((AutoSuggestAdapter) adapter).getFilter().filter(typed, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done[0] = true;
            }
        });
        // Waits for the listener, so the adapter holds the new results before they are read.
        Phone.waitUntil("the suggestions are filtered", () -> done[0]);
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            offered.add((String) adapter.getItem(i));
        }
        return offered;
    }

    @Test
    public void addressBarLoadsOrSearchesAndPageButtonsAndNewTabPageWork() {
        DashVPNActivity main = MainScreen.open().get();
        ActBrowser browser = MainScreen.openBrowser(main);
        TabFragment tab = browser.activeTab;
        // The first tab loads the new-tab page as HTML data: a top-site link with an inline image
        // is present, and no placeholder name is left in the page.
        String newTab = shadowOf(tab.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(newTab.contains("<a href=\"https://www.wikipedia.org\"><img src=\"data:image/png;utf8;base64, iVBOR"));
        assertFalse(newTab.contains("TOP_SITES_HTML") || newTab.contains("BOOKMARKS_HTML") || newTab.contains("RECENT_SITES_HTML"));

        // Dotted text without a scheme gets http, and text with a scheme is kept. Text with spaces
        // is searched, with space sent as %20, & as %26 and # as %23.
        go(tab, "lighthouse.example/keepers");
        assertEquals("http://lighthouse.example/keepers", addressBar(tab));
        go(tab, "https://harbour.example/tides");
        assertEquals("https://harbour.example/tides", addressBar(tab));
        go(tab, "fish & chips #1");
        assertEquals("https://duckduckgo.com/?q=fish%20%26%20chips%20%231&subid=ADV", addressBar(tab));

        // Back returns the tab to its previous page, as does the back button; forward then goes on
        // again.
        main.onBackPressed();
        Phone.idle(java.time.Duration.ZERO);
        assertEquals("https://harbour.example/tides", addressBar(tab));
        click(tab, R.id.go_back);
        assertEquals("http://lighthouse.example/keepers", addressBar(tab));
        click(tab, R.id.bookmark_status);
        assertTrue(browser.isBookmarked("http://lighthouse.example/keepers"));
        click(tab, R.id.go_forward);
        assertEquals("https://harbour.example/tides", addressBar(tab));
        // The refresh button and the swipe listener both reload, making 2 reloads. The listener is
        // taken by reflection from the layout's field.
        click(tab, R.id.tab_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                tab.getView().findViewById(R.id.swipeRefreshLayout), "mListener")).onRefresh();
        assertEquals(2, shadowOf(tab.webView).getReloadInvocations());
        click(tab, R.id.go_home);
        assertEquals(browser.getHomePage(), addressBar(tab));

        // Autocomplete offers the two visited addresses containing the typed text, in history
        // order.
        assertEquals(List.of("http://lighthouse.example/keepers", "https://harbour.example/tides"), suggestions(tab, "example"));
        click(tab, R.id.go_new_tab);
        String recents = shadowOf(browser.activeTab.webView).getLastLoadDataWithBaseURL().data;
        // recents, newest first, come last on the page, after the bookmarked first page
        assertTrue(recents.indexOf("href=\"https://harbour.example/tides\"") < recents.lastIndexOf("href=\"http://lighthouse.example/keepers\""));
    }

    @Test
    public void typedOrSearchedAsTheTextSaysWithTheChosenEngineAndHttpsSetting() {
        // Index 6 is stored, yet the browser shows DuckDuckGo and stores 0 back.
        prefs().putInt("default_search_engine", 6);
        DashVPNActivity main = MainScreen.open().get();
        ActBrowser browser = MainScreen.openBrowser(main);
        TabFragment tab = browser.activeTab;
        assertEquals("DuckDuckGo", ((TextView) main.findViewById(R.id.search_engine)).getText().toString());
        assertEquals(0, prefs().getInt("default_search_engine"));

        // A word without a dot is searched, and so is a URL with a space. With the https switch
        // on, dotted text without a scheme gets https, while an explicit http scheme is kept.
        go(tab, "localhost");
        assertEquals("https://duckduckgo.com/?q=localhost&subid=ADV", tab.webView.getUrl());
        go(tab, "https://example.com/a b");
        assertTrue(tab.webView.getUrl().startsWith("https://duckduckgo.com/?q=https%3A%2F%2Fexample.com%2Fa%20b"));
        main.findViewById(R.id.switch_https).performClick();
        go(tab, "example.com/path");
        assertEquals("https://example.com/path", tab.webView.getUrl());
        go(tab, "http://example.com");
        assertEquals("http://example.com", tab.webView.getUrl());
        go(tab, "www.example.com");
        assertEquals("https://www.example.com", tab.webView.getUrl());
    }

    @Test
    public void typedHistoryIsKeptOnceAcrossRestartsAndRecentsKeepTheTenNewest() {
        ActBrowser browser = MainScreen.openBrowser(MainScreen.open().get());
        TabFragment tab = browser.activeTab;
        go(tab, "example.com");
        assertEquals(List.of("https://www.wikipedia.org"), suggestions(tab, "wiki"));
        // Eleven sites, site0 to site10, then example.com again. History keeps each typed URL
        // once, after the four default sites, so example.com stays where it was first added.
        for (int i = 0; i <= 10; i++) {
            go(tab, "site" + i + ".example");
        }
        go(tab, "example.com");
        assertEquals(List.of("https://duckduckgo.com", "https://www.wikipedia.org", "https://www.openstreetmap.org",
                "https://news.ycombinator.com", "http://example.com", "http://site0.example", "http://site1.example",
                "http://site2.example", "http://site3.example", "http://site4.example", "http://site5.example",
                "http://site6.example", "http://site7.example", "http://site8.example", "http://site9.example",
                "http://site10.example"), prefs().getListString("browser_history"));
        // Recents keep the ten newest, newest first, with the revisited example.com at the front;
        // site1 and site0 have dropped off.
        List<String> recent = new ArrayList<>();
        for (RecentsModel model : browser.getRecentsList("recents_list")) {
            recent.add(model.getPageURL());
        }
        assertEquals(List.of("http://example.com", "http://site10.example", "http://site9.example",
                "http://site8.example", "http://site7.example", "http://site6.example", "http://site5.example",
                "http://site4.example", "http://site3.example", "http://site2.example"), recent);

        // A new main screen reads history back from storage, so autocomplete still offers
        // example.com.
        ActBrowser restarted = MainScreen.openBrowser(MainScreen.open().get());
        assertEquals(List.of("http://example.com"), suggestions(restarted.activeTab, "example.com"));

        // typing on: the filter's next pass (on its own thread) runs while the UI thread may still
        // be publishing the last one, which must keep its own suggestions
        Filter filter = ((AutoSuggestAdapter) restarted.activeTab.webViewURL.getAdapter()).getFilter();
        // Runs the filter's background step twice. The first result must keep its own values after
        // the second pass, with "site1" matching both site1 and site10.
        Object published = filtered(filter, "site1");
        filtered(filter, "site10");
        assertEquals(List.of("http://site1.example", "http://site10.example"), ReflectionHelpers.getField(published, "values"));
    }

    /** One pass of the filter, as its thread runs it. */
    private static Object filtered(Filter filter, String typed) {
        return ReflectionHelpers.callInstanceMethod(filter, "performFiltering",
                ReflectionHelpers.ClassParameter.from(CharSequence.class, typed));
    }
}
