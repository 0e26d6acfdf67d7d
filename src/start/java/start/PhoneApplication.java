/*
 * Robolectric, the host here, runs the app without the phone around it. This is the app's own
 * Application with what a phone does before the app's onCreate: the device has an ANDROID_ID, its
 * clock shows the time of day (Robolectric's starts near 1970 for the classes it instruments), and
 * the content providers of the app's manifest are created first (Robolectric leaves them out).
 * robolectric.properties makes it the application of every run, tests and the start command.
 */
package start;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.SystemClock;
import android.provider.Settings;

import com.weltadex.dashvpn.DashVPNApplication;

import org.robolectric.Robolectric;

import java.util.Random;

public class PhoneApplication extends DashVPNApplication {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong() | Long.MIN_VALUE));
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers) {
                Robolectric.setupContentProvider(
                        (Class<ContentProvider>) Class.forName(provider.name), provider.authority);
            }
        } catch (Exception e) {
            throw new IllegalStateException("could not start the app's content providers", e);
        }
        super.onCreate();
    }
}
