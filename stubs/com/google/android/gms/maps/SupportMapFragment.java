// Stand-in of the Google Maps API class com.google.android.gms.maps.SupportMapFragment: a plain support Fragment holding one GoogleMap.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap oMapa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Gives an empty FrameLayout, while the real fragment's view draws the map.
        return new FrameLayout(inflater.getContext());
    }

    /** Like the real one, the callback comes later on the main thread, never during this call. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(ObtenerMapa());
            }
        });
    }

    /** Stand-in's own: the fragment's map, for tests (the same object handed to onMapReady). */
    public GoogleMap ObtenerMapa() {
        if (oMapa == null) {
            oMapa = new GoogleMap(this);
        }
        return oMapa;
    }
}
