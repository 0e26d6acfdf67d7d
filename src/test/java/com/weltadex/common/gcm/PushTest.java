/*
 * Drives the two push services through Robolectric. GcmMessageHandler turns a received message
 * into a notification whose tap opens DashVPNActivity, and MyInstanceIDListenerService sends a
 * refreshed token to the control plane and saves it. The message tests read what was posted from
 * the shadow NotificationManager by id, which comes from the message's tag. The token test waits
 * until the token appears in the gcm_pref preferences, then compares it with the instance token
 * and with the control plane's copy.
 */
package com.weltadex.common.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.android.gms.iid.InstanceID;
import com.weltadex.dash.actclient.ActProxyService;
import com.weltadex.dashvpn.DashVPNActivity;
import com.weltadex.testing.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.controlplane.ControlPlane;

/** A push message becomes a notification; a token refresh registers the new token. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A push message with the given tag, as the push service hands it over: every value a string. */
    private static void push(String tag) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "000000000000").putExtra("product_code", "ADV")
                .putExtra("title", "Dash VPN news").putExtra("body", "New regions are open")
                .putExtra("tag", tag);
        // Calling create and then startCommand delivers the message as a fresh start of the
        // handler service.
        Robolectric.buildService(GcmMessageHandler.class, message).create().startCommand(0, 1);
    }

    @Test
    public void pushMessagePostsNotificationThatOpensMainScreen() {
        push("7");

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag "7" becomes notification id 7. Null here means the notification was posted under
        // another id or not at all.
        Notification notification = shadowOf(manager).getNotification(7);
        assertNotNull("posted under the message's tag", notification);
        // On Android O and later, a notification posted to a missing channel is not shown, so the
        // channel must exist as well.
        assertNotNull("its channel exists", manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("Dash VPN news", shadowOf(notification).getContentTitle().toString());
        assertEquals("New regions are open", shadowOf(notification).getContentText().toString());
        assertEquals(DashVPNActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void eachNotificationStillOpensTheAppAfterAnotherWasTapped() throws Exception {
        push("7");
        push("8");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).getNotification(7).contentIntent.send();
        // Clears the activity started by the first tap, so the next assertion sees only what the
        // second notification's intent starts.
        shadowOf(app).clearNextStartedActivities();

        shadowOf(manager).getNotification(8).contentIntent.send();
        assertEquals(DashVPNActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tokenRefreshRegistersTokenWithControlPlaneAndSavesIt() throws Exception {
        Robolectric.buildService(MyInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);
        Phone.runStartedServices();
        Phone.waitUntil("the control plane accepted the token",
                () -> app.getSharedPreferences("gcm_pref", Context.MODE_PRIVATE).getString("gcmToken", null) != null);

        // Asks for the token with the same sender id the messages carry as from, and with the GCM
        // scope. The result must equal the saved token.
        String token = InstanceID.getInstance(app).getToken("000000000000", "GCM", null);
        assertEquals(token, app.getSharedPreferences("gcm_pref", Context.MODE_PRIVATE).getString("gcmToken", null));
        // The control plane keeps the token under a codec id built from the device's ANDROID_ID
        // and the product code ADV, the same code the messages carry.
        String uuid = ActProxyService.getCodecId(
                Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), "ADV");
        assertEquals(token, ControlPlane.pushToken(uuid));
    }
}
