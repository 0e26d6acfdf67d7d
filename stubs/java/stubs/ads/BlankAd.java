/*
 * Part of the stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads): how its full-screen
 * ads load (on the main thread, as the SDK reports: every ad unit has an ad, a request without one
 * fails), and the screen on which an interstitial or rewarded ad shows. The ad is blank (a plain
 * grey screen); it tells its ad when it opens, and when the user closes it with Back.
 */
package stubs.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class BlankAd extends Activity {

    /** The SDK's error code for a request it can't serve, such as one without an ad unit. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    /** How an ad's load ends. */
    public interface Load {
        void loaded();

        void failed(int errorCode);
    }

    /** What the ad on this screen hears. */
    public interface Events {
        void opened();

        void closed();
    }

    private static Events next;
    private Events events;

    public static void load(final String adUnitId, final Load load) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    load.failed(ERROR_CODE_INVALID_REQUEST);
                } else {
                    load.loaded();
                }
            }
        });
    }

    /** Opens the screen for an ad; the app's context may be its Application. */
    public static void show(Context context, Events events) {
        next = events;
        Intent intent = new Intent(context, BlankAd.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View blank = new View(this);
        blank.setBackgroundColor(Color.DKGRAY);
        setContentView(blank);
        events = next;
        next = null;
        if (events != null) {
            events.opened();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (events != null) {
            events.closed();
        }
    }
}
