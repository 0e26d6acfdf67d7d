package com.weltadex.dashvpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.weltadex.adblock.AdBlocker;
import com.weltadex.analytics.ActAnalytics;
import com.weltadex.browser.ParseHomeTemplate;
import com.weltadex.browser.bookmarks.FetchPlist;
import com.weltadex.dash.actclient.DashApplication;

/**
 * The app's Application: starts the parts that the screens take as ready (analytics, the ad-block
 * lists, the browser's home page and top sites) and the notification channel.
 */
public class DashVPNApplication extends DashApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        ActAnalytics.init(this, getString(R.string.product_short_code));
        new AdBlocker().init(this);
        new ParseHomeTemplate().init(this);
        new FetchPlist().init(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("notification_channel",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }
}
