/*
 * Walks the bookmark flow in one test. The star in a tab toggles the current page in the saved
 * list, and the bookmarks sheet lists them, opens one in a new tab and removes one on long press.
 * The clear button then empties the list and drops its link from the new-tab page. saved reads the
 * stored list back through ActBrowser, so each check is on what was kept, in stored order. go and
 * click come from BrowserTest and idle the main looper after each step.
 */
package com.weltadex.browser;

import static com.weltadex.browser.BrowserTest.click;
import static com.weltadex.browser.BrowserTest.go;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltadex.browser.bookmarks.BookmarkModel;
import com.weltadex.browser.tabs.TabFragment;
import com.weltadex.dashvpn.DashVPNActivity;
import com.weltadex.dashvpn.MainScreen;
import com.weltadex.dashvpn.R;
import com.weltadex.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J19: the star adds and removes, the bookmarks sheet lists, opens and removes, clear all. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {

    private static List<String> saved(ActBrowser browser) {
        List<String> urls = new ArrayList<>();
        // Reads the list stored under BOOKMARKS_LIST and keeps each entry's URL, in stored order.
        for (BookmarkModel model : browser.getBookmarkList(ActBrowser.BOOKMARKS_LIST)) {
            urls.add(model.getPageURL());
        }
        return urls;
    }

    @Test
    public void starListOpenLongPressRemoveAndClearAll() {
        DashVPNActivity main = MainScreen.open().get();
        ActBrowser browser = MainScreen.openBrowser(main);
        TabFragment tab = browser.activeTab;
        go(tab, "example.com");
        click(tab, R.id.bookmark_status);
        go(tab, "example.org");
        click(tab, R.id.bookmark_status);
        assertEquals(List.of("http://example.com", "http://example.org"), saved(browser));
        assertEquals(R.drawable.bookmark_added, shadowOf(((ImageView) tab.getView().findViewById(R.id.bookmark_status))
                .getDrawable()).getCreatedFromResId());

        click(tab, R.id.go_bookmarks);
        // One second of idle lets the sheet's posted and delayed work run before isBookmarksOpen
        // is read.
        Phone.idle(Duration.ofSeconds(1));
        assertTrue(browser.isBookmarksOpen());
        ListView list = main.findViewById(R.id.bookmarks_list);
        assertEquals("http://example.org", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.bookmark_url)).getText().toString());
        // Tapping row 0, example.com, closes the sheet and opens the page in a second tab, which
        // becomes active.
        list.performItemClick(null, 0, 0);
        Phone.idle(Duration.ofSeconds(1));
        assertFalse(browser.isBookmarksOpen());
        assertEquals(2, browser.getTabsCount());
        assertEquals("http://example.com", browser.activeTab.webView.getUrl());

        // the star on a bookmarked page removes it; an unknown URL removes nothing
        click(browser.activeTab, R.id.bookmark_status);
        browser.removeBookmark("http://unknown.example");
        // Only example.com is gone, removed by the star in the new tab; the unknown URL leaves the
        // list as it was.
        assertEquals(List.of("http://example.org"), saved(browser));
        // Long press on row 0, now example.org, removes it, so both the store and the sheet's
        // adapter end up empty.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals(List.of(), saved(browser));
        assertEquals(0, list.getAdapter().getCount());

        go(tab, "example.net");
        click(tab, R.id.bookmark_status);
        // The new-tab page is built from the bookmarks, so it links example.net here and, once
        // cleared, is reloaded without that link.
        click(browser.activeTab, R.id.go_new_tab);
        String newTab = shadowOf(browser.activeTab.webView).getLastLoadDataWithBaseURL().data;
        assertTrue(newTab.contains("<a href=\"http://example.net\">"));
        main.findViewById(R.id.btn_clear_bookmarks).performClick();
        Phone.idle(Duration.ZERO);
        assertEquals(List.of(), saved(browser));
        newTab = shadowOf(browser.activeTab.webView).getLastLoadDataWithBaseURL().data;
        assertFalse(newTab.contains("<a href=\"http://example.net\">"));
    }
}
