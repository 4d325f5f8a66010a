// Stand-in of the Google Maps API class com.google.android.gms.maps.GoogleMap: draws nothing, keeps what the app puts on the map.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private static final float ZOOM_MINIMO = 2, ZOOM_MAXIMO = 21;

    private final SupportMapFragment oFragmento;
    private final Handler oHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> cMarcadores = new ArrayList<>();
    private final List<Circle> cCirculos = new ArrayList<>();
    private final List<Polyline> cPolilineas = new ArrayList<>();
    private final UiSettings oUiSettings = new UiSettings();
    private int iMapType = MAP_TYPE_NORMAL;
    private boolean bTrafficEnabled = false;
    private boolean bMyLocationEnabled = false;
    private LatLng oTarget = new LatLng(0, 0);
    private float fZoom = ZOOM_MINIMO;
    private Marker oMarcadorConVentana;

    private InfoWindowAdapter oInfoWindowAdapter;
    private OnMarkerClickListener oOnMarkerClickListener;
    private OnInfoWindowClickListener oOnInfoWindowClickListener;
    private OnMapLoadedCallback oOnMapLoadedCallback;
    private OnMarkerDragListener oOnMarkerDragListener;
    private OnMapClickListener oOnMapClickListener;
    private OnMapLongClickListener oOnMapLongClickListener;

    GoogleMap(SupportMapFragment oFragmento) {
        this.oFragmento = oFragmento;
    }

    public Marker addMarker(MarkerOptions options) {
        // Only the position is taken from the options; a title, snippet or draggable flag set
        // there does not reach the marker, unlike on the real map.
        Marker oMarcador = new Marker(this, cMarcadores, options.getPosition());
        cMarcadores.add(oMarcador);
        return oMarcador;
    }

    public Circle addCircle(CircleOptions options) {
        Circle oCirculo = new Circle(cCirculos, options);
        cCirculos.add(oCirculo);
        return oCirculo;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline oPolilinea = new Polyline(cPolilineas, options);
        cPolilineas.add(oPolilinea);
        return oPolilinea;
    }

    public void clear() {
        for (Marker oMarcador : new ArrayList<>(cMarcadores)) oMarcador.remove();
        for (Circle oCirculo : new ArrayList<>(cCirculos)) oCirculo.remove();
        for (Polyline oPolilinea : new ArrayList<>(cPolilineas)) oPolilinea.remove();
    }

    public UiSettings getUiSettings() {
        return oUiSettings;
    }

    public void setMapType(int type) {
        iMapType = type;
    }

    public void setTrafficEnabled(boolean enabled) {
        bTrafficEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return bTrafficEnabled;
    }

    /** Like the real map, turning the layer on without a location permission throws SecurityException. */
    public void setMyLocationEnabled(boolean enabled) {
        Context oContext = oFragmento.getActivity();
        // With no activity no permission is checked and the layer turns on, while the real map
        // always checks.
        if (enabled && oContext != null
                && oContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && oContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        bMyLocationEnabled = enabled;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        oInfoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        oOnMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        oOnInfoWindowClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        oOnMarkerDragListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        oOnMapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        oOnMapLongClickListener = listener;
    }

    /** The map "finishes rendering" on a later turn of the main looper; the callback fires once. */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        oOnMapLoadedCallback = callback;
        if (callback == null) return;
        oHandler.post(new Runnable() {
            @Override
            public void run() {
                if (oOnMapLoadedCallback == callback) {
                    oOnMapLoadedCallback = null;
                    callback.onMapLoaded();
                }
            }
        });
    }

    /** The camera jumps to the end of the move at once. */
    public void animateCamera(CameraUpdate update) {
        AplicarCamara(update);
    }

    /**
     * durationMs is ignored and onCancel is never called; onFinish still comes on a later looper
     * turn.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        AplicarCamara(update);
        if (callback != null) {
            oHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(oTarget, fZoom);
    }

    public Projection getProjection() {
        int[] arriTamano = ObtenerTamano();
        return new Projection(oTarget, fZoom, arriTamano[0], arriTamano[1], ObtenerDensidad());
    }

    private void AplicarCamara(CameraUpdate oUpdate) {
        if (oUpdate.oBounds != null) {
            LatLngBounds b = oUpdate.oBounds;
            // Before layout the display's size is used, where the real map throws
            // IllegalStateException for a bounds move.
            int[] arriTamano = ObtenerTamano();
            double dAnchoLng = b.northeast.longitude - b.southwest.longitude;
            if (dAnchoLng < 0) dAnchoLng += 360;
            double dYNorte = Projection.MundoY(b.northeast.latitude), dYSur = Projection.MundoY(b.southwest.latitude);
            double dMundo = Projection.AnchoMundo(0, ObtenerDensidad());
            double dAncho = Math.max(1, arriTamano[0] - 2 * oUpdate.iPadding);
            double dAlto = Math.max(1, arriTamano[1] - 2 * oUpdate.iPadding);
            double dZoom = Math.min(Log2(dAncho / (dMundo * dAnchoLng / 360)), Log2(dAlto / (dMundo * (dYSur - dYNorte))));
            oTarget = new LatLng(Projection.LatitudDeY((dYNorte + dYSur) / 2), b.southwest.longitude + dAnchoLng / 2);
            fZoom = LimitarZoom((float) dZoom);
            return;
        }
        if (oUpdate.oTarget != null) oTarget = oUpdate.oTarget;
        if (!Float.isNaN(oUpdate.fZoom)) fZoom = LimitarZoom(oUpdate.fZoom);
    }

    private static double Log2(double d) {
        return Math.log(d) / Math.log(2); // an empty span gives +Infinity, clamped to the maximum zoom
    }

    private static float LimitarZoom(float f) {
        return Math.min(Math.max(f, ZOOM_MINIMO), ZOOM_MAXIMO);
    }

    /** The map view's size in px; before layout, the display's size. */
    private int[] ObtenerTamano() {
        View v = oFragmento.getView();
        if (v != null && v.getWidth() > 0 && v.getHeight() > 0) {
            return new int[]{v.getWidth(), v.getHeight()};
        }
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return new int[]{Math.max(1, dm.widthPixels), Math.max(1, dm.heightPixels)};
    }

    private float ObtenerDensidad() {
        float f = Resources.getSystem().getDisplayMetrics().density;
        return f > 0 ? f : 1;
    }

    /**
     * Used by Marker.showInfoWindow (the stand-in's own bridge). Like the real map, only one window is
     * open at a time, and the adapter's getInfoWindow is asked first, then getInfoContents.
     */
    public View DibujarVentanaDeInformacion(Marker oMarcador) {
        if (oMarcadorConVentana != null && oMarcadorConVentana != oMarcador) {
            oMarcadorConVentana.hideInfoWindow();
        }
        oMarcadorConVentana = oMarcador;
        // With no adapter no view is made, where the real map draws its default window with title
        // and snippet.
        if (oInfoWindowAdapter == null) return null;
        View v = oInfoWindowAdapter.getInfoWindow(oMarcador);
        if (v == null) v = oInfoWindowAdapter.getInfoContents(oMarcador);
        return v;
    }

    // ---- Stand-in's own readers and drivers for tests ----

    public List<Marker> ObtenerMarcadores() {
        return new ArrayList<>(cMarcadores);
    }

    public List<Circle> ObtenerCirculos() {
        return new ArrayList<>(cCirculos);
    }

    public List<Polyline> ObtenerPolilineas() {
        return new ArrayList<>(cPolilineas);
    }

    public int getMapType() {
        return iMapType;
    }

    public boolean isMyLocationEnabled() {
        return bMyLocationEnabled;
    }

    /** A tap on the map (not on a marker). */
    public void SimularClickEnMapa(LatLng oPunto) {
        if (oOnMapClickListener != null) oOnMapClickListener.onMapClick(oPunto);
    }

    public void SimularPulsacionLargaEnMapa(LatLng oPunto) {
        if (oOnMapLongClickListener != null) oOnMapLongClickListener.onMapLongClick(oPunto);
    }

    /**
     * A tap on a marker that is on the map. With no listener, or one returning false, the map does
     * its default: opens the info window and centres the camera on the marker.
     */
    public boolean SimularClickEnMarcador(Marker oMarcador) {
        if (!cMarcadores.contains(oMarcador)) return false;
        if (oOnMarkerClickListener == null || !oOnMarkerClickListener.onMarkerClick(oMarcador)) {
            oMarcador.showInfoWindow();
            AplicarCamara(CameraUpdateFactory.newLatLng(oMarcador.getPosition()));
        }
        return true;
    }

    /** A tap on the marker's open info window; nothing happens when the window is closed. */
    public boolean SimularClickEnVentanaDeInformacion(Marker oMarcador) {
        if (!cMarcadores.contains(oMarcador) || !oMarcador.isInfoWindowShown()) return false;
        if (oOnInfoWindowClickListener != null) oOnInfoWindowClickListener.onInfoWindowClick(oMarcador);
        return true;
    }

    /** A long-press drag of a draggable marker to oDestino, then drop. */
    public boolean SimularArrastreDeMarcador(Marker oMarcador, LatLng oDestino) {
        if (!cMarcadores.contains(oMarcador) || !oMarcador.isDraggable()) return false;
        if (oOnMarkerDragListener != null) oOnMarkerDragListener.onMarkerDragStart(oMarcador);
        oMarcador.setPosition(oDestino);
        if (oOnMarkerDragListener != null) oOnMarkerDragListener.onMarkerDrag(oMarcador);
        if (oOnMarkerDragListener != null) oOnMarkerDragListener.onMarkerDragEnd(oMarcador);
        return true;
    }
}
