/*
 * Shows the geofence perimeters stored in the local table tbPerimetrosDelControlador on a Google
 * map, and lets the user create, edit, move, delete, pick and search around them. Data always
 * flows the same way: LeerPerimetrosDeBD fills cPerimetros from the table, MostrarPerimetrosEnMapa
 * redraws the map from that list and attaches a marker and a circle to each entry, and
 * MostrarPerimetroSeleccionado keeps the chosen entry as the tag of llPerimetros. Creating and
 * editing go through the static oNuevoPerimetro, which is set before ActNuevoPerimetro is started
 * and read back in onActivityResult, where SQL saves it and the read, draw and select sequence
 * runs again. Every successful save or delete schedules a sync alarm. All map listeners and the
 * first load are set up in onMapReady, so nothing is drawn until the map arrives.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives the ready map through OnMapReadyCallback and marker drags through OnMarkerDragListener,
 * both registered on itself in onCreateView and onMapReady.
 */
public class fragPerimetros extends Fragment implements GoogleMap.OnMarkerDragListener, OnMapReadyCallback {
    /**
     * Holds the perimeter being created or edited while ActNuevoPerimetro is open;
     * onActivityResult reads it back to save it. Being static, it is shared by every instance of
     * this fragment.
     */
    public static clsPerimetro oNuevoPerimetro;
    /**
     * Caps the geocoder results; a result list of exactly this size triggers the too-many-results
     * toast.
     */
    protected final static int iMAX_RESULTADOS_DE_BUSQUEDA= 10;
    /**
     * Request codes passed to startActivityForResult so onActivityResult can tell an insert from
     * an update.
     */
    protected final static int FLAG_CREAR_PERIMETRO= 1;
    protected final static int FLAG_MODIFICAR_PERIMETRO= 2;
    /**
     * Perimeters loaded from the table, in name order; replaced wholesale on each reload, so
     * references held from before a reload point to stale objects.
     */
    ArrayList<clsPerimetro> cPerimetros= new ArrayList<clsPerimetro>();
    /**
     * Markers of the last redraw, used only to compute the fit-all zoom bounds, and emptied once
     * that zoom has run.
     */
    ArrayList<Marker> cMarcadoresMostrados= new ArrayList<Marker>();
    AlertDialog.Builder builder;
    GoogleMap mapa;
    ViewGroup root;
    LinearLayout llPrincipal;
    ImageView imgBuscarLugar, imgModificar, imgEliminar;
    TextView lblPerimetros;
    LinearLayout llPerimetros;
    /**
     * Last searched address text; it prefills the search box and, being static, survives a new
     * fragment instance.
     */
    static String sUltimaDireccion= "";
    clsLog oLog;
    /**
     * One shared fade from full to 10% opacity, started on each button tap as touch feedback.
     */
    private AlphaAnimation oAlphaAnimation= new AlphaAnimation(1.0f, 0.1f);
    /**
     * The context argument is not used; the fragment is built with no arguments.
     */
    public static Fragment newInstance(Context context) {
        fragPerimetros f= new fragPerimetros();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The log is opened first because every later step writes to it.
        oLog= new clsLog(getActivity(), "Main.txt");
        oLog.Escribir("fragPerimetros.onCreateView 1 " + savedInstanceState);
        try {
            // Inflated with no parent; if inflation fails the method returns null and the fragment
            // has no view.
            root = (ViewGroup) inflater.inflate(R.layout.layout_frag_perimetros, null);
        } catch (Exception e) {
            oLog.Escribir(e.toString());
            MostrarToast(e.toString()); return null;
        }
        // Preset so the hosting activity reports a cancelled result unless something later changes
        // it.
        getActivity().setResult(Activity.RESULT_CANCELED);

        llPrincipal= root.findViewById(R.id.llPrincipal);
        imgBuscarLugar = root.findViewById(R.id.imgBuscarLugar);
        llPerimetros=root.findViewById(R.id.llPerimetros);
        lblPerimetros = root.findViewById(R.id.lblPerimetros);
        imgModificar = root.findViewById(R.id.imgModificar);
        imgEliminar = root.findViewById(R.id.imgEliminar);

        imgBuscarLugar.setOnClickListener(onimgBuscarLugar);
        imgModificar.setOnClickListener(onbutModificar);
        imgEliminar.setOnClickListener(onbutEliminar);
        llPerimetros.setOnClickListener(onllPerimetros);

        oLog.Escribir("getting map");
        try {
            // The map fragment is a child of this fragment's layout, hence the child fragment
            // manager; getMapAsync leads to onMapReady, where the real setup happens.
            SupportMapFragment oSupportMapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_perimetros));
            if (oSupportMapFragment==null){
                oLog.Escribir("oSupportMapFragment not available");
                MostrarToast("oSupportMapFragment not available");
                return root;
            }
            oSupportMapFragment.getMapAsync(this);
        } catch (Exception e) {
            oLog.Escribir(e.toString());
            MostrarToast(e.toString());
            return root;
        }
        oLog.Escribir("fin de onCreateView");

        return root;
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        mapa= map;
        // The my-location layer is enabled only with location permission; a SecurityException is
        // still caught and shown as a toast.
        if(clsGlobalPermisos.TienePermisoDeLocalizacion(getActivity())){
            try {
                mapa.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                MostrarToast(e.toString());
            }
        }
        mapa.setOnMarkerDragListener(this);
        mapa.getUiSettings().setZoomControlsEnabled(true);
        // Info windows get their contents from MyInfoWindowAdapter, which needs a marker snippet
        // holding the perimeter id.
        mapa.setInfoWindowAdapter(new MyInfoWindowAdapter());

        // A long press starts a new, not yet saved perimeter at the pressed point, with a radius
        // of 300 (metres, as the info window treats iRadio) and an empty name, marked by an orange
        // marker titled "---".
        mapa.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng point) {
                oNuevoPerimetro= new clsPerimetro();
                oNuevoPerimetro.dLatitud= point.latitude;
                oNuevoPerimetro.dLongitud= point.longitude;
                oNuevoPerimetro.iRadio= 300;
                oNuevoPerimetro.sNombre= "";

                oNuevoPerimetro.oMarcador = mapa.addMarker(new MarkerOptions().position(point));
                oNuevoPerimetro.oMarcador.setIcon((BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
                // The anchor (0.5, 1) puts the bottom centre of the icon on the pressed point.
                oNuevoPerimetro.oMarcador.setAnchor(0.5f,1);
                oNuevoPerimetro.oMarcador.setTitle("---");

                // The edit screen is started from a worker thread after a one-second pause; a
                // failure is shown through MostrarToastNuevo, which posts to the main thread.
                new Thread(){@Override public void run(){
                    try { Thread.sleep(1000);} catch (InterruptedException e) { }
                    try {
                        Intent intent= new Intent(getActivity(), ActNuevoPerimetro.class);
                        startActivityForResult(intent, FLAG_CREAR_PERIMETRO);
                    } catch (Exception e) { MostrarToastNuevo(e.toString()); } }}.start();
            }
        });
        // A tap toggles the info window of each perimeter whose circle contains the point; the
        // loop does not stop at the first hit, so overlapping circles all toggle.
        mapa.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng position) {
                for (clsPerimetro oPerimetro:cPerimetros) {
                    final Circle oCirculo= oPerimetro.oCirculo;
                    LatLng center= oCirculo.getCenter();
                    final double radius= oCirculo.getRadius();
                    float[] distance = new float[1];
                    // Distance is computed in metres and compared with the circle radius, also in
                    // metres: with a 300 m radius, a tap 250 m from the centre counts and one 310
                    // m away does not.
                    Location.distanceBetween( position.latitude, position.longitude, center.latitude, center.longitude, distance );
                    // Strictly less than, so a tap exactly on the edge does not count.
                    boolean clicked  = distance[0] < radius;
                    if (clicked){
                        if (!oPerimetro.oMarcador.isInfoWindowShown()){
                            oPerimetro.oMarcador.showInfoWindow();
                        }else{
                            oPerimetro.oMarcador.hideInfoWindow();
                        }
                    }
                }
            }
        });

        mapa.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The snippet holds the perimeter id as text, set in MostrarPerimetrosEnMapa. The
                // unsaved marker of a long press has none: its edit screen is already on its way.
                if (marker.getSnippet()==null) return;
                int iPerimetro= Integer.parseInt(marker.getSnippet());
                // The id is looked up in the current list; the result becomes the object the edit
                // screen works on.
                oNuevoPerimetro= BuscarPerimetro(iPerimetro);
                if (oNuevoPerimetro==null){
                    MostrarToast("null");
                }else{
                    // A 100 ms pause on a worker thread, then the edit screen opens in modify
                    // mode.
                    new Thread(){@Override public void run(){ clsGlobal.Sleep(100);
                        try {
                            Intent intent= new Intent(getActivity(), ActNuevoPerimetro.class);
                            startActivityForResult(intent, FLAG_MODIFICAR_PERIMETRO);
                        } catch (Exception e) { MostrarToastNuevo(e.toString()); } } }.start();
                }
            }
        });
        oLog.Escribir("Mostrando perímetros mapa");
        // Order matters: the list must be read before drawing, and the selection is cleared after
        // drawing; drawing with true also zooms to fit every marker.
        LeerPerimetrosDeBD();
        MostrarPerimetrosEnMapa(true);
        MostrarPerimetroSeleccionado(null);
        // With no perimeters there are no bounds to fit, so the camera goes to the device's last
        // stored position instead.
        if (cPerimetros.size()==0){
            CentrarMapaEnUltimaPosicionConocida();
        }

        // The tutorial is shown only while this preference flag is false, three seconds later
        // through the handler; the flag name is also passed on to ActAprendizaje.
        boolean bSeHaMostradoAprendizajeGeoperimetros= clsGlobalSharedPreferences.ObtenerValor(getActivity(), "bSeHaMostradoAprendizajeGeoperimetros", false);
        oLog.Escribir("bSeHaMostradoAprendizajeGeoperimetros=" + bSeHaMostradoAprendizajeGeoperimetros);
        if (!bSeHaMostradoAprendizajeGeoperimetros){
            EnviarMensajeGUIDelayed("MostrarAprendizajeGeoperimetros", 3000);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try{
            // Removes the map fragment when the view goes away; an IllegalStateException from the
            // transaction is ignored.
            final SupportMapFragment fragment = (SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map_perimetros);
            if (fragment != null ) getFragmentManager().beginTransaction().remove(fragment).commit();
        } catch(IllegalStateException e){}
    }


    /**
     * Long toast centred on screen; it must run on the main thread, unlike MostrarToastNuevo.
     */
    public void MostrarToast(String sMensaje){
        Toast toast1 = Toast.makeText(getActivity(), sMensaje, Toast.LENGTH_LONG);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }
    public void MostrarToastCorto(String sMensaje){
        Toast toast1 = Toast.makeText(getActivity(), sMensaje, Toast.LENGTH_SHORT);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }
    /**
     * Converts dp to pixels, rounding to the nearest integer by adding 0.5 before truncation: 3 dp
     * at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
     */
    private int ConvertirDPenPX(int dp){
        DisplayMetrics displayMetrics= getResources().getDisplayMetrics();
        return  (int) ((dp * displayMetrics.density) + 0.5);
    }
    /**
     * Posted to the UI thread, so it can be called from any thread; the single OK button only
     * closes the dialog.
     */
    public void MessageBox(final String strMensaje) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(strMensaje);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                Dialog d = builder.create();
                d.show();
            }
        });
    }

    /**
     * Returning null from getInfoWindow keeps the map's default frame and fills it with
     * getInfoContents; one inflated view is reused for every marker.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View oViewPrincipal;
        MyInfoWindowAdapter() {
            oViewPrincipal= getActivity().getLayoutInflater().inflate(R.layout.layout_maps_infowindow_perimetro, null);
        }
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
        @Override
        public View getInfoContents(Marker marker) {
            TextView lblNombre = oViewPrincipal.findViewById(R.id.lblNombre);
            TextView lblRadio = oViewPrincipal.findViewById(R.id.lblRadio);

            // The unsaved marker of a long press has no snippet: the map's own window shows its title.
            if (marker.getSnippet()==null) return null;
            int iPerimetro= Integer.parseInt(marker.getSnippet());
            // Looked up by the id in the snippet; if the list was reloaded without that id, both
            // labels are blanked.
            clsPerimetro oPerimetro= BuscarPerimetro(iPerimetro);
            if (oPerimetro==null){
                lblNombre.setText("");
                lblRadio.setText("");
            }else{
                lblNombre.setText(oPerimetro.sNombre);
                // iRadio is in metres, shown in the unit of the preference.
                if (ActPrincipal.oPreferencias.bMostrarUnidadesEnKilometros){
                    lblRadio.setText(oPerimetro.iRadio + " " + getString(R.string.metros));
                }else{
                    // Yard conversion is delegated to clsGlobal.MetrosAYardas; the stored value
                    // stays in metres.
                    lblRadio.setText(clsGlobal.MetrosAYardas(oPerimetro.iRadio) + " " + getString(R.string.yardas));
                }
                // Opening a perimeter's info window also selects it in the bottom bar, enabling
                // modify and delete.
                MostrarPerimetroSeleccionado(oPerimetro);
            }
            return oViewPrincipal;
        }
    }

    View.OnClickListener onimgBuscarLugar= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(oAlphaAnimation);
            // The "sDireccion" tag tells InputBox's OK handler to run the address search.
            InputBox(getString(R.string.EscribeDireccionParaBuscar), InputType.TYPE_CLASS_TEXT, "sDireccion", sUltimaDireccion);
        }
    };
    View.OnClickListener onbutModificar= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(oAlphaAnimation);
            // The target is whatever MostrarPerimetroSeleccionado last stored as the tag; it is
            // null when nothing is selected.
            final clsPerimetro oPerimetroParaModificar = (clsPerimetro)llPerimetros.getTag();
            if (oPerimetroParaModificar ==null){
                MostrarToast("null");
            }else {
                // Shared with the edit screen through the static field; unlike the map paths, the
                // screen is started at once, not from a worker thread.
                oNuevoPerimetro= oPerimetroParaModificar ;
                try {
                    Intent intent= new Intent(getActivity(), ActNuevoPerimetro.class);
                    startActivityForResult(intent, FLAG_MODIFICAR_PERIMETRO);
                } catch (Exception e) { MostrarToastNuevo(e.toString()); }
            }
        }
    };
    View.OnClickListener onbutEliminar= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(oAlphaAnimation);
            final clsPerimetro oPerimetroParaEliminar = (clsPerimetro)llPerimetros.getTag();
            if (oPerimetroParaEliminar==null){
                MostrarToast("null");
            }else {
                builder = new AlertDialog.Builder(getActivity());
                // The perimeter name is formatted into the confirmation text.
                String sAux= String.format(getString(R.string.EliminarPerimetro), oPerimetroParaEliminar.sNombre);
                builder.setMessage(sAux);
                builder.setPositiveButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // After deletion the list is read again and redrawn without zoom, and the
                        // selection is cleared since the deleted entry is gone.
                        EliminarPerimetro(oPerimetroParaEliminar.iPerimetro);
                        LeerPerimetrosDeBD();
                        MostrarPerimetrosEnMapa(false);
                        MostrarPerimetroSeleccionado(null);
                    }
                });
                builder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                Dialog d = builder.create();
                d.show();
            }
        }
    };
    View.OnClickListener onllPerimetros = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(oAlphaAnimation);
            clsPerimetro oPerimetro = (clsPerimetro)llPerimetros.getTag();
            // Opens the chooser with the current selection, possibly null, as the preselected
            // entry.
            ElegirUnPerimetro(oPerimetro);
        }
    };

    /**
     * Deletes by id, then schedules the sync alarm whether or not the delete succeeded; on failure
     * the error is logged and shown.
     */
    void EliminarPerimetro(int iPerimetro){
        clsBaseDeDatos db= new clsBaseDeDatos(getActivity());
        String sSQL= "DELETE FROM tbPerimetrosDelControlador WHERE iPerimetro=" + iPerimetro;
        oLog.Escribir("EliminarPerimetro '" + sSQL + "'");
        if (!db.EjecutarSQL(sSQL)){
            oLog.Escribir(db.sUltimoError);
            MostrarToast(db.sUltimoError);
        }
        db.Cerrar();
        oLog.Escribir("Creando alarma para sincronizar en " + ActPrincipal.oPreferencias.iMinutosEsperaSincronizarPerimetros + " minutos");
        clsGlobal.EstablecerAlarmaParaSincronizarPerimetros(getActivity(), ActPrincipal.oPreferencias.iMinutosEsperaSincronizarPerimetros);
        oLog.Escribir("ok");
    }

    /**
     * Clears cPerimetros and reloads only non-temporary rows (bTemporal=0), sorted by name
     * ignoring case. If the query fails the list stays empty; a row that fails to read is skipped
     * with a toast while the rest still load.
     */
    void LeerPerimetrosDeBD(){
        oLog.Escribir("LeerPerimetrosDeBD 1 ");
        cPerimetros.clear();
        clsBaseDeDatos db= new clsBaseDeDatos(getActivity());
        String sSQL= "SELECT * FROM tbPerimetrosDelControlador WHERE bTemporal=0 ORDER BY sNombre COLLATE NOCASE ASC";
        Cursor c= db.ObtenerQuery(sSQL);
        if (c==null){
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
        }else if (c.getCount()==0){
            oLog.Escribir("No hay datos");
            c.close(); db.Cerrar();
            // With no rows, the map is cleared here, because MostrarPerimetrosEnMapa only hides
            // the bar for an empty list and would leave old overlays on screen.
            if (mapa!=null) mapa.clear();
        }else{
            oLog.Escribir("LeerPerimetrosDeBD 2");
            c.moveToFirst();
            do{
                try {
                    clsPerimetro oPerimetro = new clsPerimetro();
                    oPerimetro.iPerimetro = c.getInt(c.getColumnIndex("iPerimetro"));
                    oLog.Escribir("Leyendo perimetro " + oPerimetro.iPerimetro);
                    oPerimetro.sNombre = c.getString(c.getColumnIndex("sNombre"));
                    oPerimetro.dLatitud = c.getFloat(c.getColumnIndex("dLatitud"));
                    oPerimetro.dLongitud = c.getFloat(c.getColumnIndex("dLongitud"));
                    oPerimetro.iRadio = c.getInt(c.getColumnIndex("iRadio"));
                    cPerimetros.add(oPerimetro);
                } catch (Exception e) {
                    oLog.Escribir(e.toString());
                    MostrarToast("Geofence format error");
                }
            } while (c.moveToNext());
            c.close(); db.Cerrar();
            oLog.Escribir("LeerPerimetrosDeBD 3");
        }
    }
    /**
     * Linear search by id returning the first match or null; it lets objects from before a reload
     * be resolved to their fresh copies.
     */
    clsPerimetro BuscarPerimetro(int iPerimetro){
        for (clsPerimetro oPerimetro:cPerimetros) {
            if (oPerimetro.iPerimetro==iPerimetro){
                return oPerimetro;
            }
        }
        return null;
    }
    /**
     * For an empty list only the bar is hidden. Otherwise every map overlay is removed and each
     * perimeter gets a violet, half-transparent, draggable marker and a circle of its radius.
     */
    void MostrarPerimetrosEnMapa(boolean bHacerZoom){
        oLog.Escribir("MostrarPerimetrosEnMapa 1 ");
        if (cPerimetros.isEmpty()){
            llPerimetros.setVisibility(View.GONE);
        }else{
            llPerimetros.setVisibility(View.VISIBLE);
            oLog.Escribir("MostrarPerimetrosEnMapa 2");
            if (mapa==null){
                oLog.Escribir("Map not available");
                MostrarToast("Map not available");
            }else {
                // Clearing removes every marker and circle, including a pending orange marker, so
                // marker and circle references held by replaced objects no longer refer to
                // anything on the map.
                mapa.clear();
                cMarcadoresMostrados.clear();
                oLog.Escribir("MostrarPerimetrosEnMapa 3");
                for (final clsPerimetro oPerimetro:cPerimetros) {
                    oLog.Escribir("oPerimetro '" + oPerimetro.sNombre + "'");
                    oPerimetro.oMarcador = mapa.addMarker(new MarkerOptions().position(new LatLng(oPerimetro.dLatitud, oPerimetro.dLongitud)));
                    cMarcadoresMostrados.add(oPerimetro.oMarcador);
                    oPerimetro.oMarcador.setDraggable(true);
                    oPerimetro.oMarcador.setIcon((BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET)));
                    oPerimetro.oMarcador.setAlpha(0.50f);
                    oPerimetro.oMarcador.setTitle(oPerimetro.sNombre);
                    // The snippet carries the id as text; the info window adapter and the info
                    // window click listener parse it back.
                    oPerimetro.oMarcador.setSnippet("" + oPerimetro.iPerimetro);
                    CircleOptions oCircleOptions = new CircleOptions();
                    oCircleOptions.center(new LatLng(oPerimetro.dLatitud, oPerimetro.dLongitud));
                    // iRadio is used directly as the circle radius in metres.
                    oCircleOptions.radius(oPerimetro.iRadio);
                    // ARGB colours: a translucent fill and an opaque stroke of the same shade.
                    oCircleOptions.fillColor(0x22FF9966);
                    oCircleOptions.strokeColor(0xFFFF9966);
                    oCircleOptions.strokeWidth(3f);
                    oPerimetro.oCirculo = mapa.addCircle(oCircleOptions);
                }
                if (bHacerZoom){
                    // The camera move runs on the UI thread after a one-second pause on a worker
                    // thread, unless the screen was left meanwhile.
                    if (cMarcadoresMostrados.size() >=1) { new Thread(){@Override public void run(){clsGlobal.Sleep(1000); Activity oActividad= getActivity(); if (oActividad==null) return; oActividad.runOnUiThread(new Runnable(){@Override public void run() {
                        if (!cMarcadoresMostrados.isEmpty()){
                            // The bounds cover every drawn marker with 100 px of padding; clearing
                            // the list afterwards makes a second run find nothing and do nothing.
                            LatLngBounds.Builder builder= new LatLngBounds.Builder();
                            for (Marker oMarker:cMarcadoresMostrados) {
                                builder.include(oMarker.getPosition());
                            }
                            LatLngBounds bounds= builder.build();
                            cMarcadoresMostrados.clear();
                            int padding= 100;
                            CameraUpdate oCameraUpdate= CameraUpdateFactory.newLatLngBounds(bounds, padding);
                            mapa.animateCamera(oCameraUpdate);
                        }
                        }}); }}.start();}
                }
                oLog.Escribir("MostrarPerimetrosEnMapa fin");
            }
        }
    }

    @Override public void onMarkerDragStart(Marker oMarcador) { }
    /**
     * While dragging, the matching perimeter's circle follows the marker; perimeters are matched
     * by marker id.
     */
    @Override public void onMarkerDrag(Marker oMarcador) {
        for (clsPerimetro oPerimetro:cPerimetros) {
            if (oPerimetro.oMarcador.getId().equals(oMarcador.getId())){
                oPerimetro.oCirculo.setCenter(oMarcador.getPosition());
                break;
            }
        }
    }
    /**
     * On drop, the new position is written to the table, the list is reloaded and redrawn, and the
     * previous selection is reapplied by id. A marker matching no perimeter, such as the orange
     * one, only produces a toast.
     */
    @Override public void onMarkerDragEnd(Marker oMarcador) {
        for (clsPerimetro oPerimetro:cPerimetros) {
            if (oPerimetro.oMarcador.getId().equals(oMarcador.getId())){
                oPerimetro.dLatitud= oMarcador.getPosition().latitude;
                oPerimetro.dLongitud= oMarcador.getPosition().longitude;
                SalvarPerimetroModificado(oPerimetro);
                LeerPerimetrosDeBD();
                MostrarPerimetrosEnMapa(false);
                MostrarPerimetroSeleccionado((clsPerimetro)llPerimetros.getTag());
                return;
            }
        }
        MostrarToast("Marker not found");
    }

    /**
     * Reads the newest row in tbPosiciones for the current device (highest lFechaHora) and
     * animates to it at zoom 15; with no row the camera stays where it is.
     */
    void CentrarMapaEnUltimaPosicionConocida() {
        clsBaseDeDatos db = new clsBaseDeDatos(getActivity());
        // The device id is inserted into the SQL text between single quotes.
        String sSQL = "SELECT * FROM tbPosiciones WHERE sDeviceId='" + ActPrincipal.oDispositivoActual.sDeviceId + "' ORDER BY lFechaHora DESC LIMIT 1";
        Cursor c = db.ObtenerQuery(sSQL);
        if (c == null) {
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
        } else if (c.getCount() == 0) {
            oLog.Escribir("No hay datos");
            c.close();
            db.Cerrar();
        } else {
            c.moveToFirst();
            float dLatitud = c.getFloat(c.getColumnIndex("dLatitud"));
            float dLongitud = c.getFloat(c.getColumnIndex("dLongitud"));
            c.close();
            db.Cerrar();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(dLatitud, dLongitud), 15);
            mapa.animateCamera(cameraUpdate);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==FLAG_CREAR_PERIMETRO){
            if (resultCode== Activity.RESULT_CANCELED) {
                // Cancelling a new perimeter removes only its temporary orange marker; nothing was
                // written to the table.
                oNuevoPerimetro.oMarcador.remove();
            }else if (resultCode== Activity.RESULT_OK) {
                // Save, read, draw, then select: the reload must follow the insert so the new row
                // gets its marker, circle and snippet.
                SalvarPerimetroNuevo();
                LeerPerimetrosDeBD();
                MostrarPerimetrosEnMapa(false);
                // Selection is set after the reload, by the id that SalvarPerimetroNuevo put in
                // oNuevoPerimetro.
                MostrarPerimetroSeleccionado(oNuevoPerimetro);
            }
        }else if (requestCode==FLAG_MODIFICAR_PERIMETRO){
            // Cancelling an edit writes nothing to the table.
            if (resultCode== Activity.RESULT_CANCELED) {

            }else if (resultCode== Activity.RESULT_OK) {
                // Writes the edited object back by its id, then redraws, keeping it selected.
                SalvarPerimetroModificado(oNuevoPerimetro);
                LeerPerimetrosDeBD();
                MostrarPerimetrosEnMapa(false);
                MostrarPerimetroSeleccionado(oNuevoPerimetro);
            }
        }
    }

    /**
     * Inserts oNuevoPerimetro as a non-temporary row with bEnUsoEnAlgunaAlarma 0, so
     * LeerPerimetrosDeBD picks it up. On failure the error dialog is shown and no alarm is
     * scheduled.
     */
    private void SalvarPerimetroNuevo(){
        clsBaseDeDatos db= new clsBaseDeDatos(getActivity());
        // Quotes are doubled for the SQL string literal: the name O'Hara is written as O''Hara.
        String sNombreSinApostrofes= oNuevoPerimetro.sNombre.replace("'", "''");
        String sSQL1= "INSERT INTO tbPerimetrosDelControlador (sNombre, dLatitud, dLongitud, iRadio, bEnUsoEnAlgunaAlarma, bTemporal) VALUES (" +
                "'" + sNombreSinApostrofes + "', " +
                oNuevoPerimetro.dLatitud + ", " +
                oNuevoPerimetro.dLongitud + ", " +
                oNuevoPerimetro.iRadio + ", " +
                "0, 0)";
        if (!db.EjecutarSQL(sSQL1)){
            MessageBox(db.sUltimoError); db.Cerrar();
        }else{
            // The new row's id is taken as the largest iPerimetro in the table and stored in
            // oNuevoPerimetro, which onActivityResult then uses to select it.
            Cursor oCursor= db.ObtenerQuery("SELECT MAX(iPerimetro) FROM tbPerimetrosDelControlador");
            oCursor.moveToFirst();
            oNuevoPerimetro.iPerimetro= oCursor.getInt(0);
            oCursor.close();
            db.Cerrar();
            MostrarToast(getString(R.string.DatosSalvadosCorrectamente));
            oLog.Escribir("Creando alarma para sincronizar en " + ActPrincipal.oPreferencias.iMinutosEsperaSincronizarPerimetros + " minutos");
            clsGlobal.EstablecerAlarmaParaSincronizarPerimetros(getActivity(), ActPrincipal.oPreferencias.iMinutosEsperaSincronizarPerimetros);
            oLog.Escribir("ok");
        }
    }

    /**
     * Updates name, position and radius of the row with this perimeter's id. The sync alarm is
     * scheduled whether or not the update succeeded, and is also noted in SyncGeofences.txt.
     */
    private void SalvarPerimetroModificado(clsPerimetro oPerimetro){
        clsBaseDeDatos db= new clsBaseDeDatos(getActivity());
        String sNombreSinApostrofes= oPerimetro.sNombre.replace("'", "''");
        String sSQL = "UPDATE tbPerimetrosDelControlador SET " +
                "sNombre='" + sNombreSinApostrofes + "', " +
                "dLatitud=" + oPerimetro.dLatitud + ", " +
                "dLongitud=" + oPerimetro.dLongitud + ", " +
                "iRadio=" + oPerimetro.iRadio + " " +
                "WHERE iPerimetro=" + oPerimetro.iPerimetro;
        if (!db.EjecutarSQL(sSQL)){
            MessageBox(db.sUltimoError);
        }else{
            MostrarToast(getString(R.string.DatosSalvadosCorrectamente));
        }
        db.Cerrar();
        oLog.Escribir("Creando alarma para sincronizar en " + ActPrincipal.oPreferencias.iMinutosEsperaSincronizarPerimetros + " minutos");
        clsLog oLogSyncGeofences= new clsLog(getActivity(), "SyncGeofences.txt");
        oLogSyncGeofences.Escribir("Creando alarma para sincronizar en " + ActPrincipal.oPreferencias.iMinutosEsperaSincronizarPerimetros + " minutos");
        clsGlobal.EstablecerAlarmaParaSincronizarPerimetros(getActivity(), ActPrincipal.oPreferencias.iMinutosEsperaSincronizarPerimetros);
        oLog.Escribir("ok");
    }

    /**
     * Generic one-field dialog; the tag passed in records its purpose, and only "sDireccion" is
     * handled on OK.
     */
    void InputBox(String sTitulo, int iTipo, String sTag, String sValorPorDefecto){
        final EditText oEditText= new EditText(getActivity());
        oEditText.setTag(sTag);
        oEditText.setInputType(iTipo);
        oEditText.setText(sValorPorDefecto);
        android.support.v7.app.AlertDialog.Builder oBuilder= new android.support.v7.app.AlertDialog.Builder(getActivity());
        oBuilder.setTitle(sTitulo);
        oBuilder.setView(oEditText);
        oBuilder.setNegativeButton(R.string.Cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        oBuilder.setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (oEditText.getTag().equals("sDireccion")){
                    String sAux= oEditText.getText().toString().trim();
                    // Empty input, and a search with no results, each open a fresh dialog
                    // prefilled with the last address, so the user stays in the search loop until
                    // they succeed or cancel.
                    if (sAux.length()==0){
                        MostrarToast(getString(R.string.EscribeDireccionParaBuscar));
                        InputBox(getString(R.string.EscribeDireccionParaBuscar), InputType.TYPE_CLASS_TEXT, "sDireccion", sUltimaDireccion);
                    }else{
                        // Saved before searching, so a retry dialog is prefilled with what was
                        // just typed.
                        sUltimaDireccion= sAux;
                        if (!MostrarDireccionesPosibles(sUltimaDireccion)){
                            MostrarToast(getString(R.string.NoHayResultadosParaEsaBusqueda));
                            InputBox(getString(R.string.EscribeDireccionParaBuscar), InputType.TYPE_CLASS_TEXT, "sDireccion", sUltimaDireccion);
                        }
                    }
                }else{
                    MostrarToast("Tag not found in InputBox");
                }
            }
        });
        oBuilder.show();
    }

    /**
     * Returns false only when the geocoder returns an empty list. It returns true in every other
     * case, including a missing geocoder and errors that have already shown a message, so the
     * caller reopens the search box only when nothing was found.
     */
    boolean MostrarDireccionesPosibles(String sDireccion) {
        try {
            Geocoder oGeocoder = new Geocoder(getActivity());
            if (!Geocoder.isPresent()) {
                MessageBox(getString(R.string.SinGeocoder));
            } else {
                List<Address> cDirecciones;
                try {
                    // Runs the geocoder request on the calling thread, which here is the dialog's
                    // click handler.
                    cDirecciones = oGeocoder.getFromLocationName(sDireccion, iMAX_RESULTADOS_DE_BUSQUEDA);
                } catch (IOException e) {
                    oLog.Escribir(e.toString());
                    MostrarToast(e.toString()); return true;
                }
                if (cDirecciones.isEmpty()) {
                    return false;
                } else {
                    // A list of exactly the maximum size may be truncated, so the user is warned
                    // but can still choose.
                    if (cDirecciones.size() >= iMAX_RESULTADOS_DE_BUSQUEDA){
                        MostrarToast(getString(R.string.DemasiadosResultadosParaEsaBusqueda));
                    }
                    ElegirUnaDireccion(cDirecciones);
                }
            }
        } catch (Exception e) { MessageBox(getString(R.string.SinGeocoder)); }
        return true;
    }
    /**
     * Builds one label per address from its lines joined by ", ", followed by the country name;
     * for example, lines "Main St 1" and "Springfield" give "Main St 1, Springfield, " plus the
     * country.
     */
    void ElegirUnaDireccion(List<Address> cDirecciones){
        String sAux="";
        int iTotal= cDirecciones.size();
        String[] arrsNombres= new String[iTotal];
        final Address[] arriValores= new Address[iTotal];

        int iContador= 0;
        for (Address oAddress:cDirecciones) {
            sAux= "";
            // getMaxAddressLineIndex() is the index of the last line, not the count
            for (int i=0; i <= oAddress.getMaxAddressLineIndex(); i++) {
                sAux= sAux + oAddress.getAddressLine(i) + ", ";
            }
            sAux= sAux + oAddress.getCountryName();
            arriValores[iContador]= oAddress;
            arrsNombres[iContador++]= sAux;
        }
        // -1 means no entry is preselected in the list.
        int iIndicePorDefecto= -1;

        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.SeleccioneDireccion));
            builder.setSingleChoiceItems(arrsNombres, iIndicePorDefecto, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int iPosicion) {
                    dialog.cancel();
                    Address oAddress= arriValores[iPosicion];
                    // Choosing an address only moves the camera to zoom 18; no marker or perimeter
                    // is created.
                    CameraUpdate cameraUpdate= CameraUpdateFactory.newLatLngZoom(new LatLng(oAddress.getLatitude(), oAddress.getLongitude()), 18);
                    mapa.animateCamera(cameraUpdate);
                }
            });
            AlertDialog alert= builder.create();
            alert.show();


        } catch (Exception e) { oLog.Escribir(e.toString()); MostrarToast(e.toString()); }

    }

    /**
     * Lists every loaded perimeter by name. The entry matching the given object by reference is
     * preselected, which works because the stored selection is always an object from cPerimetros.
     */
    void ElegirUnPerimetro(final clsPerimetro oPerimetroPorDefecto){
        int iTotal= cPerimetros.size();
        String[] arrsNombres= new String[iTotal];
        final clsPerimetro[] arriValores= new clsPerimetro[iTotal];

        int iContador= 0;
        int iIndicePorDefecto= -1;
        for (clsPerimetro oPerimetro:cPerimetros) {
            arriValores[iContador]= oPerimetro;
            arrsNombres[iContador]= oPerimetro.sNombre;
            if (oPerimetro==oPerimetroPorDefecto) iIndicePorDefecto= iContador;
            iContador++;
        }

        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.SeleccionePerimetro));
            builder.setSingleChoiceItems(arrsNombres, iIndicePorDefecto, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, final int iPosicion) {
                    dialog.cancel();
                    clsPerimetro oPerimetro= arriValores[iPosicion];
                    MostrarPerimetroSeleccionado(oPerimetro);
                    CameraUpdate oCameraUpdate= null;
                    oCameraUpdate= CameraUpdateFactory.newLatLngZoom(new LatLng(oPerimetro.dLatitud, oPerimetro.dLongitud), 15);
                    // Animates to zoom 15 over 2500 ms, then opens the info window, which also
                    // selects the perimeter through the adapter.
                    mapa.animateCamera(oCameraUpdate, 2500, null);
                    if (oPerimetro.oMarcador!=null){
                        oPerimetro.oMarcador.showInfoWindow();
                    }
                }
            });
            AlertDialog alert= builder.create();
            alert.show();
        } catch (Exception e) { oLog.Escribir(e.toString()); MostrarToast(e.toString()); }
    }

    /**
     * A null argument, or an id no longer in the list, shows the default title, clears the tag and
     * hides modify and delete. INVISIBLE keeps their space in the layout.
     */
    private void MostrarPerimetroSeleccionado(clsPerimetro oPerimetro){
        // The selection is the loaded perimeter with that id: the list is read again after each change.
        if (oPerimetro!=null) oPerimetro=BuscarPerimetro(oPerimetro.iPerimetro);
        if (oPerimetro==null){
            lblPerimetros.setText(getString(R.string.Geoerimetros));
            llPerimetros.setTag(null);
            imgModificar.setVisibility(View.INVISIBLE);
            imgEliminar.setVisibility(View.INVISIBLE);
        }else {
            lblPerimetros.setText(oPerimetro.sNombre);
            llPerimetros.setTag(oPerimetro);
            imgModificar.setVisibility(View.VISIBLE);
            imgEliminar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles requests sent by name under "Accion". "ReajustarZoomMaximo" only zooms out: at zoom
     * 17 with iAux 15 it animates to 15, while at zoom 12 it does nothing.
     */
    private Handler handlerRecibidorDeMensajes= new Handler(){ @Override public void handleMessage(Message msg) {
        Bundle bundle= msg.getData();
        String sAux= bundle.getString("Accion");

        if (sAux.equalsIgnoreCase("ReajustarZoomMaximo")){
            int iAux= bundle.getInt("iAux");
            if (mapa.getCameraPosition().zoom > iAux){
                mapa.animateCamera(CameraUpdateFactory.zoomTo(iAux));
            }

        } else if (sAux.equalsIgnoreCase("MostrarAprendizajeGeoperimetros")){
            // The tutorial message arrives three seconds after onMapReady, so the fragment may no
            // longer be attached; in that case nothing is shown.
            if (getActivity()!=null){
                oLog.Escribir("Mostrando aprendizaje geoperímetros");
                Intent oIntent= new Intent(getActivity(), ActAprendizaje.class);
                oIntent.putExtra("iLayout", R.layout.layout_aprendizaje_geoperimetros);
                oIntent.putExtra("sNombreEnPreferencias", "bSeHaMostradoAprendizajeGeoperimetros");
                oIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(oIntent);
            }
        }
    }};
    /**
     * Queues an action name plus a text value, stored under "sAux", for the handler.
     */
    private void EnviarMensajeGUI(String sMensaje, String sAux){
        Message msg= new Message();
        Bundle bundle= new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putString("sAux", sAux);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }
    /**
     * Queues only the action name, delivered after lDelay milliseconds.
     */
    private void EnviarMensajeGUIDelayed(String sMensaje, long lDelay){
        Message msg= new Message();
        Bundle bundle= new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessageDelayed(msg, lDelay);
    }
    /**
     * Queues an action name plus an integer under "iAux", the key the "ReajustarZoomMaximo" branch
     * reads.
     */
    private void EnviarMensajeGUI(String sMensaje, int iAux){
        Message msg= new Message();
        Bundle bundle= new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putInt("iAux", iAux);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }
    /**
     * Posts the toast to the main looper, so it can be called from the worker threads that launch
     * the edit screen; short duration, default position.
     */
    public void MostrarToastNuevo(final String sMensajeNuevo){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast1 = Toast.makeText(getActivity(), sMensajeNuevo, Toast.LENGTH_SHORT);
                toast1.show();
            }
        });
    }

}
