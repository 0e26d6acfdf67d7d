package com.weltadex.dashvpn;

import com.weltadex.dash.actclient.ActAPI;
import com.weltadex.testing.Phone;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens the main screen as the user does and waits until its start (J3) is done. */
public final class MainScreen {

    private MainScreen() {
    }

    public static ActivityController<DashVPNActivity> open() {
        ActivityController<DashVPNActivity> screen = Robolectric.buildActivity(DashVPNActivity.class).setup();
        final DashVPNActivity activity = screen.get();
        Phone.waitUntil("the engine is initialised and the browser created",
                () -> ActAPI.actIsInited() && activity.browser != null);
        return screen;
    }
}
