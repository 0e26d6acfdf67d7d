/*
 * Checks the drawer items and the support screens. Each info page opens WebViewController with its
 * title and URL, and share opens a chooser around a plain-text send. Rating goes to the store app
 * or to the web, and contact us and About each do their part and close. Every drawer check reads
 * the activity the tap started from the main screen's shadow. The paywall that opens on start is
 * taken off that queue first.
 */
package com.weltadex.dashvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.weltadex.common.util.WebViewController;
import com.weltadex.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The drawer's info pages, share, rate, contact us, and the About screen. */
@RunWith(RobolectricTestRunner.class)
public class InfoAndSupportTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DashVPNActivity main;
    private ShadowActivity screen;

    private void openMainScreenBehindPaywall() {
        main = MainScreen.open().get();
        screen = shadowOf(main);
        // Popping started activities until the paywall is found also leaves the queue empty for
        // the drawer checks.
        Phone.waitUntil("the hard paywall opened over the main screen", () -> {
            Intent next = screen.getNextStartedActivity();
            return next != null && HardPaywall.class.getName().equals(next.getComponent().getClassName());
        });
    }

    private Intent tapDrawer(int item) {
        MainScreen.tapDrawer(main, item);
        // Returns the activity the tap started, or null if it started none.
        return screen.getNextStartedActivity();
    }

    @Test
    public void drawerOpensInfoPagesShareAndContactUs() {
        openMainScreenBehindPaywall();
        String[][] pages = {{"About VPN Dash", "https://adv.vendor.example/"}, {"FAQ", "https://adv.vendor.example/faq/"},
                {"Your Current IP", "https://geoip.vendor.example?app=ADV"}};
        int[] items = {R.id.menu_about_us, R.id.menu_faq, R.id.menu_geoip};
        for (int i = 0; i < items.length; i++) {
            Intent page = tapDrawer(items[i]);
            assertEquals(WebViewController.class.getName(), page.getComponent().getClassName());
            assertEquals(R.layout.sheet_webview, page.getIntExtra("layout", 0));
            // Title and URL are compared as one pair, so a failure shows both.
            assertArrayEquals(pages[i], new String[]{page.getStringExtra("title"), page.getStringExtra("url")});
        }

        Intent chooser = tapDrawer(R.id.menu_share_apps);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(ContactUsActivity.class.getName(), tapDrawer(R.id.menu_contact_us).getComponent().getClassName());
    }

    /**
     * Registers an activity with a VIEW filter for the scheme, so intents with that scheme resolve
     * to it.
     */
    private void install(String app, String scheme) {
        ComponentName component = new ComponentName(app, app + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void feedbackSheetRatesInStoreOrOnWebAndLeadsToContactUs() {
        openMainScreenBehindPaywall();
        // With activity checking on, a start that no registered activity can handle throws instead
        // of being recorded. So the apps present decide which link opens.
        shadowOf(app).checkActivities(true);
        install("web.browser", "http");
        // With only a browser for http registered, positive feedback opens the store page on the
        // web.
        main.givePositiveFeedback(null);
        assertEquals("http://play.google.com/store/apps/details?id=com.weltadex.dashvpn",
                screen.getNextStartedActivity().getDataString());

        // Once an app handles market links, the same feedback opens the store's own link instead.
        install("app.store", "market");
        main.givePositiveFeedback(null);
        assertEquals("market://details?id=com.weltadex.dashvpn", screen.getNextStartedActivity().getDataString());

        main.giveNegativeFeedback(null);
        assertEquals(ContactUsActivity.class.getName(), screen.getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Searches depth-first, checking the view itself before its children in order. Returns the
     * first view of the type, or null if there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void contactUsSendsWrittenMessageToSupport() {
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        ((EditText) contact.findViewById(R.id.contact_message)).setText("The Tokyo region is slow");
        // The first button in the content is the one that sends the message.
        find(contact.findViewById(android.R.id.content), Button.class).performClick();

        Intent email = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"support@helpdesk.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(contact.getString(R.string.contact_us_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The Tokyo region is slow", email.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(contact.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndBackCloses() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("Version Name: 1.0", ((TextView) about.findViewById(R.id.txtVersionName)).getText().toString());
        assertEquals("Version Code: 1", ((TextView) about.findViewById(R.id.txtVersionCode)).getText().toString());
        // The first button on About closes the screen.
        find(about.findViewById(android.R.id.content), Button.class).performClick();
        assertTrue(about.isFinishing());
    }
}
