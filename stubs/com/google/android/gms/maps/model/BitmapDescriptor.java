// Stand-in of the Google Maps API class com.google.android.gms.maps.model.BitmapDescriptor: keeps the image or default-marker hue it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap oBitmap;
    private final float fTono;

    BitmapDescriptor(Bitmap oBitmap, float fTono) {
        this.oBitmap = oBitmap;
        this.fTono = fTono;
    }

    /** Stand-in's own: the bitmap of fromBitmap, or null for a default marker. */
    public Bitmap ObtenerBitmap() {
        return oBitmap;
    }

    /** Stand-in's own: the hue of defaultMarker, or NaN for a bitmap. */
    public float ObtenerTono() {
        return fTono;
    }
}
