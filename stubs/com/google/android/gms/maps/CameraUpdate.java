// Stand-in of the Google Maps API class com.google.android.gms.maps.CameraUpdate: an opaque camera move applied by GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    // Any of these may be absent: a null target or a NaN zoom keeps the current value.
    final LatLng oTarget;
    final float fZoom;
    final LatLngBounds oBounds;
    final int iPadding;

    CameraUpdate(LatLng oTarget, float fZoom, LatLngBounds oBounds, int iPadding) {
        this.oTarget = oTarget;
        this.fZoom = fZoom;
        this.oBounds = oBounds;
        this.iPadding = iPadding;
    }
}
