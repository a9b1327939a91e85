/*
 * Keeps marquee text scrolling: the view always reports itself focused and passes only focus
 * gains, never losses, on to TextView, for both view and window focus.
 */
package com.LanmeRo.Best;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that always reports itself as focused, so that marquee text keeps scrolling.
 */
public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {return true;}

    @Override
    protected void onFocusChanged(boolean focused, int direc,
                                  android.graphics.Rect prevFocus) {
        // Losses are dropped, so TextView never handles them and the focused state it saw last
        // stays in effect.
        if (focused)
            super.onFocusChanged(focused, direc, prevFocus);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        if (focused)
            super.onWindowFocusChanged(focused);
    }

}
