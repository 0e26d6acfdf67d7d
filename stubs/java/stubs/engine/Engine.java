/*
 * Stand-in for the ActClient VPN engine, the native libraries "native" and "actclient" behind
 * ActAPI and ActVpnService, which are not available here. ShadowActAPI and ShadowActVpnService
 * route those classes' native methods to this class on every Robolectric run of the app.
 *
 * It keeps the client's state in memory (ids, user, registration, regions from regions.txt beside
 * this file, the chosen region, acceleration, ad-block hosts and counts, the licence and the VPN
 * state), connects the VPN through the Java callbacks the real engine calls, and serves on this
 * machine (127.0.0.1) what the real engine serves: a local admin API (/api/register) on the admin
 * port and an HTTP proxy, which refuses the ad-block hosts while ad blocking is on and counts the
 * requests per host, on the proxy port and on the next port (where ActProxySettings points);
 * startProxy runs them until stopProxy closes them.
 * The licence server is asked through the control plane and always refuses: a licence is only
 * what the app sets with setLicense.
 */
package stubs.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.weltadex.dash.actclient.ActLicense;
import com.weltadex.dash.actclient.ActVpnService;
import com.weltadex.dash.actclient.IActEventHandler;
import com.weltadex.dash.actclient.IActGenericAlertHandler;
import com.weltadex.dash.actclient.IActNewReleaseAlertHandler;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.controlplane.ControlPlane;

public final class Engine {

    /** Seconds a connection attempt may take; the main screen shows it while connecting. */
    static final int SHOTGUN_CONNECT_SECONDS = 30;

    static boolean prepared;
    static boolean inited;
    static boolean started;
    static int clientType;
    static String dataDir;
    static String productCode;
    static String deviceId;
    static String appId;
    static String adId;
    static String deviceInfo;
    static String userName;
    static boolean registered;
    static String controlPlane;

    static String[] hosts = new String[0];
    static String[] labels = new String[0];
    static String currentRegion;
    static int alternateServer;
    static int maxAccelsToShotgun;
    static boolean useControllerIps = true;
    static boolean acceleration;
    static boolean analyticsEnabled;
    static int network = -1;

    static boolean adBlock;
    static final Map<Integer, Set<String>> adBlockHosts = new HashMap<>();
    static final Map<String, Long> blocked = new HashMap<>();
    static final Map<String, Long> passed = new HashMap<>();
    static final Map<String, String> urlCache = new HashMap<>();

    static int licenseState = ActLicense.LICENSE_STATE_UNKNOWN;
    static long licenseExpiry;
    static long licenseBytes;
    static boolean licenseSetByApp;

    static boolean vpnConnected;
    static boolean connecting;
    static ActVpnService vpnService;

    static IActGenericAlertHandler alertHandler;
    static IActNewReleaseAlertHandler releaseHandler;
    static IActEventHandler eventHandler;

    static LocalServer server;
    /** Counts stopProxy calls: a running startProxy returns when it changes. */
    static int proxyStops;

    private Engine() {
    }

    static synchronized void reset() {
        stopProxy();
        prepared = inited = started = registered = acceleration = analyticsEnabled = adBlock = false;
        vpnConnected = connecting = licenseSetByApp = false;
        useControllerIps = true;
        clientType = alternateServer = maxAccelsToShotgun = 0;
        network = -1;
        dataDir = productCode = deviceId = appId = adId = deviceInfo = userName = null;
        controlPlane = currentRegion = null;
        hosts = labels = new String[0];
        adBlockHosts.clear();
        blocked.clear();
        passed.clear();
        urlCache.clear();
        licenseState = ActLicense.LICENSE_STATE_UNKNOWN;
        licenseExpiry = licenseBytes = 0;
        vpnService = null;
        alertHandler = null;
        releaseHandler = null;
        eventHandler = null;
        server = null;
    }

    /** The engine starts: reads its regions and opens its local admin port and proxy. */
    static synchronized void init(String filesDir, String code) {
        dataDir = filesDir;
        productCode = code;
        loadRegions();
        if (server == null) {
            server = LocalServer.start();
        }
        inited = true;
    }

    /** The proxy runs, as the engine's startProxy does, until stopProxy closes its ports. */
    static void runProxy() {
        synchronized (Engine.class) {
            if (server == null) {
                server = LocalServer.start();
            }
            int stops = proxyStops;
            while (stops == proxyStops) {
                try {
                    Engine.class.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    static synchronized void stopProxy() {
        proxyStops++;
        if (server != null) {
            server.close();
            server = null;
        }
        Engine.class.notifyAll();
    }

    private static void loadRegions() {
        List<String> h = new ArrayList<>();
        List<String> l = new ArrayList<>();
        try (InputStream in = Engine.class.getResourceAsStream("regions.txt")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.split("\t");
                if (parts.length == 2 && !line.startsWith("#")) {
                    h.add(parts[0].trim());
                    l.add(parts[1].trim());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("regions.txt missing beside the engine stand-in", e);
        }
        hosts = h.toArray(new String[0]);
        labels = l.toArray(new String[0]);
    }

    static synchronized String controlPlane() {
        return controlPlane != null ? controlPlane : ControlPlane.url();
    }

    // ---- licence ----

    /** The licence as the engine reports it: a bought licence past its expiry is sponsored again. */
    static synchronized int effectiveLicenseState() {
        boolean bought = licenseState >= ActLicense.LICENSE_STATE_TRIAL
                && licenseState <= ActLicense.LICENSE_STATE_REPORT_PENDING;
        if (bought && licenseExpiry > 0 && licenseExpiry < System.currentTimeMillis() / 1000) {
            return ActLicense.LICENSE_STATE_SPONSOR;
        }
        return licenseState;
    }

    static synchronized void setLicense(ActLicense license) {
        licenseState = license.licenseState;
        licenseExpiry = license.expiryTimeStamp;
        licenseBytes = license.bytesRemaining;
        licenseSetByApp = true;
    }

    static synchronized void getLicense(ActLicense license) {
        license.licenseState = effectiveLicenseState();
        license.expiryTimeStamp = licenseExpiry;
        license.bytesRemaining = licenseBytes;
    }

    /**
     * Asks the licence server (through the control plane) for this device's licence, in the
     * background as the engine does. The stand-in server always refuses: a device with no licence
     * of the app's making is then a sponsored (free) one, and the user is told.
     */
    static void updateLicenseNow() {
        final String base = controlPlane();
        final String user = userName;
        Thread query = new Thread(new Runnable() {
            @Override
            public void run() {
                String reason;
                try {
                    JSONObject answer = new JSONObject(get(base + "/api/device/license?uuid=" + user));
                    if ("ok".equalsIgnoreCase(answer.optString("status"))) {
                        return; // never the case with the stand-in licence server
                    }
                    reason = answer.optString("reason", "refused");
                } catch (Exception e) {
                    reason = "licence server not reachable";
                }
                IActGenericAlertHandler handler;
                synchronized (Engine.class) {
                    if (!licenseSetByApp) {
                        licenseState = ActLicense.LICENSE_STATE_SPONSOR;
                    }
                    handler = alertHandler;
                }
                if (handler != null) {
                    handler.showAlert("License update: " + reason);
                }
            }
        }, "engine-licence");
        query.setDaemon(true);
        query.start();
    }

    static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    // ---- VPN ----

    /**
     * Connects as the real engine does, after the service's start command: it hands the tunnel's
     * settings to prepare_and_start_vpn_callback, whose descriptor tells whether the tunnel is up.
     * While the phone has no connected network it keeps trying, once a second, until it is stopped.
     */
    static void vpnConnect() {
        final ActVpnService service = vpnService;
        final Handler main = new Handler(Looper.getMainLooper());
        synchronized (Engine.class) {
            connecting = true;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                synchronized (Engine.class) {
                    if (service == null || !connecting) {
                        return;
                    }
                }
                NetworkInfo network = ((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                if (network == null || !network.isConnected()) {
                    main.postDelayed(this, 1000);
                    return;
                }
                int fd = service.prepare_and_start_vpn_callback("tun0", "10.8.0." + (2 + alternateServer % 250),
                        32, "0.0.0.0", 0, "0.0.0.0", 1400);
                synchronized (Engine.class) {
                    connecting = false;
                    vpnConnected = fd > 0;
                }
                event(fd > 0 ? "vpn_connected" : "vpn_connect_failed", fd > 0 ? "connected" : "failed");
            }
        });
    }

    static void vpnDisconnect() {
        boolean wasConnected;
        synchronized (Engine.class) {
            wasConnected = vpnConnected;
            vpnConnected = connecting = false;
        }
        if (wasConnected) {
            event("vpn_disconnected", "disconnected");
        }
    }

    /** The engine's analytics events reach the app's handler once the app has enabled them. */
    private static void event(String name, String vpnState) {
        IActEventHandler handler = eventHandler;
        if (handler != null && analyticsEnabled) {
            handler.handleActEvent(name, vpnState);
        }
    }

    // ---- ad blocking ----

    static synchronized int setAdBlockHosts(String[] domains, int group) {
        Set<String> set = new HashSet<>();
        if (domains != null) {
            for (String domain : domains) {
                if (domain != null && !domain.trim().isEmpty()) {
                    set.add(domain.trim().toLowerCase());
                }
            }
        }
        adBlockHosts.put(group, set);
        return set.size();
    }

    /** A listed host, or a subdomain of one, is refused while ad blocking is on. */
    static synchronized boolean isBlocked(String host) {
        if (!adBlock || host == null) {
            return false;
        }
        String h = host.toLowerCase();
        for (Set<String> set : adBlockHosts.values()) {
            for (String d = h; d != null; d = d.indexOf('.') > 0 ? d.substring(d.indexOf('.') + 1) : null) {
                if (set.contains(d)) {
                    return true;
                }
            }
        }
        return false;
    }

    static synchronized void count(String host, boolean wasBlocked) {
        Map<String, Long> counts = wasBlocked ? blocked : passed;
        Long current = counts.get(host);
        counts.put(host, current == null ? 1 : current + 1);
    }

    static synchronized String adBlockStats() {
        try {
            JSONObject stats = new JSONObject();
            if (!blocked.isEmpty()) {
                stats.put("adblock_blocked", new JSONObject(new HashMap<String, Object>(blocked)));
            }
            if (!passed.isEmpty()) {
                stats.put("adblock_passed", new JSONObject(new HashMap<String, Object>(passed)));
            }
            return stats.toString();
        } catch (Exception e) {
            return "{}";
        }
    }
}
