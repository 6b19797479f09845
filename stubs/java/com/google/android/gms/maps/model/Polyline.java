// Stand-in for Google Maps' Polyline: what the app added; width and pattern changes redraw the map.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private final View owner;
    private float width = 10;
    private List<PatternItem> pattern;

    public Polyline(PolylineOptions options, View owner) {
        points = new ArrayList<>(options.points);
        color = options.color;
        this.owner = owner;
    }

    /**
     * Returns the live list, unlike Google Maps, whose getPoints returns a copy; edits here change
     * this polyline without invalidate().
     */
    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
        owner.invalidate();
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
        owner.invalidate();
    }
}
