// Stand-in of the Google Maps API class com.google.android.gms.maps.model.MarkerOptions (position only).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng oPosition;

    public MarkerOptions() {
    }

    public MarkerOptions position(LatLng latlng) {
        oPosition = latlng;
        return this;
    }

    public LatLng getPosition() {
        return oPosition;
    }
}
