/*
 * Stand-in for the Google Mobile Ads SDK (see AdRequest): a banner ad in a layout. It takes the
 * banner's size (320 x 50 dp, the only size the app's layouts ask for) and, once its ad has
 * loaded on the main thread, shows a blank banner.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener listener = new AdListener() {
    };

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(320 * density));
        setMinimumHeight(Math.round(50 * density));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setBackgroundColor(Color.LTGRAY);
                listener.onAdLoaded();
            }
        });
    }
}
