// Stand-in of the Google Maps API class com.google.android.gms.maps.model.CircleOptions.
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class CircleOptions {
    private LatLng oCenter;
    private double dRadius = 0;
    private int iFillColor = Color.TRANSPARENT;
    private int iStrokeColor = Color.BLACK;
    private float fStrokeWidth = 10;

    public CircleOptions() {
    }

    public CircleOptions center(LatLng center) {
        oCenter = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        dRadius = radius;
        return this;
    }

    public CircleOptions fillColor(int color) {
        iFillColor = color;
        return this;
    }

    public CircleOptions strokeColor(int color) {
        iStrokeColor = color;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        fStrokeWidth = width;
        return this;
    }

    public LatLng getCenter() {
        return oCenter;
    }

    public double getRadius() {
        return dRadius;
    }

    public int getFillColor() {
        return iFillColor;
    }

    public int getStrokeColor() {
        return iStrokeColor;
    }

    public float getStrokeWidth() {
        return fStrokeWidth;
    }
}
