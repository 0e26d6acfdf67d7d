/*
 * Walks the browser settings sheet in one test. Each change is made through the sheet's switches
 * or dialogs and is checked by its effect on the active tab or on the stored prefs. Reset must
 * then restore the home page, the search engine and the auto-hide switch, and the sheet must close
 * again.
 */
package com.weltadex.browser;

import static com.weltadex.browser.BrowserTest.click;
import static com.weltadex.browser.BrowserTest.go;
import static com.weltadex.browser.BrowserTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.weltadex.browser.tabs.TabFragment;
import com.weltadex.dashvpn.DashVPNActivity;
import com.weltadex.dashvpn.MainScreen;
import com.weltadex.dashvpn.R;
import com.weltadex.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** J20: the browser settings sheet's switches, dialogs and clear / reset buttons. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps a setting, answers its dialog's field with the given choice, and presses OK. */
    private static void choose(DashVPNActivity main, int setting, Object choice) {
        main.findViewById(setting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view holds the field as its first child. A String choice fills a text field
        // and an Integer choice selects a spinner position; a choice of the wrong type throws
        // ClassCastException.
        View field = ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
        if (field instanceof EditText) {
            ((EditText) field).setText((String) choice);
        } else {
            ((Spinner) field).setSelection((Integer) choice);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the OK handler run before the caller checks the result.
        Phone.idle(Duration.ZERO);
    }

    private static String text(DashVPNActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void switchesDialogsClearAndResetTakeEffect() {
        DashVPNActivity main = MainScreen.open().get();
        ActBrowser browser = MainScreen.openBrowser(main);
        TabFragment tab = browser.activeTab;
        click(tab, R.id.go_settings);
        // A second of idle time passes before the open sheet is checked.
        Phone.idle(Duration.ofSeconds(1));
        assertTrue(browser.isSettingsOpen());

        // Turning auto-hide off leaves the top bar visible on a scroll up. After the reset, the
        // same scroll hides it.
        main.findViewById(R.id.switch_autohide).performClick();
        tab.onUpOrCancelMotionEvent(ScrollState.UP);
        assertEquals(View.VISIBLE, tab.sheetTopBar.getVisibility());

        choose(main, R.id.homepage, "start.example");
        assertEquals("http://start.example", text(main, R.id.homepage));
        click(tab, R.id.go_home);
        assertEquals("http://start.example", tab.webView.getUrl());
        // Spinner position 5 picks the engine whose search URL the plain word "cats" is sent to.
        choose(main, R.id.search_engine, 5);
        go(tab, "cats");
        assertEquals("https://www.youtube.com/results?search_query=cats", tab.webView.getUrl());
        // choosing a browser mode shows the proxy paywall to a sponsored (free) user: no change
        choose(main, R.id.browser_mode, 2);
        assertEquals("Native", text(main, R.id.browser_mode));
        assertEquals(0, browser.getProxyMode());

        go(tab, "example.com");
        main.findViewById(R.id.btn_clear_history).performClick();
        assertTrue(shadowOf(tab.webView).wasClearHistoryCalled());
        // After clearing, the stored history holds only these four entries; the example.com visit
        // made just before is gone.
        assertEquals(List.of("https://duckduckgo.com", "https://www.wikipedia.org", "https://www.openstreetmap.org",
                "https://news.ycombinator.com"), prefs().getListString("browser_history"));
        main.findViewById(R.id.btn_clear_recents).performClick();
        assertEquals(0, browser.getRecentsList("recents_list").size());

        main.findViewById(R.id.btn_reset_settings).performClick();
        Phone.idle(Duration.ZERO);
        assertEquals(browser.getHomePage(), text(main, R.id.homepage));
        assertFalse(browser.getHomePage().contains("start.example"));
        assertEquals("DuckDuckGo", text(main, R.id.search_engine));
        assertTrue(((Checkable) main.findViewById(R.id.switch_autohide)).isChecked());
        tab.onUpOrCancelMotionEvent(ScrollState.UP);
        assertEquals(View.GONE, tab.sheetTopBar.getVisibility());

        main.findViewById(R.id.close_settings).performClick();
        Phone.idle(Duration.ofSeconds(1));
        assertFalse(browser.isSettingsOpen());
    }
}
