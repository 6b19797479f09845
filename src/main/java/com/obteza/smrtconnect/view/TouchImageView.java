/*
 * Keeps one Matrix that maps the drawable into the view and shows it through ScaleType.MATRIX.
 * Every image change or size change resets the matrix through fitImage. Pinch and double-tap go to
 * zoomBy, and drags translate the matrix in onTouchEvent. All three finish with keepInBounds
 * before the matrix is applied. zoom holds the scale relative to the fitted image, kept within
 * minZoom..maxZoom.
 */
package com.obteza.smrtconnect.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView with pinch and double-tap zoom and drag to pan. A new image is fitted to the view
 * (filling it when the layout's scaleType is centerCrop) and that fit is zoom 1. The image is kept
 * centred when smaller than the view and never panned past its edges.
 */
public class TouchImageView extends ImageView {

    public interface OnTouchImageViewListener {
        void onMove();
    }

    private Matrix matrix;
    private boolean fill;
    /**
     * The setters do not re-clamp the current zoom; the next zoomBy does.
     */
    private float zoom = 1f, minZoom = 1f, maxZoom = 3f;
    private float lastX, lastY;
    /**
     * -1 means no pointer yet. A move pans only when its first pointer is the one from the
     * previous event, so the first event after a pointer change only re-anchors lastX and lastY.
     */
    private int lastPointerId = -1;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnTouchImageViewListener touchImageViewListener;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must be read before setScaleType(MATRIX) overwrites the scale type taken from the layout
        // attributes.
        fill = getScaleType() == ScaleType.CENTER_CROP;
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Toggles between the limits. For example, at zoom 1.5 with maxZoom 3 the factor
                // is 2 about the tapped point, and at maxZoom it returns to minZoom.
                float target = zoom < maxZoom ? maxZoom : minZoom;
                zoomBy(target / zoom, e.getX(), e.getY());
                return true;
            }
        });
        fitImage();
    }

    public void setOnTouchImageViewListener(OnTouchImageViewListener listener) {
        touchImageViewListener = listener;
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    public void setMinZoom(float min) {
        minZoom = min;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /**
     * Back to zoom 1: the image scaled to fit (or fill) the view and centred.
     */
    private void fitImage() {
        // Called from ImageView's constructor (android:src) before the fields exist.
        if (matrix == null) {
            return;
        }
        zoom = 1f;
        matrix.reset();
        Drawable d = getDrawable();
        // With no drawable, an image of unknown size, or a view not yet laid out, the matrix stays
        // identity. onSizeChanged runs this again once the view has a size.
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0) {
            float sx = (float) getWidth() / d.getIntrinsicWidth();
            float sy = (float) getHeight() / d.getIntrinsicHeight();
            // Example: a 1000x500 view with a 500x500 image gives sx 2 and sy 1. Fit takes 1, so
            // the whole image is visible; fill takes 2, so the view is covered and the top and
            // bottom are cropped.
            float scale = fill ? Math.max(sx, sy) : Math.min(sx, sy);
            matrix.setScale(scale, scale);
            keepInBounds();
        }
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The clamp applies to the resulting zoom, so the matrix scales by newZoom/zoom. At a
        // limit that ratio is 1 and the scale does not change.
        float newZoom = Math.max(minZoom, Math.min(maxZoom, zoom * factor));
        // Scaling about the focus keeps the point under the fingers, or under the tap, where it is
        // on screen.
        matrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        keepInBounds();
        setImageMatrix(matrix);
    }

    private void keepInBounds() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the drawable's bounds to where the matrix places them on screen, then corrects each
        // axis on its own.
        matrix.mapRect(r);
        matrix.postTranslate(offset(r.left, r.right, getWidth()), offset(r.top, r.bottom, getHeight()));
    }

    private static float offset(float start, float end, float size) {
        // Smaller than the view: centre it, so span 200..600 in size 1000 gives (1000-400)/2-200 =
        // 100. Larger: close a gap at one edge, so start 50 gives -50 and end 900 in size 1000
        // gives 100. Otherwise the shift is 0.
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        } else if (start > 0) {
            return -start;
        } else if (end < size) {
            return size - end;
        }
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Asks the parent chain not to intercept this gesture, so a scrolling parent does not
            // take over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Only a one-finger move by the same pointer as the previous event pans. During a
            // pinch, the scale detector moves the image instead.
            if (event.getPointerCount() == 1 && event.getPointerId(0) == lastPointerId && !scaleDetector.isInProgress()) {
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                keepInBounds();
                setImageMatrix(matrix);
            }
            // The listener is told of every move, even one that panned nothing.
            if (touchImageViewListener != null) {
                touchImageViewListener.onMove();
            }
        }
        // Recorded for every event, including UP and pointer changes, so the next move measures
        // its delta from here.
        lastX = event.getX(0);
        lastY = event.getY(0);
        lastPointerId = event.getPointerId(0);
        // Always consumes the event, so this view keeps receiving the rest of the gesture.
        return true;
    }
}
