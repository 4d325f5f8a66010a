// Stand-in of the Google Maps API class com.google.android.gms.maps.UiSettings (only the setter the app calls).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean bZoomControlsEnabled = false;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        bZoomControlsEnabled = enabled;
    }

    /** Stand-in's own reader for tests. */
    public boolean isZoomControlsEnabled() {
        return bZoomControlsEnabled;
    }
}
