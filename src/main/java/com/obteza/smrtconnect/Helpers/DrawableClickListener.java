package com.obteza.smrtconnect.Helpers;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Touch listener that fires only when the touch lands on one compound drawable of a TextView.
 */
public abstract class DrawableClickListener implements View.OnTouchListener {
    private final int fuzz;
    private Drawable drawable = null;

    public DrawableClickListener(TextView editText, int index) {
        this(editText, index, 10);  // assuming 10 pixels of "fuzz" is OK
    }

    /**
     * index follows getCompoundDrawables order: 0 left, 1 top, 2 right, 3 bottom. The drawable is
     * captured here once; if it is null, the listener never fires.
     */
    public DrawableClickListener(TextView editText, int index, int fuzz) {
        this.fuzz = fuzz;
        final Drawable[] drawables = editText.getCompoundDrawables();
        if (drawables != null && drawables.length == 4) {
            this.drawable = drawables[index];
        }
    }

    /**
     * Check whether the click is coming from the correct drawable
     *
     * @return true if the click should be processed - otherwise false
     */
    public abstract boolean isClickOnDrawable(int x, int y, View v, Rect dest, int fuzz);

    /**
     * Mandatory functions. Those must me defined for all drawables with the
     * DrawableClickListener
     */
    public abstract boolean onDrawableClick();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN is checked. Returning false in other cases leaves normal touch handling
        // to the view.
        if(event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            final Rect bounds = drawable.getBounds();
            if (isClickOnDrawable(x, y, v, bounds, fuzz)) {
                return onDrawableClick();
            }
        }
        return false;
    }

    /**
     * Helper class for the drawable on the right side
     */
    public static abstract class RightDrawableClickListener extends DrawableClickListener {
        public RightDrawableClickListener(TextView view) {
            super(view, 2);
        }

        @Override
        public boolean isClickOnDrawable(int x, int y, View v, Rect dest, int fuzz) {
            // The hit box extends fuzz pixels beyond the drawable and vertical padding. For
            // example, width 300, right padding 20, drawable 40 and fuzz 10 accept x from 230 to
            // 290.
            return (x >= (v.getWidth() - v.getPaddingRight() - dest.width() - fuzz) && x <= (v.getWidth() - v.getPaddingRight() + fuzz) && y >= (v.getPaddingTop() - fuzz) && y <= ((v.getHeight()) - v.getPaddingBottom() + fuzz));
        }
    }
}
