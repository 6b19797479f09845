// Stand-in for the Google Maps Android API client (Play services): Projection.
// Play services is a host app on the device and its map client does nothing under Robolectric.
// This projection is taken from the camera and view size at the time it is asked for. It is
// linear around the camera target: the world is 256 dp wide at zoom 0 and doubles per zoom
// level; a degree of latitude is stretched by 1/cos(latitude of the target), as in Mercator.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private static final double EARTH_CIRCUMFERENCE_METRES = 40075016.686;

    private final LatLng target;
    private final double centreX;
    private final double centreY;
    private final double pixelsPerDegreeLng;
    private final double pixelsPerDegreeLat;

    Projection(CameraPosition camera, int width, int height, float density) {
        target = camera.target;
        centreX = width / 2.0;
        centreY = height / 2.0;
        double worldWidth = 256.0 * density * Math.pow(2.0, camera.zoom);
        pixelsPerDegreeLng = worldWidth / 360.0;
        pixelsPerDegreeLat = pixelsPerDegreeLng / Math.cos(Math.toRadians(target.latitude));
    }

    public Point toScreenLocation(LatLng location) {
        // Bearing and tilt are not used, so on a rotated or tilted camera points land where a real
        // map would not put them.
        double x = centreX + (location.longitude - target.longitude) * pixelsPerDegreeLng;
        double y = centreY - (location.latitude - target.latitude) * pixelsPerDegreeLat;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double lng = target.longitude + (point.x - centreX) / pixelsPerDegreeLng;
        double lat = target.latitude - (point.y - centreY) / pixelsPerDegreeLat;
        return new LatLng(lat, lng);
    }

    // Length on screen of a distance on the ground near the target, used to draw circles.
    float metresToPixels(double metres) {
        double metresPerDegreeLat = EARTH_CIRCUMFERENCE_METRES / 360.0;
        return (float) (metres / metresPerDegreeLat * pixelsPerDegreeLat);
    }
}
