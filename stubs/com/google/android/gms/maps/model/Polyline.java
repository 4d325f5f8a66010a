// Stand-in of the Google Maps API class com.google.android.gms.maps.model.Polyline: keeps the line the app drew.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> cPolilineasDelMapa;
    private final List<LatLng> cPoints;
    private final float fWidth;
    private final int iColor;

    /** Made by GoogleMap.addPolyline; cPolilineasDelMapa is the map's list, which remove() leaves. */
    public Polyline(List<Polyline> cPolilineasDelMapa, PolylineOptions oOpciones) {
        this.cPolilineasDelMapa = cPolilineasDelMapa;
        cPoints = new ArrayList<>(oOpciones.getPoints());
        fWidth = oOpciones.getWidth();
        iColor = oOpciones.getColor();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(cPoints);
    }

    public float getWidth() {
        return fWidth;
    }

    public int getColor() {
        return iColor;
    }

    public void remove() {
        cPolilineasDelMapa.remove(this);
    }
}
