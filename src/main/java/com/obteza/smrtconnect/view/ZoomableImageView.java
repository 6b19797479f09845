/*
 * Only the layout constructor exists, so this view can be inflated from XML but not built from a
 * Context alone; all behaviour is TouchImageView's.
 */
package com.obteza.smrtconnect.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Full-screen station map: the image fits the view, pinch or double-tap zooms, drag pans.
 */
public class ZoomableImageView extends TouchImageView {

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
