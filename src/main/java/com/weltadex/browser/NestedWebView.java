/*
 * Forwards a WebView's vertical touch scrolling through the nested-scrolling protocol and keeps
 * track of the scroll direction for the registered callbacks. On a down event, onTouchEvent starts
 * a vertical nested scroll. On each move it offers the finger's delta to the parent first, lets
 * the WebView scroll what is left, and passes back what the WebView did not use; any other action
 * ends the gesture. onScrollChanged passes each new offset to the callbacks along with the
 * firstScroll and dragging flags that onTouchEvent sets, and it derives the UP or DOWN state that
 * is reported on lift. Every NestedScrollingChild method delegates to one helper.
 */
package com.weltadex.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

/**
 * The tab's WebView. It scrolls inside the browser sheet and the pull-to-refresh layout as a nested
 * scrolling child, and reports its scrolling to the tab (ObservableScrollViewCallbacks), which
 * hides or shows the address bar.
 */
public class NestedWebView extends WebView implements NestedScrollingChild {

    /**
     * Holds the nested-scroll state: the current parent and whether nesting is enabled.
     */
    private final NestedScrollingChildHelper childHelper;
    /**
     * Filled by the helper with how far the parent moved this view in the window; index 1 is
     * vertical. The same array is reused on every move.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * After a pre-scroll, index 1 holds the part of deltaY the parent used.
     */
    private final int[] scrollConsumed = new int[2];
    private ObservableScrollViewCallbacks callbacks;
    /**
     * Y of the previous move, corrected by the parent's window offset so that moving the view does
     * not count as finger travel.
     */
    private int lastY;
    private int prevScrollY;
    /**
     * True from a down event until the first scroll change after it.
     */
    private boolean firstScroll;
    private boolean dragging;
    /**
     * Keeps the last direction seen; an unchanged offset leaves it as it was.
     */
    private ScrollState scrollState = ScrollState.STOP;

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.webViewStyle);
    }

    public NestedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        childHelper = new NestedScrollingChildHelper(this);
        // Must come after the helper is assigned, because the override delegates to it.
        setNestedScrollingEnabled(true);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        callbacks = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks != null) {
            callbacks.onScrollChanged(t, firstScroll, dragging);
            firstScroll = false;
            // Example: an offset going from 100 to 140 sets UP, and one going from 140 to 100 sets
            // DOWN. Without callbacks, prevScrollY is not updated at all.
            if (prevScrollY < t) {
                scrollState = ScrollState.UP;
            } else if (t < prevScrollY) {
                scrollState = ScrollState.DOWN;
            }
            prevScrollY = t;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The copy is shifted and handed to the WebView, while Y is read from the untouched
        // original; the copy is recycled before returning.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = ev.getActionMasked();
        int eventY = (int) ev.getY();
        boolean result;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = eventY;
                firstScroll = dragging = true;
                if (callbacks != null) {
                    callbacks.onDownMotionEvent();
                }
                // Started before the WebView sees the down event, so a parent is known when the
                // first move arrives.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. Example: lastY 500 and eventY 470 give 30.
                int deltaY = lastY - eventY;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    // Example: the parent takes 10 of 30, leaving 20 for the WebView.
                    deltaY -= scrollConsumed[1];
                    event.offsetLocation(0, -scrollOffset[1]);
                }
                lastY = eventY - scrollOffset[1];
                int oldY = getScrollY();
                result = super.onTouchEvent(event);
                // What the WebView really scrolled. Example: with deltaY 20 and scrolled 12, the
                // parent is offered the remaining 8, as at the top of a page.
                int scrolled = getScrollY() - oldY;
                dispatchNestedScroll(0, scrolled, 0, deltaY - scrolled, scrollOffset);
                lastY -= scrollOffset[1];
                break;
            default:
                // Reached by every action other than down and move, including up, cancel and
                // extra-pointer events.
                dragging = false;
                if (callbacks != null) {
                    callbacks.onUpOrCancelMotionEvent(scrollState);
                }
                stopNestedScroll();
                result = super.onTouchEvent(event);
                break;
        }
        event.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
