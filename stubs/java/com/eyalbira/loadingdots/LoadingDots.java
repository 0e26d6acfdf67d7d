/*
 * Stand-in for the loading-dots view library (not served): a row of three dots that fade in turn
 * while the view is on screen.
 */
package com.eyalbira.loadingdots;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

/**
 * Draws three grey 8 dp dots that fade in turn, 400 ms per fade. It never reads the library's own
 * LoadingDots_ attributes from attrs, so layout settings for dot count, colour or size change
 * nothing here, though the library applies them.
 */
public class LoadingDots extends LinearLayout {

    private static final int DOTS = 3;
    private static final int DOT_DP = 8;
    private static final long FADE_MS = 400;

    public LoadingDots(Context context) {
        this(context, null);
    }

    public LoadingDots(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingDots(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        int size = Math.round(DOT_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < DOTS; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.GRAY);
            View view = new View(context);
            view.setBackground(dot);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(size / 2, 0, size / 2, 0);
            addView(view, lp);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (int i = 0; i < getChildCount(); i++) {
            Animation fade = new AlphaAnimation(1f, 0.2f);
            fade.setDuration(FADE_MS);
            fade.setStartOffset(i * FADE_MS / DOTS);
            fade.setRepeatMode(Animation.REVERSE);
            fade.setRepeatCount(Animation.INFINITE);
            getChildAt(i).startAnimation(fade);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).clearAnimation();
        super.onDetachedFromWindow();
    }
}
