/*
 * Android service that sets up the native client and runs its proxy on a dedicated thread.
 * onCreate prepares the library, sets a device id on newer Android, initialises with the app data
 * directory, installs an empty license and reports current connectivity. startProxyThread must be
 * called separately to start the proxy loop. onStartCommand handles restart requests by stopping
 * the proxy so the loop can start it again, and re-reads connectivity when told that the network
 * changed.
 */
package com.weltadex.dash.actclient;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

public class ActProxyService extends Service implements Runnable {
    private static final String TAG = "ActProxyService";

    public static String appDataPath;
    protected Thread mConnectionHandler;
    protected volatile boolean mStart = true;

    public static final String ACTION_RESTART_SERVICE = "ACTION_RESTART_SERVICE";

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; callers reach the service only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        super.onCreate();
        appDataPath = dataDir();
        String prodCode = getProductCode();
        // actPrepare gets 1 only for product code "IDE". getProductCode here returns "IDS", so it
        // gets 0 unless a subclass overrides that method.
        ActAPI.actPrepare(prodCode.equals("IDE") ? 1 : 0);
        // From Android 6 on we need to provide some unique id
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Only above API 22 is a device id built from ANDROID_ID and set, and that happens
            // before init.
            String androidId = Settings.Secure.getString(
                    getContentResolver(), Settings.Secure.ANDROID_ID);
            ActAPI.actSetDeviceId(getCodecId(androidId, getProductCode()));
        }
        ActAPI.init(appDataPath, getProductCode());
        ActLicense curLic = new ActLicense();
        // A new ActLicense has every field zero, which is LICENSE_STATE_UNKNOWN with no bytes and
        // expiry 0.
        ActAPI.setLicense(curLic);
        updateReachability();
    }

    public String getProductCode() {
        return "IDS";
    }

    public void startProxyThread() {
        mConnectionHandler = new Thread(this);
        mConnectionHandler.setPriority(Thread.MAX_PRIORITY);
        mConnectionHandler.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // mStart is set before stopProxy, so when startProxy returns in run the loop sees true and
        // starts the proxy again instead of exiting.
        if (intent != null && ACTION_RESTART_SERVICE.equals(intent.getAction())) {
            mStart = true;
            ActAPI.stopProxy();
        }
        if (intent != null && intent.getIntExtra("network", 0) == ActAPI.CONNECTIVITY_CHANGE) {
            updateReachability();
        }
        // START_STICKY lets the system recreate the service with a null intent, which is why both
        // checks above test for null.
        return Service.START_STICKY;
    }

    public void updateReachability() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            Log.e(TAG, "act_network_reachability_changed :"+(networkInfo != null ? networkInfo.toString() : "None"));
            String ssid = null;
            int network = ActAPI.NOT_REACHABLE;
            if (networkInfo != null) {
                Log.e(TAG, "Active Network Type:" +networkInfo.getType());
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo info = manager.getConnectionInfo();
                    if (info != null && info.getSSID() != null) {
                        // Strips one leading and one trailing double quote, so an SSID reported as
                        // Home wrapped in quotes becomes Home.
                        ssid = info.getSSID().replaceAll("^\"|\"$", "");
                    }
                    network = ActAPI.WIFI_REACHABLE;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    network = ActAPI.WWAN_REACHABLE;
                }
                else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    network = ActAPI.ETH_REACHABLE;
                }
                else if (networkInfo.isConnectedOrConnecting()) {
                    // A type other than Wi-Fi, mobile or Ethernet counts only if it is connected
                    // or connecting; otherwise NOT_REACHABLE is sent.
                    network = ActAPI.OTHER_REACHABLE;
                }
            }
            ActAPI.reachabilityChanged(network, ssid);
        } catch (Exception e) {
            // On any exception reachabilityChanged is skipped, so the native side keeps its
            // previous network state.
            Log.e(TAG, "Failed to update network reachability information. Error:" + e.getMessage());
        }
    }

    @Override
    public void run() {
        while (mStart) {
            Log.i(TAG, "Starting the proxy...");
            // Cleared before startProxy, so each run starts the proxy once unless onStartCommand
            // sets mStart again in the meantime.
            mStart = false;
            Log.i(TAG, "ActProxyService.appDataPath "+dataDir());
            ActAPI.startProxy();
            Log.e(TAG, "We're back in the land of the living!!! Start is " + String.valueOf(mStart));
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "Shutdown the service...");
        super.onDestroy();
        ActAPI.stopProxy();
        mConnectionHandler = null;
    }

    public String dataDir() {
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("afoss", "Error Package name not found ", e);
        } catch (RuntimeException e){
            Log.e(TAG, "Runtime exception:"+e.getMessage());
        }
        // Null on failure; onCreate then stores that null in appDataPath and passes it to init.
        return null;
    }

    /**
     * Pads id with '1' up to 36 characters. With a product code it builds groups from indexes 0-7,
     * 9-12, 13-16, 17-20 and 21-28, skipping index 8. Example: id "abc" with "IDS" gives
     * "IDS-abc11111-1111-1111-1111-11111111". A null productCode returns the padded id whole,
     * characters past 28 included; a null id throws NullPointerException.
     */
    public static String getCodecId(String id, String productCode)
    {
        // pad with 1's up to 36 characters
        while(id.length()<36) {
            id += "1";
        }
        String codecId = id;
        if(productCode != null){
            codecId = productCode + "-" + String.copyValueOf(id.toCharArray(), 0, 8) + "-"
                    + String.copyValueOf(id.toCharArray(), 9, 4) + "-" + String.copyValueOf(id.toCharArray(), 13, 4)
                    + "-" + String.copyValueOf(id.toCharArray(), 17, 4) + "-"
                    + String.copyValueOf(id.toCharArray(), 21, 8);
        }
        Log.d(TAG, "getCodecId id " + id + " codecID " + codecId);
        return codecId;
    }

}
