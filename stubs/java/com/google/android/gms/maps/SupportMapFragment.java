// Stand-in for the Google Maps Android API client (Play services): SupportMapFragment.
// Play services is a host app on the device; under Robolectric its map fragment never calls
// onMapReady. This androidx Fragment shows this stand-in's map view and hands its GoogleMap to
// each OnMapReadyCallback on the main looper once the fragment's view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        return map.getMapView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    @Override
    public void onDestroyView() {
        map = null;
        super.onDestroyView();
    }

    /** Must be called on the main thread, as on a device. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // The thread is not checked here, where the real fragment throws IllegalStateException
        // when called off the main thread.
        if (map == null) {
            waiting.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            GoogleMap current = map;
            if (current != null) {
                callback.onMapReady(current);
            } else {
                waiting.add(callback);
            }
        });
    }
}
