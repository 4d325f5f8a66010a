// Stand-in of the Google Maps API class com.google.android.gms.maps.model.Marker: keeps what the app sets on a marker.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Marker {
    private static final AtomicInteger oContador = new AtomicInteger();

    private final GoogleMap oMapa;
    private final List<Marker> cMarcadoresDelMapa;
    private final String sId = "m" + oContador.getAndIncrement();
    private LatLng oPosition;
    private String sTitle;
    private String sSnippet;
    private BitmapDescriptor oIcon;
    private float fAnchorU = 0.5f, fAnchorV = 1.0f;
    private boolean bDraggable = false;
    private float fAlpha = 1.0f;
    private boolean bInfoWindowShown = false;
    private View oVistaVentana;

    /** Made by GoogleMap.addMarker; cMarcadoresDelMapa is the map's list, which remove() leaves. */
    public Marker(GoogleMap oMapa, List<Marker> cMarcadoresDelMapa, LatLng oPosition) {
        this.oMapa = oMapa;
        this.cMarcadoresDelMapa = cMarcadoresDelMapa;
        this.oPosition = oPosition;
    }

    public String getId() {
        return sId;
    }

    // getPosition/setPosition stay public: the app animates "position" through android.util.Property.
    public LatLng getPosition() {
        return oPosition;
    }

    public void setPosition(LatLng latlng) {
        oPosition = latlng;
    }

    public void setTitle(String title) {
        sTitle = title;
    }

    public String getTitle() {
        return sTitle;
    }

    public void setSnippet(String snippet) {
        sSnippet = snippet;
    }

    public String getSnippet() {
        return sSnippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        oIcon = icon;
    }

    public void setAnchor(float anchorU, float anchorV) {
        fAnchorU = anchorU;
        fAnchorV = anchorV;
    }

    public void setDraggable(boolean draggable) {
        bDraggable = draggable;
    }

    public boolean isDraggable() {
        return bDraggable;
    }

    public void setAlpha(float alpha) {
        fAlpha = alpha;
    }

    public float getAlpha() {
        return fAlpha;
    }

    /**
     * Like the real map: the window opens (closing any other one) and its view comes from the
     * adapter's getInfoWindow, or, when that gives null, getInfoContents. A removed marker shows nothing.
     */
    public void showInfoWindow() {
        if (!cMarcadoresDelMapa.contains(this)) return;
        bInfoWindowShown = true;
        oVistaVentana = oMapa.DibujarVentanaDeInformacion(this);
    }

    public void hideInfoWindow() {
        bInfoWindowShown = false;
        oVistaVentana = null;
    }

    public boolean isInfoWindowShown() {
        return bInfoWindowShown;
    }

    public void remove() {
        hideInfoWindow();
        cMarcadoresDelMapa.remove(this);
    }

    // ---- Stand-in's own readers for tests ----

    public BitmapDescriptor ObtenerIcono() {
        return oIcon;
    }

    public float ObtenerAnclaU() {
        return fAnchorU;
    }

    public float ObtenerAnclaV() {
        return fAnchorV;
    }

    /** The view the adapter gave for the open info window; null while it is closed. */
    public View ObtenerVistaDeVentanaDeInformacion() {
        return oVistaVentana;
    }
}
