// Stand-in of the Google Maps API class com.google.android.gms.maps.model.Circle: keeps what the app sets on a circle.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> cCirculosDelMapa;
    private LatLng oCenter;
    private double dRadius;
    private final int iFillColor;
    private final int iStrokeColor;
    private float fStrokeWidth;

    /** Made by GoogleMap.addCircle; cCirculosDelMapa is the map's list, which remove() leaves. */
    public Circle(List<Circle> cCirculosDelMapa, CircleOptions oOpciones) {
        this.cCirculosDelMapa = cCirculosDelMapa;
        oCenter = oOpciones.getCenter();
        dRadius = oOpciones.getRadius();
        iFillColor = oOpciones.getFillColor();
        iStrokeColor = oOpciones.getStrokeColor();
        fStrokeWidth = oOpciones.getStrokeWidth();
    }

    public LatLng getCenter() {
        return oCenter;
    }

    public void setCenter(LatLng center) {
        oCenter = center;
    }

    public double getRadius() {
        return dRadius;
    }

    public void setRadius(double radius) {
        dRadius = radius;
    }

    public float getStrokeWidth() {
        return fStrokeWidth;
    }

    public void setStrokeWidth(float width) {
        fStrokeWidth = width;
    }

    public int getFillColor() {
        return iFillColor;
    }

    public int getStrokeColor() {
        return iStrokeColor;
    }

    public void remove() {
        cCirculosDelMapa.remove(this);
    }
}
