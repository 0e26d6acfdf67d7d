/*
 * Stand-in for the image-support library's ImageBadgeView (not served): an image view that draws
 * its badge value as a count in a red circle at the top right corner while the value is above 0.
 */
package ru.nikartm.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ImageBadgeView extends AppCompatImageView {

    private static final int MAX_SHOWN = 99;

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int badgeValue;

    public ImageBadgeView(Context context) {
        this(context, null);
    }

    public ImageBadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageBadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circlePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public int getBadgeValue() {
        return badgeValue;
    }

    public void setBadgeValue(int badgeValue) {
        this.badgeValue = badgeValue;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (badgeValue <= 0)
            return;
        String text = badgeValue > MAX_SHOWN ? MAX_SHOWN + "+" : String.valueOf(badgeValue);
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        float cx = getWidth() - radius;
        float cy = radius;
        canvas.drawCircle(cx, cy, radius, circlePaint);
        textPaint.setTextSize(radius * (text.length() > 2 ? 0.8f : 1.1f));
        canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
