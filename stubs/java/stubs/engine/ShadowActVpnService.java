/*
 * Part of the engine stand-in (see Engine): routes ActVpnService's native methods to Engine. The
 * service that registers its tunnel callbacks is the one the engine connects through.
 */
package stubs.engine;

import com.weltadex.dash.actclient.ActVpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

@Implements(ActVpnService.class)
public class ShadowActVpnService extends ShadowVpnService {

    @RealObject
    private ActVpnService realService;

    @Implementation
    protected void setSockProtectCallback() {
    }

    @Implementation
    protected void setTunInterfaceCallbacks() {
        Engine.vpnService = realService;
    }

    @Implementation
    protected static void vpnConnect() {
        Engine.vpnConnect();
    }

    @Implementation
    protected static void vpnDisconnect() {
        Engine.vpnDisconnect();
    }
}
