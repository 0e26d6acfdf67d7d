/*
 * Shows the screen used when no ad is available, with its title text, color and size taken from
 * UiComponents JSON passed in the intent. The ActivityResultListener from ActivityDependencyHolder
 * is told of the dismissal either when back is pressed or when the activity is destroyed; a
 * destruction for a configuration change leaves it to the recreated instance. The backPressed flag
 * keeps a back press followed by destruction from reporting it twice.
 */
package com.draratix.android.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.draratix.android.R;
import com.draratix.android.sdk.api.data.NoAd;
import com.draratix.android.sdk.api.data.UiComponents;
import com.draratix.android.sdk.presentation.ActivityResultListener;
import com.draratix.android.sdk.utility.DraraTixLog;
import com.draratix.android.sdk.utility.DraraTixViewUtilities;

import org.json.JSONException;

public class DraraTixNoOffersActivity extends Activity {

    public static final String UI_COMPONENTS_KEY = "draratix_ui_components_key";

    private boolean backPressed;
    @Nullable
    private UiComponents uiComponents;
    @Nullable
    private ActivityResultListener resultListener;
    @Nullable
    private TextView titleView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a listener nothing can be reported, so the activity closes. Because
        // resultListener stays null, onDestroy then reports nothing.
        if (ActivityDependencyHolder.INSTANCE.getActivityResultListener() == null) {
            DraraTixLog.w("Cancelling ad. Cannot recreate DraraTixNoOffersActivity.");
            finish();
            return;
        }
        resultListener = ActivityDependencyHolder.INSTANCE.getActivityResultListener();

        if (savedInstanceState != null) {
            // The activity is being recreated; dismiss the ad instead of restoring it. The listener
            // is then dropped, so this instance's onDestroy does not report it again.
            DraraTixLog.d("Cancelling offer because activity was destroyed.");
            resultListener.onAdDismissed(false);
            resultListener = null;
            finish();
            return;
        }

        final String uiComponentsJson = getIntent().getStringExtra(UI_COMPONENTS_KEY);
        try {
            // If parsing fails, uiComponents stays null and the layout's own title is left
            // unchanged.
            uiComponents = UiComponents.fromJson(uiComponentsJson);
        } catch (JSONException e) {
            DraraTixLog.e("Error parsing UiComponents. " + e.getMessage());
        }

        setContentView(R.layout.draratix_no_ad);

        titleView = findViewById(R.id.draratix_no_ad_title);

        if (uiComponents != null
                && uiComponents.noAd != null) {
            final NoAd noAd = uiComponents.noAd;

            titleView.setText(noAd.title);
            titleView.setTextColor(DraraTixViewUtilities.getColor(1f, noAd.titleColor));
            titleView.setTextSize(noAd.titleSize);
        }
    }

    @Override
    public void onBackPressed() {
        // This is set before super.onBackPressed finishes the activity, so the later onDestroy
        // skips its own dismissal call.
        backPressed = true;
        resultListener.onAdDismissed(false);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // This covers every destruction that did not start with a back press, except a
        // configuration change, whose recreated instance reports it.
        if (resultListener != null && !backPressed && !isChangingConfigurations()) {
            resultListener.onAdDismissed(false);
        }
        super.onDestroy();
    }
}
