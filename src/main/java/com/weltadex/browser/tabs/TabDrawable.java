/*
 * Draws a tab-count label as white, anti-aliased, centre-aligned text of a fixed size, and draws
 * nothing when the count is "0". setCount stores the text and invalidates the drawable so draw
 * runs again with the new value.
 */
package com.weltadex.browser.tabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class TabDrawable extends Drawable {
    private Rect mTxtRect = new Rect();
    private boolean mWillDraw;
    private String mCount = "";
    private Paint mTextPaint = new Paint();

    public TabDrawable(Context context) {
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTypeface(Typeface.DEFAULT);
        mTextPaint.setTextSize(35f);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }


    @Override
    public void draw(Canvas canvas) {
        if (!mWillDraw) {
            return;
        }
        Rect bounds = getBounds();
        // Half the bounds' width serves as the horizontal centre, since the paint aligns text on
        // its centre.
        float x = (bounds.right - bounds.left) / 2.0f;
        mTextPaint.getTextBounds(mCount, 0, mCount.length(), mTxtRect);
        // The baseline sits half the text height below the half-width value; with 60-wide bounds
        // and text 25 tall, 25/2 is 12 by integer division, so y is 42.
        float y = ((mTxtRect.bottom-mTxtRect.top) / 2) + x;
        canvas.drawText(mCount, x, y, mTextPaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setCount(String count) {
        mCount = count;
        // Only "0", in any case, hides the label; every other string is drawn.
        mWillDraw = !count.equalsIgnoreCase("0");
        invalidateSelf();
    }
}
