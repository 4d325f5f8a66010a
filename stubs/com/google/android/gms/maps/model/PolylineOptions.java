// Stand-in of the Google Maps API class com.google.android.gms.maps.model.PolylineOptions.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> cPoints = new ArrayList<>();
    private float fWidth = 10;
    private int iColor = Color.BLACK;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng... points) {
        cPoints.addAll(Arrays.asList(points));
        return this;
    }

    public PolylineOptions width(float width) {
        fWidth = width;
        return this;
    }

    public PolylineOptions color(int color) {
        iColor = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return cPoints;
    }

    public float getWidth() {
        return fWidth;
    }

    public int getColor() {
        return iColor;
    }
}
