// Stand-in for the Google Maps Android API client (Play services): UiSettings.
// Play services is a host app on the device and its map client does nothing under Robolectric;
// these settings show or hide the stand-in map's own my-location button and compass.
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap map;
    private boolean myLocationButtonEnabled = true;
    private boolean compassEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.updateControls();
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
        map.updateControls();
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }
}
