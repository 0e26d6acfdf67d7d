/*
 * Part of the engine stand-in (see Engine): the device's VPN interface. Under Robolectric the
 * system has no VPN to give, and VpnService.Builder's own code needs Android's libcore, so this
 * builder checks its settings as Android's does and establish() opens a file in the app's cache
 * folder standing in for the tun device. As on Android, establish() gives null while the user
 * has not consented to the app's VPN (VpnService.prepare still asks).
 */
package stubs.engine;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.Inet4Address;
import java.net.InetAddress;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject
    private VpnService.Builder builder;
    private boolean hasAddress;

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        if (mtu <= 0) {
            throw new IllegalArgumentException("Bad mtu");
        }
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        InetAddress inet = numeric(address);
        check(inet, prefixLength);
        if (inet.isAnyLocalAddress()) {
            throw new IllegalArgumentException("Bad address");
        }
        hasAddress = true;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        check(numeric(address), prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        numeric(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (!hasAddress || VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        try {
            File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun0");
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    private static InetAddress numeric(String address) {
        if (address == null || !address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Bad address");
        }
        try {
            return InetAddress.getByName(address);
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad address");
        }
    }

    private static void check(InetAddress address, int prefixLength) {
        int max = address instanceof Inet4Address ? 32 : 128;
        if (prefixLength < 0 || prefixLength > max) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
    }
}
