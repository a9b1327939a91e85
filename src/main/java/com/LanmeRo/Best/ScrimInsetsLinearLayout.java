/*
 * Draws a scrim over the system window insets around a linear layout: the drawable comes from
 * styled attributes, fitSystemWindows records the insets and enables drawing, and draw adds four
 * edge bands over the children. The drawable is linked to this view as its callback only between
 * attach and detach.
 */
package com.LanmeRo.Best;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link android.view.View#fitSystemWindows(Rect)}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrim;
    private Rect insets;
    /**
     * A single Rect is reused for all four bands to avoid allocating during draw.
     */
    private Rect tempBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        // Uses the ScrimInsetsFrameLayout styleable, so the same XML attribute sets the scrim on
        // both layouts.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyleAttr, 0);
        if (a == null) {
            return;
        }
        scrim =  a.getDrawable(0);
        a.recycle();
        // No drawing happens until fitSystemWindows enables it, which it does only when a scrim
        // was found.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset pins the bands to the visible edges; the saved count
            // restores the canvas afterwards.
            canvas.translate(getScrollX(), getScrollY());

            // Top.
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Bottom.
            tempBounds.set(0, height - insets.bottom, width, height);
            // Example: height 1920 with insets.bottom 126 puts the bottom band from y 1794 to
            // 1920, across the full width.
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Left.
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Right.
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets = new Rect(insets);      // make a defensive copy
        // Drawing is enabled only when there is a scrim. Returning true without calling super
        // consumes the insets instead of turning them into padding.
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

                if (scrim != null) {
                    // The callback lets the drawable request redraws from this view; detach clears
                    // it so the drawable holds no reference to the view.
                    scrim.setCallback(this);
                }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

                if (scrim != null) {
                    scrim.setCallback(null);
                }

    }

    public interface OnInsetsCallback{};    // empty marker interface

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        this.insetsCallback = callback;
    }
}
