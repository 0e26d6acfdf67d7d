/*
 * Supplies the app's context and its own class to the shared ActVpnService base, and keeps the
 * intended connection state that decides whether the VPN should be running.
 */
package com.weltadex.dashvpn;

import android.content.Context;
import android.util.Log;

import com.weltadex.dash.actclient.ActVpnService;

public class DashVPNService extends ActVpnService {

    private static String TAG = "DashVPNService";

    public DashVPNService() {
        super();
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    @Override
    public Class<?> getVpnServiceClass() {
        return DashVPNService.class;
    }

    @Override
    public boolean shouldBeConnected() {
        // While DashVPNActivity is alive, the activity owns this state. Otherwise it is read from
        // and written to the vpnShouldBeConnected flag in fv_settings, which defaults to false.
        if (DashVPNActivity.getInstance() != null)
            return DashVPNActivity.getInstance().shouldBeConnected();
        else
            return this.getApplicationContext().getSharedPreferences("fv_settings", Context.MODE_PRIVATE).getBoolean("vpnShouldBeConnected", false);
    }

    @Override
    public void saveIntendedVpnState(boolean value) {
        if (DashVPNActivity.getInstance() != null) {
            DashVPNActivity.getInstance().saveIntendedVpnState(value);
        }
        else
            this.getApplicationContext().getSharedPreferences("fv_settings", Context.MODE_PRIVATE).edit().putBoolean("vpnShouldBeConnected", value).apply();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }
}
