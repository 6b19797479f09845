// Stand-in for the Google Maps Android API client (Play services): OnMapReadyCallback.
// Play services is a host app on the device and its map client never calls onMapReady under
// Robolectric, so this stand-in's SupportMapFragment delivers its own GoogleMap through this.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
