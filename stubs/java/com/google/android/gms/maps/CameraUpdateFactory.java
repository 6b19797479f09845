// Stand-in for the Google Maps Android API client (Play services): CameraUpdateFactory.
// Play services is a host app on the device and its map client does nothing under Robolectric;
// these updates are applied by this stand-in's GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        // These work before any map exists, where the real factory throws until maps are
        // initialized.
        return new CameraUpdate(latLng, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(null, zoom);
    }
}
