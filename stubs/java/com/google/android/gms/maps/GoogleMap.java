// Stand-in for the Google Maps Android API client (Play services): GoogleMap.
// Play services is a host app on the device; under Robolectric its map client never calls
// onMapReady and draws nothing. This map records what the code adds (markers, circles,
// polylines), keeps the camera, draws them in its view (MapCanvasView), and calls the code's
// listeners when a marker is clicked (clickMarker) or its my-location button is pressed.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    // Zoom range of a normal map: the whole world at 2, buildings at 21.
    private static final float LOWEST_ZOOM = 2f;
    private static final float HIGHEST_ZOOM = 21f;

    private final MapCanvasView view;
    private final UiSettings uiSettings;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), LOWEST_ZOOM, 0, 0);
    private float minZoom = LOWEST_ZOOM;
    private float maxZoom = HIGHEST_ZOOM;
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    GoogleMap(Context context) {
        view = new MapCanvasView(context, this);
        uiSettings = new UiSettings(this);
        updateControls();
    }

    MapCanvasView getMapView() {
        return view;
    }

    public Marker addMarker(MarkerOptions options) {
        // No main-thread check is made here or in the other calls, where the real map throws
        // IllegalStateException off the main thread.
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, view);
        polylines.add(polyline);
        view.invalidate();
        return polyline;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
        view.invalidate();
    }

    /** What the code has added and not cleared, in the order added. */
    public List<Marker> getMarkers() {
        // getMarkers, getCircles, getPolylines and clickMarker have no match in the real
        // GoogleMap, whose app code must keep its own references.
        return Collections.unmodifiableList(markers);
    }

    public List<Circle> getCircles() {
        return Collections.unmodifiableList(circles);
    }

    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.applyTo(camera));
    }

    /** There is no animation here: the camera reaches the new position at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void setMinZoomPreference(float zoom) {
        minZoom = Math.max(LOWEST_ZOOM, Math.min(HIGHEST_ZOOM, zoom));
        if (maxZoom < minZoom) {
            maxZoom = minZoom;
        }
        setCamera(camera);
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoom = Math.max(LOWEST_ZOOM, Math.min(HIGHEST_ZOOM, zoom));
        if (minZoom > maxZoom) {
            minZoom = maxZoom;
        }
        setCamera(camera);
    }

    public float getMinZoomLevel() {
        return minZoom;
    }

    public float getMaxZoomLevel() {
        return maxZoom;
    }

    private void setCamera(CameraPosition position) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, position.zoom));
        camera = new CameraPosition(position.target, zoom, position.tilt, position.bearing);
        updateControls();
        view.invalidate();
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(),
                view.getResources().getDisplayMetrics().density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** As on a device, the my-location layer needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !hasLocationPermission()) {
            throw new SecurityException("my-location layer needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        updateControls();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    private boolean hasLocationPermission() {
        Context context = view.getContext();
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    /**
     * What a user's tap on a marker does: the marker click listener is called; unless it returns
     * true, the camera centres on the marker.
     */
    public void clickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException("marker is not on this map: " + marker.getTitle());
        }
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        // The real map also opens the marker's info window by default; this one only moves the
        // camera.
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    /**
     * Pressing the my-location button (view id 2): the listener is called; unless it returns true,
     * the camera centres on the newest last-known location of Android's LocationManager.
     */
    void onMyLocationButtonClicked() {
        if (onMyLocationButtonClickListener != null
                && onMyLocationButtonClickListener.onMyLocationButtonClick()) {
            return;
        }
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || !hasLocationPermission()) {
            return;
        }
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest != null) {
            animateCamera(CameraUpdateFactory.newLatLng(new LatLng(newest.getLatitude(), newest.getLongitude())));
        }
    }

    void updateControls() {
        // The button shows only with the my-location layer on; the compass only while the map is
        // rotated or tilted.
        boolean showButton = myLocationEnabled && uiSettings.isMyLocationButtonEnabled();
        boolean showCompass = uiSettings.isCompassEnabled() && (camera.bearing != 0 || camera.tilt != 0);
        view.showControls(showButton, showCompass);
    }
}
