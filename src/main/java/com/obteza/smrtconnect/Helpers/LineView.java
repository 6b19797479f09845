/*
 * Custom view that draws a dashed grey vertical line down its left edge, with the stroke width
 * scaled to screen density. Setting a background resource turns the dashes off.
 */
package com.obteza.smrtconnect.Helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

/**
 * The LineView class provides a view that draws a vertical dash line, can be used in
 * place where a dash line is required. Setting a background resource turns the dash line off.
 */
public class LineView extends View {

    private Paint paint;
    private Path path;
    private float density;
    private boolean isDashed = true;
    private PathEffect effects;

    public LineView(Context context, AttributeSet attrs) {
        // Only the constructors that take XML attributes exist, so the view is meant to be
        // inflated from a layout.
        this(context, attrs, 0);
    }

    public LineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);

        // A 6 dp stroke, for example 12 px at density 2.
        paint.setStrokeWidth(6.0f * density);
        paint.setColor(0xffb3b3b3);

        path = new Path();
        // Dash lengths are raw pixels, not scaled: 12 px drawn, then 12 px skipped.
        effects = new DashPathEffect(new float[] { 12, 12, 12, 12 }, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isDashed) {
            paint.setPathEffect(effects);
            int height = getMeasuredHeight();
            int width = getMeasuredWidth();

            // The line runs along x = 0, and the stroke is centred on it, so half its width lies
            // left of the view's edge.
            path.moveTo(0, 0);
            path.lineTo(0, height);

            canvas.drawPath(path, paint);
        }
    }

    @Override
    public void setBackgroundResource(int backgroundResourceId) {
        super.setBackgroundResource(backgroundResourceId);
        // Once a background is set the line stays off; nothing turns isDashed back on.
        isDashed = false;
    }
}
