// Stand-in for Play services' FusedLocationProviderClient (the app only keeps one).
package com.google.android.gms.location;

import android.content.Context;

public class FusedLocationProviderClient {
    /**
     * The context is ignored and this client offers no calls.
     */
    public FusedLocationProviderClient(Context context) {
    }
}
