// Stand-in for Play services' FusedLocationProviderApi: hands on to Android's LocationManager (GPS and network).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        // Unlike the real API, a client that is not yet connected is not refused: updates start
        // anyway but reach the listener only while it is connected.
        removeLocationUpdates(client, listener);
        LocationManager lm = manager(client);
        android.location.LocationListener relay = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Fixes stop once the listener is removed or the client disconnects.
                if (relays.get(listener) == this && client.isConnected()) {
                    listener.onLocationChanged(location);
                }
            }
        };
        relays.put(listener, relay);
        List<String> all = lm.getAllProviders();
        Location last = null;
        for (String provider : PROVIDERS) {
            if (!all.contains(provider)) {
                continue;
            }
            lm.requestLocationUpdates(provider, request.getInterval(), 0, relay, Looper.getMainLooper());
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (last == null || l.getTime() > last.getTime())) {
                last = l;
            }
        }
        if (last != null) {
            final Location fix = last;
            new Handler(Looper.getMainLooper()).post(() -> relay.onLocationChanged(fix));
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = relays.remove(listener);
        if (relay != null) {
            manager(client).removeUpdates(relay);
        }
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
