// Stand-in of the Google Maps API class com.google.android.gms.maps.model.VisibleRegion (only latLngBounds, the field the app reads).
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
