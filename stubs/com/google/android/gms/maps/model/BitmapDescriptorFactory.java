// Stand-in of the Google Maps API class com.google.android.gms.maps.model.BitmapDescriptorFactory (fromBitmap, defaultMarker and the hues the app names).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static final float HUE_ORANGE = 30.0F;
    public static final float HUE_VIOLET = 270.0F;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, Float.NaN);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(null, hue);
    }
}
