/*
 * Exercises tab handling in one test: opening tabs, choosing one in the tab grid, closing tabs
 * from the grid and clearing them all. Each step is checked against the browser's tab state, the
 * TabFragments held by the activity's fragment manager in order, and the number drawn on the
 * action bar's tabs icon.
 */
package com.weltadex.browser;

import static com.weltadex.browser.BrowserTest.click;
import static com.weltadex.browser.BrowserTest.go;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.Fragment;

import com.weltadex.browser.tabs.Tab;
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

/** J18: new tabs, the tab grid, switching, closing one or all, and the count on action_tabs. */
@RunWith(RobolectricTestRunner.class)
public class TabsTest {

    /** The count drawn on the action bar's tabs icon. */
    private static String badge(DashVPNActivity main) {
        LayerDrawable icon = (LayerDrawable) ((ActionMenuItemView) main.findViewById(R.id.action_tabs)).getItemData().getIcon();
        Drawable count = icon.findDrawableByLayerId(R.id.ic_badge);
        // The badge layer is drawn onto a 48 by 48 bitmap so that the shadow canvas records its
        // text. The first text drawn is returned as the count.
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
        count.setBounds(0, 0, 48, 48);
        count.draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }

    private static List<Fragment> tabFragments(DashVPNActivity main) {
        // Keeps the fragment manager's order, so the result can be compared with a list in the
        // expected tab order.
        List<Fragment> shown = new ArrayList<>();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TabFragment) {
                shown.add(fragment);
            }
        }
        return shown;
    }

    private static void closeFromGrid(ActBrowser browser, int position) {
        // Builds the grid row for the position without a recycled view, clicks its close button,
        // then idles so the close takes effect.
        browser.tabsAdapter.getView(position, null, browser.tabsListView).findViewById(R.id.close).performClick();
        Phone.idle(Duration.ZERO);
    }

    @Test
    public void tabsOpenSwitchCloseInOrderAndCountOnTheTabsIcon() {
        DashVPNActivity main = MainScreen.open().get();
        ActBrowser browser = MainScreen.openBrowser(main);
        TabFragment first = browser.activeTab;
        go(first, "example.com");
        click(first, R.id.go_new_tab);
        click(browser.activeTab, R.id.go_new_tab);
        assertEquals(3, browser.getTabsCount());
        assertEquals("3", badge(main));
        TabFragment third = browser.activeTab;
        assertTrue(third.isVisible());
        assertFalse(first.isVisible());

        shadowOf(main).clickMenuItem(R.id.action_tabs);
        // The grid is given a second of idle time before it is checked as open.
        Phone.idle(Duration.ofSeconds(1));
        assertTrue(browser.isTabsListOpen());
        assertEquals(3, browser.tabsListView.getAdapter().getCount());
        assertEquals("http://example.com", ((TextView) browser.tabsAdapter.getView(0, null, browser.tabsListView)
                .findViewById(R.id.website_title)).getText().toString());
        browser.tabsListView.performItemClick(null, 0, 0);
        Phone.idle(Duration.ZERO);
        assertSame(first, browser.activeTab);
        assertTrue(first.isVisible());
        assertFalse(browser.isTabsListOpen());

        // closing the active first tab moves to the next; closing the active last one wraps round
        List<Tab> tabs = new ArrayList<>(browser.tabsList);
        // The first tab is active after the grid choice above. Closing it makes the former second
        // tab active, leaving the second and third fragments.
        closeFromGrid(browser, 0);
        assertSame(tabs.get(1).getTabFragment(), browser.activeTab);
        assertEquals(List.of(tabs.get(1).getTabFragment(), third), tabFragments(main));
        // Makes the third tab, now at position 1, active and then closes it. As the last tab, it
        // hands over to the tab before it.
        browser.tabsListView.performItemClick(null, 1, 1);
        closeFromGrid(browser, 1);
        assertSame(tabs.get(1).getTabFragment(), browser.activeTab);
        assertEquals(List.of(tabs.get(1).getTabFragment()), tabFragments(main));
        assertEquals("1", badge(main));

        click(browser.activeTab, R.id.go_new_tab);
        // With two tabs open, clear all leaves a single new tab.
        main.findViewById(R.id.tab_btn_clear_all).performClick();
        Phone.idle(Duration.ZERO);
        assertEquals(1, browser.getTabsCount());
        assertEquals(List.of(browser.activeTab), tabFragments(main));
        assertTrue(browser.activeTab.isNewTab());
        // Closing the only tab still leaves one tab fragment and a badge of 1.
        closeFromGrid(browser, 0);
        assertEquals(List.of(browser.activeTab), tabFragments(main));
        assertEquals("1", badge(main));
    }
}
