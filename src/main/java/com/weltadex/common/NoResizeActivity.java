/*
 * Base activity that pins screen density to the device's stable value, so the user's display-size
 * setting does not rescale layouts. It also gives subclasses a TinyDB store, created in onCreate.
 */
package com.weltadex.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.weltadex.common.util.TinyDB;

public class NoResizeActivity extends AppCompatActivity {

    protected TinyDB tinyDB;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tinyDB = new TinyDB(getApplicationContext());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DisplayMetrics displayMetrics = newBase.getResources().getDisplayMetrics();
            Configuration configuration = newBase.getResources().getConfiguration();
            // On Android 7.0 and later, when the current density differs from the stable one, both
            // the display metrics and the configuration are set to the stable value. A new context
            // is then built from that configuration before it is attached.
            if (displayMetrics.densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
                displayMetrics.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
                configuration.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
                newBase = newBase.createConfigurationContext(configuration);
            }
        }
        super.attachBaseContext(newBase);
    }
}
