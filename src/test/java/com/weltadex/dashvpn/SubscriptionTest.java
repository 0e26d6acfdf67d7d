/*
 * Exercises buying and restoring purchases against a local HTTP server that plays the control
 * plane, and logs each request it receives. A typical test opens the main screen once the licence
 * has been refused, points the app at the server, and may mark a SKU as paid in the store. It then
 * drives the buy screen, the startup restore or the paywall sheet. Afterwards it checks the alerts
 * shown, the requests logged and the resulting licence state. The log in calls is written on the
 * server's handler thread and read on the test thread, hence the copy-on-write list. tearDown
 * resets the store and stops the server so nothing carries into the next test.
 */
package com.weltadex.dashvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.anjlab.android.iab.v3.Store;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.sun.net.httpserver.HttpServer;
import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.testing.Phone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/** Buying, restoring a purchase and the paywall sheet; the store is unpaid unless a test pays. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /**
     * The exact text of the success alert; successShown matches it against every dialog shown so
     * far, not only the latest one.
     */
    private static final String SUCCESS = "Congratulations! You are now a premium user.";

    /** The calls that reached the test's control plane, each with the licence state at that time. */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Stays null in tests that never call controlPlane, which is why tearDown checks it first.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        // Undoes whatever a test paid through Store.pay, so a paid SKU is not found again by the
        // next test's billing start.
        Store.forget();
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    /** The main screen once the licence server has refused the device's licence. */
    private static DashVPNActivity mainScreen() {
        DashVPNActivity main = MainScreen.open().get();
        // MainScreen.open returns as soon as the licence check has run, but the refusal arrives
        // later, so this waits for it too.
        Phone.waitUntil("the licence server refused", ActAPI::isSponsored);
        return main;
    }

    /** Points the app at a control plane that answers purchase reports in turn and refuses licences. */
    private void controlPlane(String... purchaseAnswers) throws Exception {
        // Answers are used one per purchase report, in order: with "error", "ok" the first report
        // gets error and its retry gets ok. Once the queue is empty, poll returns null and the
        // body becomes {"status":"null"}.
        Queue<String> answers = new ConcurrentLinkedQueue<>(Arrays.asList(purchaseAnswers));
        // Port 0 lets the system choose a free loopback port, which is read back when the app is
        // pointed at the server. A backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            // Logged before answering, together with the licence state at the moment of arrival,
            // so a test can see the state the app was in when it sent each request.
            calls.add(ex.getRequestURI() + " licence=" + ActAPI.getLicenseState());
            boolean purchase = ex.getRequestURI().getPath().equals("/api/device/purchase");
            // Every other path, including the licence request, gets status "error", which is how
            // this control plane refuses licences.
            byte[] body = ("{\"status\":\"" + (purchase ? answers.poll() : "error") + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        ActAPI.actSetControlPlane("http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Drains the started activities in order until one of the wanted class turns up. Intents
     * skipped on the way are consumed. If the queue runs dry, the test fails with the screen's
     * name.
     */
    private static Intent started(Activity from, Class<?> screen) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        throw new AssertionError(screen.getSimpleName() + " was not opened");
    }

    /** The buy screen as the main screen's "Go Premium" button opens it. */
    private static InAppPurchaseActivity buyScreen(DashVPNActivity main) {
        // Calls the button's handler directly with a null view instead of clicking a view.
        main.onBtnBuyPlan(null);
        return Robolectric.buildActivity(InAppPurchaseActivity.class, started(main, InAppPurchaseActivity.class)).setup().get();
    }

    private static boolean successShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && SUCCESS.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    private String purchaseReport(String productId) {
        // The log line expected for a report: the engine's user name as id, "token-" plus the SKU
        // as receipt, the SKU and the package name, with the licence already in the report-pending
        // state when the request arrived.
        return "/api/device/purchase?id=" + ActAPI.getUserName() + "&receipt=token-" + productId
                + "&productId=" + productId + "&packageName=com.weltadex.dashvpn licence=" + ActLicense.LICENSE_STATE_REPORT_PENDING;
    }

    @Test
    public void buyingUnpaidBuysNothingAndLeavesTheLicence() throws Exception {
        DashVPNActivity main = mainScreen();
        controlPlane();
        InAppPurchaseActivity buy = buyScreen(main);
        // With nothing paid, the buy screen still closes. Two seconds later there is no success
        // alert, the licence is still refused, and the server saw no request at all, not even a
        // licence refresh.
        buy.onButtonBuyPlanWeek(null);
        assertTrue(buy.isFinishing());
        Phone.idle(Duration.ofSeconds(2));

        assertFalse(successShown());
        assertTrue(ActAPI.isSponsored());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void paidPurchaseIsPendingAndReportedAndTheServersInvalidResetsTheLicence() throws Exception {
        DashVPNActivity main = mainScreen();
        controlPlane("invalid");
        Store.pay(DashVPNActivity.SKU_MONTHLY);
        buyScreen(main).onButtonBuyPlanMonth(null);
        // Two requests are expected: the purchase report, answered "invalid", and then a fresh
        // licence request.
        Phone.waitUntil("the licence is asked for again", () -> calls.size() == 2);

        assertTrue(successShown());
        assertEquals(purchaseReport(DashVPNActivity.SKU_MONTHLY), calls.get(0));
        assertTrue(calls.get(1).startsWith("/api/device/license?"));
        assertTrue(ActAPI.isSponsored());
        // The expiry lies in the past, so the pending licence granted at purchase time was
        // withdrawn after the "invalid" answer.
        assertTrue(ActLicense.getExpiryTime() < System.currentTimeMillis() / 1000);
    }

    @Test
    public void reportIsRetriedAfterAServerErrorAndOkUpdatesTheLicence() throws Exception {
        DashVPNActivity main = mainScreen();
        controlPlane("error", "ok");
        Store.pay(DashVPNActivity.SKU_WEEKLY);
        buyScreen(main).onButtonBuyPlanWeek(null);
        Phone.waitUntil("the purchase is reported", () -> calls.size() == 1);
        // Sleeping first leaves waitUntil's 10 s budget for the rest of the app's retry delay plus
        // the retried report and the licence request after it.
        Thread.sleep(8000); // the app retries after 10 s of real time
        Phone.waitUntil("the report is retried and the licence updated", () -> calls.size() == 3);

        String report = purchaseReport(DashVPNActivity.SKU_WEEKLY);
        assertEquals(Arrays.asList(report, report), calls.subList(0, 2));
        assertTrue(calls.get(2).startsWith("/api/device/license?"));
        // The state stays report-pending after "ok", even though the server answers "error" to the
        // licence request that follows it.
        assertEquals(ActLicense.LICENSE_STATE_REPORT_PENDING, ActAPI.getLicenseState());
    }

    @Test
    public void ownedSubscriptionIsRestoredWhenBillingStarts() {
        // Paid before the main screen exists, so billing finds an owned subscription as it starts.
        // The wait needs the restore toast, the refusal and a non-zero expiry all at once. No
        // success alert may appear, since nothing was bought in this run.
        Store.pay(DashVPNActivity.SKU_ANNUAL);
        MainScreen.open();
        Phone.waitUntil("the restored purchase is reported and refused", () ->
                ShadowToast.showedToast("Valid purchase restored") && ActAPI.isSponsored()
                        && ActLicense.getExpiryTime() > 0);
        assertFalse(successShown());
    }

    @Test
    public void browserModePaywallBuysItsPlan() {
        DashVPNActivity main = mainScreen();
        Store.pay(DashVPNActivity.SKU_MONTHLY);
        // Choosing a browser mode while the licence is refused first shows an alert; its positive
        // button leads on to the paywall sheet.
        main.findViewById(R.id.browser_mode).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle(Duration.ZERO);

        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(main.findViewById(R.id.paywall_sheet));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertEquals("Browser Modes are Premium", ((TextView) main.findViewById(R.id.paywall_title)).getText().toString());
        assertEquals("7 Days Free, then $3.00 / Month", ((TextView) main.findViewById(R.id.paywall_plan)).getText().toString());
        // The sheet's own button buys the plan it shows, without going through the buy screen. The
        // sheet collapses once the success alert is up.
        main.findViewById(R.id.paywall_btn).performClick();
        Phone.idle(Duration.ZERO);
        assertTrue(successShown());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
    }

    @Test
    public void adBlockPaywallWithoutPlanOpensTheBuyScreenAndCloses() {
        DashVPNActivity main = mainScreen();
        main.findViewById(R.id.switch_adblock).performClick();
        assertEquals("Ad Block is Premium", ((TextView) main.findViewById(R.id.paywall_title)).getText().toString());
        // With no plan from the store yet, the sheet's button falls back to opening the buy
        // screen; started fails the test if it is not opened.
        main.findViewById(R.id.paywall_btn).performClick(); // before the store has answered with the plan
        started(main, InAppPurchaseActivity.class);

        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(main.findViewById(R.id.paywall_sheet));
        // Tapping the switch again expands the sheet once more, so the close button can be checked
        // on an open sheet.
        main.findViewById(R.id.switch_adblock).performClick();
        Phone.idle(Duration.ZERO);
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        main.findViewById(R.id.close_btn).performClick();
        Phone.idle(Duration.ZERO);
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
    }
}
