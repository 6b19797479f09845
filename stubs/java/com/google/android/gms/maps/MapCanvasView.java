// Stand-in for the Google Maps Android API client (Play services): the map's view.
// Play services is a host app on the device and its map client draws nothing under Robolectric.
// This view draws what the GoogleMap holds: circles and polylines, then markers as solid dots,
// projected around the camera. Like the real map view, it holds a RelativeLayout of controls
// in which the compass has id 1 and the my-location button (an ImageView) has id 2; the code
// looks those ids up to move the button.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

final class MapCanvasView extends FrameLayout {
    static final int COMPASS_ID = 1;
    static final int MY_LOCATION_BUTTON_ID = 2;

    private static final int BACKGROUND_COLOR = 0xFFECE8DF;
    private static final int MARKER_COLOR = 0xFFD93025;

    private final GoogleMap map;
    private final ImageView compass;
    private final ImageView myLocationButton;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        int buttonSize = Math.round(40 * density);
        int margin = Math.round(12 * density);

        RelativeLayout controls = new RelativeLayout(context);
        addView(controls, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        compass = new ImageView(context);
        compass.setId(COMPASS_ID);
        compass.setImageResource(android.R.drawable.ic_menu_compass);
        RelativeLayout.LayoutParams compassParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        compassParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        compassParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        compassParams.setMargins(margin, margin, margin, margin);
        controls.addView(compass, compassParams);

        myLocationButton = new ImageView(context);
        myLocationButton.setId(MY_LOCATION_BUTTON_ID);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        myLocationButton.setClickable(true);
        myLocationButton.setOnClickListener(v -> map.onMyLocationButtonClicked());
        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonParams.setMargins(margin, margin, margin, margin);
        controls.addView(myLocationButton, buttonParams);
    }

    void showControls(boolean showMyLocationButton, boolean showCompass) {
        myLocationButton.setVisibility(showMyLocationButton ? View.VISIBLE : View.GONE);
        compass.setVisibility(showCompass ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only a plain background is drawn, with no map tiles or labels.
        canvas.drawColor(BACKGROUND_COLOR);
        Projection projection = map.getProjection();
        float density = getResources().getDisplayMetrics().density;

        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(null);
        paint.setStrokeCap(Paint.Cap.BUTT);
        for (Circle circle : map.getCircles()) {
            Point centre = projection.toScreenLocation(circle.getCenter());
            paint.setColor(circle.getStrokeColor());
            paint.setStrokeWidth(circle.getStrokeWidth());
            // Only the outline is drawn, while a real map also fills the circle with its fill
            // colour.
            canvas.drawCircle(centre.x, centre.y, projection.metresToPixels(circle.getRadius()), paint);
        }

        paint.setStrokeJoin(Paint.Join.ROUND);
        for (Polyline polyline : map.getPolylines()) {
            List<LatLng> points = polyline.getPoints();
            if (points.size() < 2) {
                continue;
            }
            path.reset();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            applyPattern(polyline.getPattern());
            canvas.drawPath(path, paint);
        }

        paint.setPathEffect(null);
        float markerRadius = 7 * density;
        for (Marker marker : map.getMarkers()) {
            if (!marker.isVisible()) {
                continue;
            }
            Point p = projection.toScreenLocation(marker.getPosition());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(MARKER_COLOR);
            // Every marker is drawn as the same red dot from its position alone, with no icon or
            // anchor as a real map would use.
            canvas.drawCircle(p.x, p.y, markerRadius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, markerRadius, paint);
        }
    }

    // A pattern alternates drawn and empty stretches: a Dot is a drawn stretch of length zero,
    // which the round cap turns into a dot as wide as the line; a Gap is an empty stretch.
    private void applyPattern(List<PatternItem> pattern) {
        paint.setPathEffect(null);
        paint.setStrokeCap(Paint.Cap.BUTT);
        if (pattern == null || pattern.isEmpty()) {
            return;
        }
        List<Float> intervals = new ArrayList<>();
        float total = 0;
        for (PatternItem item : pattern) {
            // Any other item, such as a Dash, adds nothing here, while the real map draws a Dash
            // as a drawn stretch of its length.
            if (item instanceof Dot) {
                if (intervals.size() % 2 == 1) {
                    intervals.add(0f);
                }
                intervals.add(0f);
            } else if (item instanceof Gap) {
                if (intervals.size() % 2 == 0) {
                    intervals.add(0f);
                }
                intervals.add(((Gap) item).length);
                total += ((Gap) item).length;
            }
        }
        if (intervals.size() % 2 == 1) {
            intervals.add(0f);
        }
        if (total <= 0) {
            return;
        }
        float[] values = new float[intervals.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = intervals.get(i);
        }
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new DashPathEffect(values, 0));
    }
}
