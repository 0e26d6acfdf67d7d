/*
 * Part of the engine stand-in (see Engine): the device's tun interface. Under Robolectric the
 * system has no VPN to give, so establish() opens a file in the app's cache folder standing in
 * for the tun device; the builder's own checks of addresses and routes still run.
 */
package stubs.engine;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileNotFoundException;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun0");
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
