package com.weltadex.dashvpn;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Rows of the region spinner: one row a region label, in the engine's order (the hosts stand at
 * the same positions; the activity maps a chosen label to its host).
 */
public class VPNCountryAdapter extends ArrayAdapter<String> {

    public VPNCountryAdapter(Context context, int layout, String[] labels, String[] hosts) {
        super(context, layout, R.id.country_name, labels);
    }
}
