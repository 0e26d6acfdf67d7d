/*
 * Feeds a view's touches to a GestureDetector, whose listener calls onClick on a single tap and
 * onSwipeLeft on a leftward horizontal fling that passes both thresholds; subclasses override
 * those two empty methods.
 */
package com.weltadex.common.ads;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches on a view into a left swipe (a fast enough horizontal fling to the left) or a tap.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * Pixels of horizontal travel; velocity is compared in pixels per second.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onClick();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Without a recorded start event no distance can be measured.
                if (e1 == null) {
                    return false;
                }
                float distanceX = e2.getX() - e1.getX();
                float distanceY = e2.getY() - e1.getY();
                // Example: x from 500 to 350 gives distanceX -150, which passes if the vertical
                // travel is under 150 and the speed is over 100. Rightward flings return false.
                if (Math.abs(distanceX) > Math.abs(distanceY)
                        && -distanceX > SWIPE_DISTANCE_THRESHOLD
                        && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    onSwipeLeft();
                    return true;
                }
                return false;
            }
        });
    }

    public void onSwipeLeft() {
    }

    public void onClick() {
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }
}
