/*
 * Stand-in for the image slider library's Slider view (not served). It shows its slides one at a
 * time in an ImageView, loading each image URL with Picasso; a failed or pending load shows a
 * plain colour. A swipe moves to the next or previous slide, a tap reports the slide to the item
 * click listener.
 */
package ir.apend.slider.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import ir.apend.slider.model.Slide;

public class Slider extends FrameLayout {

    private final List<Slide> slides = new ArrayList<>();
    private final ImageView imageView;
    private final GestureDetector gestures;
    private AdapterView.OnItemClickListener itemClickListener;
    private int current;
    private float cornerRadius;

    public Slider(Context context) {
        this(context, null);
    }

    public Slider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Slider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        imageView.setClipToOutline(true);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (itemClickListener != null && !slides.isEmpty())
                    itemClickListener.onItemClick(null, imageView, current, slides.get(current).getId());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (slides.isEmpty() || Math.abs(velocityX) < Math.abs(velocityY))
                    return false;
                showSlide(current + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void addSlides(List<Slide> newSlides) {
        slides.addAll(newSlides);
        showSlide(current);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void showSlide(int index) {
        if (slides.isEmpty())
            return;
        current = (index + slides.size()) % slides.size();
        Slide slide = slides.get(current);
        cornerRadius = slide.getImageCorner();
        imageView.invalidateOutline();
        ColorDrawable blank = new ColorDrawable(Color.LTGRAY);
        Picasso.get().load(slide.getImageUrl()).placeholder(blank).error(blank).into(imageView);
    }
}
