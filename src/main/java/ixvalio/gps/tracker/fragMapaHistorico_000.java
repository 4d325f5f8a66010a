/*
 * Shows the stored position history of the tracked devices on a Google map, over a from–to range
 * held as universal date-time longs in the tags of two labels. MostrarMapa clears the map and has
 * InicializarBarraDeTiempo split the range into at most about fifty equal intervals on a seek bar.
 * A worker thread then runs TareaMostrarMapa, which for each visible device queries tbPosiciones,
 * merges nearby consecutive points and keeps the latest point per device per interval. It then
 * posts marker and polyline drawing to the UI thread. Moving the bar calls RedibujarMarcadores,
 * which gives the chosen interval photo markers with accuracy circles and gives every other
 * interval small route markers. Worker threads reach the UI through handlerRecibidorDeMensajes.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class fragMapaHistorico_000 extends Fragment {
    /**
     * Request codes for startActivityForResult; onActivityResult tells the picker screens apart by
     * these values.
     */
    private static final int ACTIVITY_RESULT_SELECCIONAR_DISPOSITIVOS_PARA_MOSTRAR=1001;
    private static final int ACTIVITY_RESULT_SELECCIONAR_COLORES_DE_DISPOSITIVOS=1002;
    private static final int ACTIVITY_RESULT_SELECCIONAR_FECHA_HORA_DESDE=1005;
    private static final int ACTIVITY_RESULT_SELECCIONAR_FECHA_HORA_HASTA=1006;

    private Handler handlerTimer = new Handler();
    /**
     * Static entry point through which other screens send messages such as "RefrescarMapa" or
     * "DarFocoADispositivo". It points at this fragment's handler from onCreateView until
     * onDestroyView, and only while this fragment is the one that set it.
     */
    public static Handler handlerAux;
    SharedPreferences oSharedPreferences;
    static String sUsuarioControlado="";
    ViewGroup root;
    TextView lblMostrarDesde;
    TextView lblMostrarHasta;
    SeekBar seekBarraDeTiempo;
    TextView lblFechaHoraSeleccionada;
    ImageView imgIzquierda;
    ImageView imgDerecha;
    ImageView imgModoDeMapa;
    ImageView imgFocoAUsuario;
    ImageView imgActualizar;
    LinearLayout llPrincipal;
    Spinner spinUsuarios;
    clsLog oLog;
    GoogleMap mapa;
    /**
     * Set true in onResume and false in onPause.
     */
    boolean bPantallaVisible=false;
    /**
     * One fade animation object shared by every tappable label and arrow as click feedback.
     */
    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1, .1f);
    /**
     * The wait dialog opened by MostrarMapa. It is updated by "ProgressDialog" messages and closed
     * and nulled by "CancelarProgressDialog", so a null here means no load is running.
     */
    ProgressDialog prgdlg = null;
    /**
     * Markers added while drawing tracks; the delayed camera step reads them to fit the view and
     * then empties the list.
     */
    ArrayList<Marker> cMarcadoresMostrados = new ArrayList<Marker>();
    /**
     * One entry per seek-bar step, rebuilt by InicializarBarraDeTiempo on every MostrarMapa. Each
     * entry's hashmap keeps at most one position per device id.
     */
    clsIntervalo arrIntervalos[];
    AlertDialog.Builder builder;

    /**
     * The context argument is not used; the fragment is created with no arguments and reads its
     * state from ActPrincipal and shared preferences.
     */
    public static Fragment newInstance(Context context) {
        fragMapaHistorico_000 f = new fragMapaHistorico_000();
        return f;
    }
    @Override
    public void onPause() {
        super.onPause();
        bPantallaVisible = false;
    }
    @Override
    public void onResume() {
        super.onResume();
        bPantallaVisible=true;
    }
    /**
     * Builds the screen. It inflates the layout, registers this fragment and its handler in the
     * statics of ActPrincipal, sets or restores the date range, builds the route icons, and then
     * starts the first load. If inflation fails, the main screen is asked to show settings and
     * then the live map, and null is returned. If no map is available, the view is returned before
     * any label is wired.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        oLog = new clsLog(getActivity(), "Main.txt");
        oLog.Escribir("fragclsMapa.onCreateView 1 " +savedInstanceState);
        // Makes the framework call onCreateOptionsMenu, so the search, devices, colours and
        // map-style actions appear.
        setHasOptionsMenu(true);
        try {
            root = (ViewGroup) inflater.inflate(R.layout.layout_frag_mapa_historico, null);
        } catch (Exception ex) {
            oLog.Escribir(ex.toString());
            MostrarToast(ex.toString());
            EnviarMensajeAMenuInicio("MostrarConfiguracion");
            EnviarMensajeAMenuInicio("MostrarMapa");
            return null;
        }
        // A plain back from the hosting activity then reports cancelled, unless something sets the
        // result later.
        getActivity().setResult(Activity.RESULT_CANCELED);
        // Publishes this fragment as the current one, so code that only knows ActPrincipal can
        // find it and call its public methods.
        ActPrincipal.sPosicionActual = "MapaHistorico";
        ActPrincipal.oFragmentoActual = this;
        // From this point on, messages sent to the static handlerAux reach this instance's
        // handlerRecibidorDeMensajes.
        handlerAux = handlerRecibidorDeMensajes;
        oSharedPreferences = this.getActivity().getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        oLog.Escribir("getting map");
        try {
            SupportMapFragment oSupportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            if (oSupportMapFragment == null) {
                oLog.Escribir("oSupportMapFragment not available");
                MostrarToast("oSupportMapFragment not available");
                return root;
            }
            if (mapa==null){
                oLog.Escribir("Map not available");
                MostrarToast("Map not available");
                return root;
            }


        } catch (Exception ex) {
            oLog.Escribir(ex.toString());
            MostrarToast(ex.toString());
            return root;
        }

        mapa.getUiSettings().setZoomControlsEnabled(true);
        mapa.setInfoWindowAdapter(new MyInfoWindowAdapter());
        lblMostrarDesde=(TextView) root.findViewById(R.id.lblMostrarDesde);
        lblMostrarHasta=(TextView) root.findViewById(R.id.lblMostrarHasta);
        seekBarraDeTiempo=(SeekBar) root.findViewById(R.id.seekBarraDeTiempo);
        lblFechaHoraSeleccionada=(TextView) root.findViewById(R.id.lblFechaHoraSeleccionada);
        imgIzquierda=(ImageView) root.findViewById(R.id.imgIzquierda);
        imgDerecha=(ImageView) root.findViewById(R.id.imgDerecha);
        lblMostrarDesde.setOnClickListener(onlblMostrarDesde);
        lblMostrarHasta.setOnClickListener(onlblMostrarHasta);
        imgIzquierda.setOnClickListener(onimgIzquierda);
        imgDerecha.setOnClickListener(onimgDerecha);
        int iIntervaloParaSeleccionar;
        if (savedInstanceState == null) {
            // Fresh start: the range ends at the current time rounded to 15 minutes and starts
            // iMaxMinutosParaMostrar minutes earlier. With 1440 the range spans 24 hours, which
            // InicializarBarraDeTiempo cuts into 36 steps of 40 minutes.
            long lMilisegundosMostrarDesde = clsGlobal.AhoraRedondeadoA15minutos() - ActPrincipal.oPreferencias.iMaxMinutosParaMostrar * 60 * 1000;
            long lMilisegundosMostrarHasta = clsGlobal.AhoraRedondeadoA15minutos();
            // The tag keeps the raw universal value that the SQL query and the interval builder
            // read; the text is only the formatted copy shown to the user.
            lblMostrarDesde.setTag(clsGlobal.ObtenerFechaHoraUniversal(lMilisegundosMostrarDesde));
            String sAux = clsGlobal.FormatearFechaHoraUniversal(getActivity(), clsGlobal.ObtenerFechaHoraUniversal(lMilisegundosMostrarDesde));
            lblMostrarDesde.setText(sAux);
            lblMostrarHasta.setTag(clsGlobal.ObtenerFechaHoraUniversal(lMilisegundosMostrarHasta));
            sAux = clsGlobal.FormatearFechaHoraUniversal(getActivity(), clsGlobal.ObtenerFechaHoraUniversal(lMilisegundosMostrarHasta));
            lblMostrarHasta.setText(sAux);
            // Integer.MAX_VALUE is the marker for "select the last interval" in TareaMostrarMapa,
            // not a real bar position.
            iIntervaloParaSeleccionar = Integer.MAX_VALUE;
        } else {
            // After recreation, the range and the bar position come from the keys written by
            // onSaveInstanceState.
            lblMostrarDesde.setTag(savedInstanceState.getLong("lFechaHoraUniversalMostrarDesde"));
            String sAux = clsGlobal.FormatearFechaHoraUniversal(getActivity(), savedInstanceState.getLong("lFechaHoraUniversalMostrarDesde"));
            lblMostrarDesde.setText(sAux);
            lblMostrarHasta.setTag(savedInstanceState.getLong("lFechaHoraUniversalMostrarHasta"));
            sAux = clsGlobal.FormatearFechaHoraUniversal(getActivity(), savedInstanceState.getLong("lFechaHoraUniversalMostrarHasta"));
            lblMostrarHasta.setText(sAux);
            iIntervaloParaSeleccionar = savedInstanceState.getInt("iIntervaloParaSeleccionar");
        }
        // Route icons must exist before drawing starts, because ConfigurarMarcadorDeRecorrido sets
        // each marker's icon from bmpMarcadorDeRecorrido.
        CrearMarcadoresDeRecorrido();
        oLog.Escribir("Refrescando mapa");
        // Moves the camera to fit the loaded markers and selects the requested interval, or the
        // last one if the marker value was given.
        MostrarMapa(true, iIntervaloParaSeleccionar);
        // -1 means no map type has been stored yet; normal is then stored, so the style dialog can
        // preselect it next time.
        int iModoMapa = clsGlobalSharedPreferences.ObtenerValor(getActivity(), "iModoMapa", -1);
        if (iModoMapa == -1) {
            iModoMapa = mapa.MAP_TYPE_NORMAL;
            clsGlobalSharedPreferences.GuardarValor(getActivity(), "iModoMapa", iModoMapa);
        }
        mapa.setMapType(iModoMapa);
        boolean bSeHaMostradoAprendizajeHistorico = clsGlobalSharedPreferences.ObtenerValor(getActivity(), "bSeHaMostradoAprendizajeHistorico", false);
        oLog.Escribir("bSeHaMostradoAprendizajeHistorico=" + bSeHaMostradoAprendizajeHistorico);

        // The tutorial screen is opened only while the preference is false; the name of that
        // preference is passed along in the intent.
        if (!bSeHaMostradoAprendizajeHistorico) {
            oLog.Escribir("Mostrando aprendizaje histórico");
            Intent oIntent = new Intent(getActivity(), ActAprendizaje.class);
            oIntent.putExtra("iLayout", R.layout.layout_aprendizaje_mapa_historico);
            oIntent.putExtra("sNombreEnPreferencias", "bSeHaMostradoAprendizajeHistorico");
            oIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(oIntent);
        }
        oLog.Escribir("fin de onCreateView");
        return root;
    }
    /**
     * Keeps the range tags and the current bar position, so onCreateView can rebuild the same view
     * after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Without a map onCreateView stops before the labels: there is nothing to keep.
        if (lblMostrarDesde == null) return;
        savedInstanceState.putLong("lFechaHoraUniversalMostrarDesde", (long) lblMostrarDesde.getTag());
        savedInstanceState.putLong("lFechaHoraUniversalMostrarHasta", (long) lblMostrarHasta.getTag());
        // The bar progress is stored as the interval to reselect; it replaces the
        // Integer.MAX_VALUE marker used on a fresh start.
        savedInstanceState.putInt("iIntervaloParaSeleccionar", seekBarraDeTiempo.getProgress());
    }
    /**
     * Builds one small route icon per device. The blue of the base drawable is recoloured with a
     * lightened copy of the device's route colour, and the result is scaled to 15 by 15 dp. It
     * must run again when colours change.
     */
    void CrearMarcadoresDeRecorrido(){
        for(clsDispositivo oDispositivo:ActPrincipal.cDispositivos) {
            // Lightens the route colour by a factor of 0.2, so route dots stand apart from the
            // darker track line drawn in the same colour.
            int iColor=clsGlobalBitmap.AclararColor(oDispositivo.iColorDeRecorrido, 0.2f);
            Drawable d;
            // Resources.getDrawable with a theme exists only from API 21, so older systems use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                d = getResources().getDrawable(R.drawable.v5_marcador_azul_recorrido, getActivity().getTheme());
            } else {
                d = getResources().getDrawable(R.drawable.v5_marcador_azul_recorrido);
            }
            Bitmap bmp = clsGlobal.ConvertirDrawableToBitmap(clsGlobalBitmap.ReemplazarColor(d,  Color.BLUE, iColor));
            // ConvertirDPenPX(15) gives 15 px at density 1.0 and 30 px at density 2.0.
            bmp=clsGlobalBitmap.getResizedBitmap(bmp, ConvertirDPenPX(15), ConvertirDPenPX(15));
            oDispositivo.bmpMarcadorDeRecorrido=bmp;
        }
    }
    /**
     * Detaches the handler and removes the nested map fragment. An IllegalStateException, such as
     * one from committing after the state was saved, is caught and left without further action.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static handler stops reaching this screen once it is left.
        if (handlerAux == handlerRecibidorDeMensajes) handlerAux = null;
        try {
            SupportMapFragment fragment = (SupportMapFragment) (getActivity().getSupportFragmentManager().findFragmentById(R.id.map));
            if (fragment != null)
                getFragmentManager().beginTransaction().remove(fragment).commit();
        } catch (IllegalStateException ex) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_frag_mapa_historial, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Handles the action-bar entries; any other id goes to the superclass, whose result is
     * returned instead of true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        int id = item.getItemId();
        if (id == R.id.actionbar_Buscar) {
            SeleccionarDispositivoParaBuscar();
        } else if (id == R.id.actionbar_Mostrar) {
            SeleccionarDispositivosParaMostrar();
        } else if (id == R.id.actionbar_Colores) {
            SeleccionarColores();
        } else if (id == R.id.actionbar_EstiloDeMapa) {
            SeleccionarEstiloDeMapa();
        } else if (id == R.id.actionbar_MapaNormal) {
            // Asks the main screen through its handler to switch to the live map.
            EnviarMensajeAMenuInicio("MostrarMapa");
        } else {
            return super.onOptionsItemSelected(item);
        }
        return bRet;
    }


    /**
     * Clears the map, checks the range and rebuilds the bar. Loading then starts on a worker
     * thread behind a progress dialog. The two arguments are handed through to TareaMostrarMapa.
     * An exception while reading the label tags shows a toast and stops without loading anything.
     */
    private void MostrarMapa(boolean bMoverCamaraAUltimasPosiciones, int iIntervaloParaSeleccionar) {
        if (mapa==null){
            oLog.Escribir("Map not available");
            MostrarToast("Map not available");
        }else {
            // Removes every marker, line and circle from the previous load before new ones are
            // drawn.
            mapa.clear();
            long lMostrarDesde, lMostrarHasta;
            try {
                lMostrarDesde = (long) lblMostrarDesde.getTag();
                lMostrarHasta = (long) lblMostrarHasta.getTag();
            } catch (Exception ex) {
                MostrarToast(ex.toString() + "\n'" + lblMostrarDesde.getTag() + "'\n'" + lblMostrarHasta.getTag() + "'");
                return;
            }
            // Equal or reversed limits only show a toast; the old intervals and the cleared map
            // stay as they are.
            if (lMostrarDesde >= lMostrarHasta) {
                MostrarToast("Start time should be earlier than end time");
            } else {
                // Must run before the worker starts, because TareaMostrarPosiciones sorts rows
                // into arrIntervalos and a fresh array starts with empty hashmaps.
                InicializarBarraDeTiempo(lMostrarDesde, lMostrarHasta);
                // A range under five minutes yields no intervals, and arrIntervalos becomes null,
                // so nothing is loaded.
                if (arrIntervalos != null && arrIntervalos.length != 0) {
                    prgdlg = ProgressDialog.show(getActivity(), "", getString(R.string.PorFavorEspere));
                    // Rotation stays locked while loading; the "CancelarProgressDialog" message
                    // sent at the end of the worker unlocks it.
                    clsGlobal.BloquearRotacion(getActivity());
                    // Work runs off the UI thread because of the database queries and the
                    // per-device sleeps in TareaMostrarPosiciones.
                    new Thread() {
                        public void run() {
                            TareaMostrarMapa(bMoverCamaraAUltimasPosiciones, iIntervaloParaSeleccionar);
                            EnviarMensajeGUI("CancelarProgressDialog");
                        }
                    }.start();
                } else {
                    MostrarToast("No interval");
                }
            }
        }
    }

    /**
     * Runs on the worker thread. It loads every device that is marked for history and enabled in
     * some circle, one after another. It then starts two delayed UI steps: one selects an
     * interval, and one fits the camera around the drawn markers. Each device load has already
     * queued its drawing Runnable on the UI thread before these steps start, so their later posts
     * run after the markers exist.
     */
    private void TareaMostrarMapa(final boolean bMoverCamaraAUltimasPosiciones,final int iIntervaloParaSeleccionar) {
        if (getActivity()==null){
            oLog.Escribir("getActivity()==null en MostrarMapa");
            return;
        }
        final long lMostrarDesde = (long) lblMostrarDesde.getTag();
        final long lMostrarHasta = (long) lblMostrarHasta.getTag();
        int iUsuariosMostrados = 0;
            // Emptied before loading, so the camera fit covers only markers from this load.
            cMarcadoresMostrados.clear();
            // A device is counted only when both flags are set; with none counted, a "no devices"
            // toast is shown.
            for (clsDispositivo oDispositivo : ActPrincipal.cDispositivos) {
                if (oDispositivo.bMostrarEnHistorico) {
                    if (oDispositivo.bEstaHabilitadoEnAlgunCirculo) {
                        TareaMostrarPosiciones(oDispositivo, lMostrarDesde, lMostrarHasta);
                        iUsuariosMostrados++;
                    }
                }
            }
        if (iUsuariosMostrados == 0) {
            MostrarToast(getString(R.string.NoHayDispositivosQueMostrar));
        }
        // Redibujar marcadores
        new Thread() {
            public void run() {
                // The one-second wait gives the UI queue time to run the drawing Runnables posted
                // earlier.
                clsGlobal.Sleep(1000);
                Activity oActividad = getActivity();
                if (oActividad == null) return; // the screen was left meanwhile
                oActividad.runOnUiThread(new Runnable() {
                    public void run() {
                        // Replaces the Integer.MAX_VALUE marker with the bar maximum. A restored
                        // index is used as given, and an index past the end makes
                        // RedibujarMarcadores return 0.
                        int iIntervalo=(iIntervaloParaSeleccionar==Integer.MAX_VALUE?seekBarraDeTiempo.getMax():iIntervaloParaSeleccionar);
                        int iMarcadoresSeleccionados=RedibujarMarcadores(iIntervalo);
                        // If the last interval has no position to select, this falls back to the
                        // one before it. That only happens when the caller asked for the default
                        // and not for a restored position. With a single interval there is no
                        // interval before it, and nothing is selected.
                        if (iMarcadoresSeleccionados==0 && iIntervaloParaSeleccionar==Integer.MAX_VALUE && seekBarraDeTiempo.getMax()>0){
                            int iPenultimaPosicion = seekBarraDeTiempo.getMax()-1;
                            seekBarraDeTiempo.setProgress(iPenultimaPosicion);
                            String sFechasDeIntervalo=FechasDeIntervaloATexto(arrIntervalos[iPenultimaPosicion].lMilisegundoDesde, arrIntervalos[iPenultimaPosicion].lMilisegundoHasta);
                            lblFechaHoraSeleccionada.setText(sFechasDeIntervalo);
                            RedibujarMarcadores(iPenultimaPosicion);
                        }
                    }
                });
            }
        }.start();
        // Only when the caller asked for camera movement and at least one marker has been
        // recorded; "RefrescarMapa" passes false here.
        if (bMoverCamaraAUltimasPosiciones && cMarcadoresMostrados.size() >= 1) {
                new Thread() {
                    public void run() {
                        clsGlobal.Sleep(1000);
                        Activity oActividad = getActivity();
                        if (oActividad == null) return; // the screen was left meanwhile
                        oActividad.runOnUiThread(new Runnable() {
                            public void run() {
                                if (!cMarcadoresMostrados.isEmpty()) {
                                    // Crear una camara que encapsule todos los marcadores
                                    LatLngBounds.Builder oLatLngBoundsBuilder = new LatLngBounds.Builder();
                                    // Builds a box around every recorded marker position. The list
                                    // is then cleared, so a later load starts from empty.
                                    for (Marker oMarker : cMarcadoresMostrados) {
                                        oLatLngBoundsBuilder.include(oMarker.getPosition());
                                    }
                                    cMarcadoresMostrados.clear();
                                    LatLngBounds oLatLngBounds;
                                    try {
                                        oLatLngBounds = oLatLngBoundsBuilder.build();
                                    } catch (Exception ex) {
                                        return;
                                    }
                                    // A wide spread fits the whole box with 150 px padding. Points
                                    // closer together than 100 on the clsGlobal.DistanceBetween
                                    // scale get a fixed street zoom of 18 instead, which is
                                    // centred on the north-east corner of the box.
                                    if (DistanciaEntreNEySW(oLatLngBounds) > 100) {
                                        int padding = 150;
                                        CameraUpdate oCameraUpdate = CameraUpdateFactory.newLatLngBounds(oLatLngBounds, padding);
                                        mapa.animateCamera(oCameraUpdate);
                                    } else {
                                        CameraUpdate oCameraUpdate = CameraUpdateFactory.newLatLngZoom(oLatLngBounds.northeast, 18f);
                                        mapa.animateCamera(oCameraUpdate);
                                    }
                                }
                            }
                        });
                    }
                }.start();
        }
    }
    /**
     * Diagonal of a bounds box, from its north-east to its south-west corner, as measured by
     * clsGlobal.DistanceBetween.
     */
    double DistanciaEntreNEySW(LatLngBounds oLatLngBounds) {
        Location oLocationNE = new Location("NorthEast");
        oLocationNE.setLatitude(oLatLngBounds.northeast.latitude);
        oLocationNE.setLongitude(oLatLngBounds.northeast.longitude);
        Location oLocationSW = new Location("SouthWest");
        oLocationSW.setLatitude(oLatLngBounds.southwest.latitude);
        oLocationSW.setLongitude(oLatLngBounds.southwest.longitude);
        return clsGlobal.DistanceBetween(oLocationNE, oLocationSW);
    }
    /**
     * Opens the info window of the device's last marker and zooms there. A device id that is not
     * found, or a device with no last marker, only gives a toast. Reached directly or through the
     * "DarFocoADispositivo" handler message.
     */
    public void DarFocoADispositivo(String sDeviceId) {
        oLog.Escribir("fragMapa.DarFocoADispositivo '" + sDeviceId+"'");
        if (getActivity()==null){
            oLog.Escribir("getActivity()==null en DarFocoADispositivo");
            return;
        }
        clsDispositivo oDispositivo = ObtenerDispositivo(sDeviceId);
        if (oDispositivo == null) {
            oLog.Escribir("null");
            MostrarToast("oDispositivo == null");
        } else if (oDispositivo.oUltimoMarcador == null) {
            oLog.Escribir("null (2)");
            String s=String.format(getString(R.string.NoHayPosicionValidaParaEsteDispositivo), oDispositivo.sAlias);
            MostrarToast(s);
        } else {
            oDispositivo.oUltimoMarcador.showInfoWindow();
            LatLng oLatLng = oDispositivo.oUltimoMarcador.getPosition();
            oLog.Escribir("animateCamera " + oLatLng.longitude + "," + oLatLng.latitude);
            // Zoom 15 first; the "ReajustarZoomMaximo" message with 18 only zooms out when the
            // camera is above 18 by the time the message is handled.
            CameraUpdate camUpd1 = CameraUpdateFactory.newLatLngZoom(oLatLng, 15);
            mapa.animateCamera(camUpd1);

            // Enviar mensaje con zoom máximo permitido
            new Thread() {
                public void run() {
                    EnviarMensajeGUI("ReajustarZoomMaximo", 18);
                }
            }.start();
        }
    }
    /**
     * Cuts the range into equal steps of 5, 10, 20, 40… minutes, doubling until there are at most
     * 50. It builds arrIntervalos with half-open millisecond bounds, sets the bar maximum to the
     * count minus one, installs the bar listener and selects the last step. Example: 103 minutes
     * gives 103/5 = 20 steps of 5 minutes covering the first 100 minutes. Rows in the last 3
     * minutes fall in no interval and are skipped.
     */
    void InicializarBarraDeTiempo(long _lMostrarDesde, long _lMostrarHasta){
        long lMostrarDesde=clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(_lMostrarDesde);
        long lMostrarHasta=clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(_lMostrarHasta);
        // The tags hold universal date-time values, so both are turned into milliseconds before
        // minutes are counted.
        long lMinutosAMostrar = ((lMostrarHasta - lMostrarDesde) / 1000) / 60;
        // Example with 1440 minutes: 1440/5 = 288, 1440/10 = 144 and 1440/20 = 72 are above 50;
        // 1440/40 = 36 is not, so the loop stops at 40-minute steps.
        int iMaxPasos=50;
        int iIntervaloEnMinutos=0;
        if (lMinutosAMostrar<0){
            return;
        }
        // Duplicar el tamaño del intervalo hasta que el número de pasos no supere iMaxPasos
        for (iIntervaloEnMinutos=5; (lMinutosAMostrar / iIntervaloEnMinutos)>iMaxPasos && iIntervaloEnMinutos<=(86400*31); iIntervaloEnMinutos*=2){

        }
        long iIntervaloEnMilisegundos;
        iIntervaloEnMilisegundos=iIntervaloEnMinutos*60*1000;
        // Integer division truncates, so any part of the range after the last full step is not
        // covered by any interval.
        int iMaximoParaBarraDeTiempo=(int) (lMinutosAMostrar / iIntervaloEnMinutos);
        if (iMaximoParaBarraDeTiempo<=0){
            MostrarToast("Max == 0");
            // The previous range's intervals go and the bar stops drawing them, so MostrarMapa
            // does not load against them.
            arrIntervalos=null;
            seekBarraDeTiempo.setOnSeekBarChangeListener(null);
            return;
        }
        // The bar runs from 0 to count−1, so each progress value is a valid index into
        // arrIntervalos.
        seekBarraDeTiempo.setMax(iMaximoParaBarraDeTiempo-1);
        arrIntervalos=new clsIntervalo[iMaximoParaBarraDeTiempo];
        for(int i=0;i<iMaximoParaBarraDeTiempo;i++){
            arrIntervalos[i]=new clsIntervalo();
            if(i==0){
                arrIntervalos[0].iIntervalo=0;
                arrIntervalos[0].lMilisegundoDesde=lMostrarDesde;
                arrIntervalos[0].lMilisegundoHasta=lMostrarDesde+iIntervaloEnMilisegundos;
            }else{
                arrIntervalos[i].iIntervalo=i;
                // Each interval starts where the previous one ended, so the intervals run back to
                // back with no gaps or overlaps.
                arrIntervalos[i].lMilisegundoDesde=arrIntervalos[i-1].lMilisegundoHasta;
                arrIntervalos[i].lMilisegundoHasta=arrIntervalos[i].lMilisegundoDesde+iIntervaloEnMilisegundos;
            }
        }
        seekBarraDeTiempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Kept so onStopTrackingTouch can redraw with the last value that onProgressChanged
            // saw.
            int iUltimaPosicionSeleccionada = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Fires for user drags, for the arrow buttons, for info-window taps and for
                // programmatic setProgress. Each call updates the caption and redraws the
                // selection.
                iUltimaPosicionSeleccionada = progressValue;
                clsIntervalo oIntervalo=arrIntervalos[iUltimaPosicionSeleccionada];
                String sFechasDeIntervalo=FechasDeIntervaloATexto(oIntervalo.lMilisegundoDesde, oIntervalo.lMilisegundoHasta);
                lblFechaHoraSeleccionada.setText(sFechasDeIntervalo);
                RedibujarMarcadores(iUltimaPosicionSeleccionada);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A second redraw with the same index normally finds nothing to change, because
                // those markers are already flagged as selected.
                RedibujarMarcadores(iUltimaPosicionSeleccionada);
            }
        });
        // Starts on the newest interval. The caption is set here directly as well, because
        // setProgress only notifies the listener when the value changes.
        int iUltimaPosicion=iMaximoParaBarraDeTiempo-1;
        seekBarraDeTiempo.setProgress(iUltimaPosicion);
        String sFechasDeIntervalo=FechasDeIntervaloATexto(arrIntervalos[iUltimaPosicion].lMilisegundoDesde, arrIntervalos[iUltimaPosicion].lMilisegundoHasta);
        lblFechaHoraSeleccionada.setText(sFechasDeIntervalo);
    }
    /**
     * Builds the two-line caption for an interval. Both millisecond ends are turned into 14-digit
     * universal strings read as yyyyMMddHHmmss. A day that matches today or yesterday is replaced
     * by a localised word; any other day is written in the long locale date. When both days match
     * the result is "Today\n10:00-10:40"; otherwise each line carries its own day and time.
     */
    String FechasDeIntervaloATexto(long lMilisegundoDesde, long lMilisegundoHasta){
        String sFechaHoraUniversalDesde=""+clsGlobal.ObtenerFechaHoraUniversal(lMilisegundoDesde);
        String sFechaHoraUniversalHasta=""+clsGlobal.ObtenerFechaHoraUniversal(lMilisegundoHasta);
        String sRet;
        // Any result that is not 14 characters, or any field that fails to parse, gives the raw
        // values joined by a space instead.
        if (sFechaHoraUniversalDesde.length()==14 && sFechaHoraUniversalHasta.length()==14){
            // Today and yesterday are taken from the clock now, so a caption built just before
            // midnight can change its day word later.
            String sHoy=clsGlobal.ObtenerFechaUniversal(java.lang.System.currentTimeMillis());
            String sAyer=clsGlobal.ObtenerFechaUniversal(java.lang.System.currentTimeMillis()-86400000L);
            int iAno, iMes, iDia, iHora, iMinuto, iSegundo;
            Calendar oFechaDesde;

            try {
                iAno=Integer.parseInt(sFechaHoraUniversalDesde.substring(0, 4));
                // Calendar months count from zero, so the month read from positions 4–6 is lowered
                // by one.
                iMes=Integer.parseInt(sFechaHoraUniversalDesde.substring(4, 6))-1;
                iDia=Integer.parseInt(sFechaHoraUniversalDesde.substring(6, 8));
                iHora=Integer.parseInt(sFechaHoraUniversalDesde.substring(8, 10));
                iMinuto=Integer.parseInt(sFechaHoraUniversalDesde.substring(10, 12));
                iSegundo=Integer.parseInt(sFechaHoraUniversalDesde.substring(12, 14));
                oFechaDesde=Calendar.getInstance();
                oFechaDesde.set(iAno, iMes, iDia, iHora, iMinuto, iSegundo);
            }catch(Exception ex) {
                return sFechaHoraUniversalDesde+" "+sFechaHoraUniversalHasta;
            }
            String sFechaDesde;
            // A prefix match against the universal date of today tells whether the start lies on
            // the current day.
            if(sFechaHoraUniversalDesde.startsWith(sHoy)){
                sFechaDesde=getString(R.string.Hoy);
            }else if(sFechaHoraUniversalDesde.startsWith(sAyer)){
                sFechaDesde=getString(R.string.Ayer);
            }else {
                Locale oLocale = getResources().getConfiguration().locale;
                DateFormat oDateFormat = DateFormat.getDateInstance(DateFormat.LONG, oLocale);
                sFechaDesde = oDateFormat.format(oFechaDesde.getTime());
            }

            Calendar oFechaHasta;
            try {
                iAno=Integer.parseInt(sFechaHoraUniversalHasta.substring(0, 4));
                iMes=Integer.parseInt(sFechaHoraUniversalHasta.substring(4, 6))-1;
                iDia=Integer.parseInt(sFechaHoraUniversalHasta.substring(6, 8));
                iHora=Integer.parseInt(sFechaHoraUniversalHasta.substring(8, 10));
                iMinuto=Integer.parseInt(sFechaHoraUniversalHasta.substring(10, 12));
                iSegundo=Integer.parseInt(sFechaHoraUniversalHasta.substring(12, 14));
                oFechaHasta=Calendar.getInstance();
                oFechaHasta.set(iAno, iMes, iDia, iHora, iMinuto, iSegundo);
            }catch(Exception ex) {
                return sFechaHoraUniversalDesde+" "+sFechaHoraUniversalHasta;
            }
            String sFechaHasta;
            if(sFechaHoraUniversalHasta.startsWith(sHoy)){
                sFechaHasta=getString(R.string.Hoy);
            }else if(sFechaHoraUniversalHasta.startsWith(sAyer)){
                sFechaHasta=getString(R.string.Ayer);
            }else {
                Locale oLocale = getResources().getConfiguration().locale;
                DateFormat oDateFormat = DateFormat.getDateInstance(DateFormat.LONG, oLocale);
                sFechaHasta = oDateFormat.format(oFechaHasta.getTime());
            }
            String sHoraDesde;
            String sHoraHasta;
            // Follows the system 12/24-hour setting for both ends.
            if (android.text.format.DateFormat.is24HourFormat(getActivity())) {
                    sHoraDesde = android.text.format.DateFormat.format("kk:mm", oFechaDesde.getTime()).toString();
                    sHoraHasta = android.text.format.DateFormat.format("kk:mm", oFechaHasta.getTime()).toString();
            } else {
                    sHoraDesde = android.text.format.DateFormat.format("h:mm aa", oFechaDesde.getTime()).toString();
                    sHoraHasta = android.text.format.DateFormat.format("h:mm aa", oFechaHasta.getTime()).toString();
            }

            // Different day words give one "day, time" line per end; the same day is shown once
            // with a time range under it.
            if(!sFechaDesde.equals(sFechaHasta)){
                sRet=sFechaDesde+", "+sHoraDesde+"\n"+sFechaHasta+", "+sHoraHasta;
            }else{
                sRet=sFechaDesde+"\n"+sHoraDesde+"-"+sHoraHasta;
            }
        }else{
            // A malformed universal value is shown as it is, not dropped.
            sRet=sFechaHoraUniversalDesde+" "+sFechaHoraUniversalHasta;
        }
        return sRet;
    }

    /**
     * First it turns every selected position outside the chosen interval back into a route marker.
     * Then it makes each not-yet-selected position inside it a selected marker. The return value
     * counts only the positions newly selected in this call; positions already selected, or whose
     * device id is not in ActPrincipal.cDispositivos, are not counted.
     */
    int RedibujarMarcadores(int iUltimaPosicionSeleccionada){
        int iMarcadoresSeleccionados=0;
        for(int iIntervalo=0; iIntervalo < arrIntervalos.length; iIntervalo++){
            clsIntervalo oIntervalo=arrIntervalos[iIntervalo];
            if(iIntervalo!=iUltimaPosicionSeleccionada){
                // Dibujar seleccionados como marcadores no seleccionados
                for (Map.Entry<String, clsPosicionParaHistorico> oMap : oIntervalo.hashmapPosicion.entrySet()) {
                    clsPosicionParaHistorico oPosicion = oMap.getValue();
                    // Only markers flagged as selected are reset, so a bar move touches the
                    // previously selected interval and not every marker on the map.
                    if (oPosicion.bPosicionSeleccionada==true) {
                        clsDispositivo oDispositivo = ObtenerDispositivo(oMap.getKey());
                        if (oDispositivo != null) {
                            ConfigurarMarcadorDeRecorrido(oPosicion.oMarcador, oDispositivo, oPosicion, iIntervalo);
                        }
                    }
                }
            }
        }
        // Redibujar los marcadores seleccionados
        clsIntervalo oIntervalo;
        // An out-of-range index lands here and is treated as "nothing selected".
        try{
            oIntervalo=arrIntervalos[iUltimaPosicionSeleccionada];
        }catch(Exception ex){
            oLog.Escribir("eooo: "+ex.toString());
            return 0;
        }
        for (Map.Entry<String, clsPosicionParaHistorico> oMap : oIntervalo.hashmapPosicion.entrySet()) {
            clsPosicionParaHistorico oPosicion = oMap.getValue();
            // Skipping positions already selected keeps a repeated call from adding a second
            // accuracy circle.
            if (oPosicion.bPosicionSeleccionada == false) {
                clsDispositivo oDispositivo = ObtenerDispositivo(oMap.getKey());
                if (oDispositivo != null) {
                    ConfigurarMarcadorSeleccionado(oPosicion.oMarcador, oDispositivo, oPosicion, iUltimaPosicionSeleccionada);
                    iMarcadoresSeleccionados++;
                }
            }
        }
        return iMarcadoresSeleccionados;
    }

    /**
     * Linear search by device id; null when no device matches.
     */
    clsDispositivo ObtenerDispositivo(String sDeviceId) {
        for (clsDispositivo oDispositivo : ActPrincipal.cDispositivos) {
            if (oDispositivo.sDeviceId.equals(sDeviceId)) {
                return oDispositivo;
            }
        }
        return null;
    }
    /**
     * Same search as ObtenerDispositivo, but returns the alias, and an empty string when nothing
     * matches.
     */
    String ObtenerAliasDeDispositivo(String sDeviceId) {
        for (clsDispositivo oDispositivo : ActPrincipal.cDispositivos) {
            if (oDispositivo.sDeviceId.equals(sDeviceId)) {
                return oDispositivo.sAlias;
            }
        }
        return "";
    }
    /**
     * Linear scan over half-open [desde, hasta) millisecond bounds. With 40-minute steps, a time
     * exactly at the end of interval 0 belongs to interval 1. Times outside all intervals give
     * null.
     */
    clsIntervalo ObtenerIntervalo(long lTiempo) {
        for (int i = 0; i < arrIntervalos.length; i++) {
            clsIntervalo intervalo = arrIntervalos[i];
            if (lTiempo >= intervalo.lMilisegundoDesde && lTiempo < intervalo.lMilisegundoHasta) {
                return intervalo;
            }
        }
        return null;
    }
    /**
     * Runs on the worker thread for one device. It reads the device's rows in the range by
     * ascending time and sorts each into its interval. It merges a point with the previous one
     * when they are closer than iDistanciaMinima metres. It keeps only the latest point per
     * interval, then posts drawing to the UI thread and waits two seconds. An empty result or a
     * failed query returns early.
     */
    void TareaMostrarPosiciones(final clsDispositivo oDispositivo, final long lFechaDesde, final long lFechaHasta) {
        oLog.Escribir("MostrarPosiciones 1 " + oDispositivo.sDeviceId);
        // Each device gets its own database object, which is closed on every exit path below.
        clsBaseDeDatos db = new clsBaseDeDatos(getActivity());
        // Progress text goes through the handler because this runs off the UI thread.
        EnviarMensajeGUI("ProgressDialog", getString(R.string.PorFavorEspere) + "\n" + oDispositivo.sAlias + "\n" + getString(R.string.Cargando));
        // Single quotes in the device id are doubled so the id stays inside the SQL string
        // literal. Both range ends are inclusive and compared in universal format.
        String sSQL = "SELECT * FROM tbPosiciones WHERE sDeviceId='" + String.valueOf(oDispositivo.sDeviceId).replace("'", "''") + "' AND lFechaHora>=" + lFechaDesde + " AND lFechaHora<=" + lFechaHasta + " ORDER BY lFechaHora  ";
        Cursor c = db.ObtenerQuery(sSQL);
        if (c == null) {
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
            return;
        } else if (c.getCount() == 0) {
            oLog.Escribir("No hay datos");
            c.close();
            db.Cerrar();
            return;
        }
        int iContador = 0, iTotalRegistros = c.getCount();
        oLog.Escribir("MostrarPosiciones 2. Hay " + iTotalRegistros);
        clsPosicionParaHistorico oPosicionAnterior = null;
        c.moveToFirst();
        do {
            iContador++;
            // Updates the progress text every 50 rows rather than on each row.
            if ((iContador % 50) == 0) {
                EnviarMensajeGUI("ProgressDialog", getString(R.string.PorFavorEspere) + "\n" + oDispositivo.sAlias + "\n" + iContador + "/" + iTotalRegistros);
            }
            long lFechaHoraUniversal=c.getLong(c.getColumnIndex("lFechaHora"));
            // Rows hold universal date-times while intervals hold milliseconds, so each row time
            // is converted before the interval lookup.
            long lFechaHoraEnMilisegundos=clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(lFechaHoraUniversal);
            clsIntervalo oIntervalo=ObtenerIntervalo(lFechaHoraEnMilisegundos);
            // Rows inside the SQL range but in the part that no interval covers are skipped; they
            // also do not become oPosicionAnterior.
            if(oIntervalo==null){
                continue;
            }
            clsPosicionParaHistorico oPosicionActual;
            try {
                oPosicionActual = new clsPosicionParaHistorico();
                oPosicionActual.lFechaHoraEntrada = c.getLong(c.getColumnIndex("lFechaHora"));
                oPosicionActual.lFechaHoraUltima = oPosicionActual.lFechaHoraEntrada;
                oPosicionActual.dLatitud = c.getFloat(c.getColumnIndex("dLatitud"));
                oPosicionActual.dLongitud = c.getFloat(c.getColumnIndex("dLongitud"));
                oPosicionActual.iPrecision = c.getInt(c.getColumnIndex("iPrecision"));
                oPosicionActual.sDireccion = c.getString(c.getColumnIndex("sDireccion"));
                if (oPosicionActual.sDireccion == null) oPosicionActual.sDireccion = ""; // looked up when its window opens
                oPosicionActual.oLocation = new Location("");
                oPosicionActual.oLocation.setLatitude(oPosicionActual.dLatitud);
                oPosicionActual.oLocation.setLongitude(oPosicionActual.dLongitud);
            } catch (Exception ex) {
                oLog.Escribir(ex.toString());
                continue;
            }
            // Each position keeps a link to its interval.
            oPosicionActual.oIntervalo=oIntervalo;
            // Calcular agrupamiento
            if (oPosicionAnterior != null) {
                double dDistancia = DistanciaEntreLocalizaciones(oPosicionActual.oLocation, oPosicionAnterior.oLocation);
                // Merge test against the previous accepted point, using the haversine distance in
                // metres and the user's minimum distance.
                if (dDistancia < ActPrincipal.oPreferencias.iDistanciaMinima) {
                    // A merged point keeps the first arrival time of its group, so its label can
                    // show an arrival-to-last-seen range.
                    oPosicionActual.lFechaHoraEntrada=oPosicionAnterior.lFechaHoraEntrada;
                    float dLatitudMedia=LatitudMedia(oPosicionActual.dLatitud, oPosicionActual.dLongitud, oPosicionAnterior.dLatitud, oPosicionAnterior.dLongitud);
                    oPosicionActual.dLongitud=LongitudMedia(oPosicionActual.dLatitud, oPosicionActual.dLongitud, oPosicionAnterior.dLatitud, oPosicionAnterior.dLongitud);
                    oPosicionActual.dLatitud=dLatitudMedia;
                    oPosicionActual.oLocation = new Location("");
                    oPosicionActual.oLocation.setLatitude(oPosicionActual.dLatitud);
                    oPosicionActual.oLocation.setLongitude(oPosicionActual.dLongitud);
                    // The link to the earlier point lets ModificarDatosPosicionHermana copy the
                    // new times and midpoint back into the points of the same stay.
                    oPosicionActual.oPosicionHermana=oPosicionAnterior;
                    try {
                        ModificarDatosPosicionHermana(oPosicionActual.oPosicionHermana, oPosicionActual.lFechaHoraEntrada, oPosicionActual.lFechaHoraUltima, oPosicionActual.dLatitud, oPosicionActual.dLongitud, 10);
                    } catch (Exception ex) {
                        oLog.Escribir("ModificarDatosPosicionHermana: " + ex.toString());
                    }
                }
            }
            // Remove-then-put means a later point in the same interval replaces the earlier one,
            // so only the interval's last point for this device is drawn.
            oIntervalo.hashmapPosicion.remove(oDispositivo.sDeviceId);
            oIntervalo.hashmapPosicion.put(oDispositivo.sDeviceId, oPosicionActual);
            oPosicionAnterior = oPosicionActual;
        } while (c.moveToNext());
        c.close();
        db.Cerrar();
        oLog.Escribir("MostrarPosiciones 3");
        if (mapa == null) {
            oLog.Escribir("Map not available");
            MostrarToast("Map not available");
        } else {
            EnviarMensajeGUI("ProgressDialog", getString(R.string.PorFavorEspere) + "\n" + oDispositivo.sAlias + "\n" + getString(R.string.Mostrando));
            // Drawing needs the UI thread. It walks the intervals in time order, adds one marker
            // per interval that has a point, and joins consecutive ones with a line.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    clsPosicionParaHistorico oPosicionAnterior = null;
                    for (int i=0;i < arrIntervalos.length;i++) {
                        clsIntervalo oIntervalo=arrIntervalos[i];
                        if(oIntervalo.hashmapPosicion==null){
                            continue;
                        }
                        clsPosicionParaHistorico oPosicion=oIntervalo.hashmapPosicion.get(oDispositivo.sDeviceId);
                        if(oPosicion==null){
                            continue;
                        }
                            // A new marker is added for each drawn position; the earlier load's
                            // markers were removed by mapa.clear in MostrarMapa.
                            oPosicion.oMarcador=mapa.addMarker(new MarkerOptions().position(new LatLng(oPosicion.dLatitud, oPosicion.dLongitud)));
                            ConfigurarMarcadorDeRecorrido(oPosicion.oMarcador, oDispositivo, oPosicion, i);
                        cMarcadoresMostrados.add(oPosicion.oMarcador);
                        // The line joins the drawn points of neighbouring non-empty intervals, so
                        // the track shows at most one point per step.
                        if(oPosicionAnterior!=null){
                            PolylineOptions oPolylineOptions = new PolylineOptions();
                            oPolylineOptions.add(new LatLng(oPosicionAnterior.dLatitud, oPosicionAnterior.dLongitud), new LatLng(oPosicion.dLatitud, oPosicion.dLongitud));
                            oPolylineOptions.width(4);
                            oPolylineOptions.color(clsGlobal.AdjustAlpha(oDispositivo.iColorDeRecorrido, 0.8f));
                            mapa.addPolyline(oPolylineOptions);
                        }
                        oPosicionAnterior=oPosicion;
                    }
                }
            });
            oLog.Escribir("Sleeping");
            // Gives the posted drawing time to run before the next device is loaded.
            clsGlobal.Sleep(2000);
            oLog.Escribir("Fin de espera");
            // Clears the device's live-map marker and circle references; DarFocoADispositivo reads
            // oUltimoMarcador afterwards.
            oDispositivo.oUltimoMarcador =null;
            oDispositivo.oUltimoCirculo =null;
            oLog.Escribir("MostrarPosiciones fin");
        }
    }
    /**
     * Copies one group's entry time, last time and coordinates into a chain of earlier linked
     * points. The depth argument counts down: a start value of 10 updates up to 11 points, and the
     * call stops once the count reaches 0 or the chain ends.
     */
    void ModificarDatosPosicionHermana(clsPosicionParaHistorico oPosicion, long lFechaHoraEntrada, long lFechaHoraUltima, float dLatitud, float dLongitud, int iIntentos) {
        oPosicion.lFechaHoraEntrada = lFechaHoraEntrada;
        oPosicion.lFechaHoraUltima = lFechaHoraUltima;
        oPosicion.dLatitud = dLatitud;
        oPosicion.dLongitud = dLongitud;
        if (iIntentos != 0 && oPosicion.oPosicionHermana != null) {
            ModificarDatosPosicionHermana(oPosicion.oPosicionHermana, lFechaHoraEntrada, lFechaHoraUltima, dLatitud, dLongitud, iIntentos - 1);
        }
    }
    /**
     * Latitude of the great-circle midpoint of two points, returned as a float. Example: (0, 0)
     * and (0, 2) give 0.
     */
    public float LatitudMedia(double lat1, double lon1, double lat2, double lon2) {
        double dLon = Math.toRadians(lon2 - lon1);
        double lat1rad = Math.toRadians(lat1);
        double lat2rad = Math.toRadians(lat2);
        double lon1rad = Math.toRadians(lon1);
        double Bx = Math.cos(lat2rad) * Math.cos(dLon);
        double By = Math.cos(lat2rad) * Math.sin(dLon);
        double lat3rad = Math.atan2(Math.sin(lat1rad) + Math.sin(lat2rad), Math.sqrt((Math.cos(lat1rad) + Bx) * (Math.cos(lat1rad) + Bx) + By * By));
        double lon3rad = lon1rad + Math.atan2(By, Math.cos(lat1rad) + Bx);

        double lat3 = Math.toDegrees(lat3rad);
        // The double is converted to float through its decimal text.
        return Float.parseFloat("" + lat3);
    }
    /**
     * Longitude of the same great-circle midpoint, computed the same way as in LatitudMedia.
     * Example: (0, 0) and (0, 2) give atan2(sin 2°, 1 + cos 2°) = 1°.
     */
    public float LongitudMedia(double lat1, double lon1, double lat2, double lon2) {
        double dLon = Math.toRadians(lon2 - lon1);
        double lat1rad = Math.toRadians(lat1);
        double lat2rad = Math.toRadians(lat2);
        double lon1rad = Math.toRadians(lon1);
        double Bx = Math.cos(lat2rad) * Math.cos(dLon);
        double By = Math.cos(lat2rad) * Math.sin(dLon);
        double lat3rad = Math.atan2(Math.sin(lat1rad) + Math.sin(lat2rad), Math.sqrt((Math.cos(lat1rad) + Bx) * (Math.cos(lat1rad) + Bx) + By * By));
        double lon3rad = lon1rad + Math.atan2(By, Math.cos(lat1rad) + Bx);

        double lon3 = Math.toDegrees(lon3rad);
        return Float.parseFloat("" + lon3);
    }
    /**
     * Turns a marker into an unselected route dot. The title becomes the entry time, or
     * "entry-last" when the two differ. The snippet is rebuilt, and any accuracy circle from an
     * earlier selection is removed. An error while setting the icon is logged and does not stop
     * the rest.
     */
    void ConfigurarMarcadorDeRecorrido(Marker oMarcador, clsDispositivo oDispositivo, clsPosicionParaHistorico oPosicion, int iIntervalo){
        oPosicion.bPosicionSeleccionada=false;
        oPosicion.oMarcador.setDraggable(false);

        String sHora1 = clsGlobal.FormatearFechaHoraUniversalCorta(getActivity(), oPosicion.lFechaHoraEntrada);
        String sHora2 = clsGlobal.FormatearFechaHoraUniversalCorta(getActivity(), oPosicion.lFechaHoraUltima);
        String sHoraParaMostrar;
        // A single reading, or a merged group whose short times format alike, shows one time
        // instead of a range.
        if(sHora1.equals(sHora2)){
            sHoraParaMostrar=sHora1;
        }else{
            sHoraParaMostrar=sHora1+"-"+sHora2;
        }
        oMarcador.setTitle(sHoraParaMostrar);
        // The snippet carries the fields as "name=value#" pairs; MyInfoWindowAdapter reads them
        // back by name, including iIntervalo to move the bar.
        String sInfo="sDispositivo="+oDispositivo.sDeviceId+"#"
                +"sAlias="+oDispositivo.sAlias+"#"
                +"dLatitud="+oPosicion.dLatitud+"#"
                +"dLongitud="+oPosicion.dLongitud+"#"
                +"sHora="+sHoraParaMostrar+"#"
                +"iBateria="+oPosicion.iBateria+"#"
                +"iVelocidad="+oPosicion.iVelocidad+"#"
                +"sDireccion="+oPosicion.sDireccion+"#"
                +"iIntervalo="+iIntervalo+"#";
        oMarcador.setSnippet(sInfo);
        try {
            oMarcador.setIcon(BitmapDescriptorFactory.fromBitmap(oDispositivo.bmpMarcadorDeRecorrido));
        } catch (Exception ex) {
            oLog.EscribirSinFecha("ConfigurarMarcadorDeRecorrido " + ex.toString());
        }
        // Taking away the circle keeps only selected positions showing accuracy.
        if (oPosicion.oCircle !=null){
            oPosicion.oCircle.remove();
            oPosicion.oCircle=null;
            }
    }
    /**
     * Turns a marker into the selected view: a rendered bitmap of the device photo with a
     * route-coloured border and pointer, plus a filled circle whose radius is the stored accuracy
     * in metres. It sets the same title and snippet as the route form.
     */
    void ConfigurarMarcadorSeleccionado(Marker oMarcador, clsDispositivo oDispositivo, clsPosicionParaHistorico oPosicion, int iIntervalo){
        oPosicion.bPosicionSeleccionada=true;
        String sHora1 = clsGlobal.FormatearFechaHoraUniversalCorta(getActivity(), oPosicion.lFechaHoraEntrada);
        String sHora2 = clsGlobal.FormatearFechaHoraUniversalCorta(getActivity(), oPosicion.lFechaHoraUltima);
        String sHoraParaMostrar;
        if(sHora1.equals(sHora2)){
            sHoraParaMostrar=sHora1;
        }else{
            sHoraParaMostrar=sHora1+"-"+sHora2;
        }
        oMarcador.setTitle(sHoraParaMostrar);
        String sInfo="sDispositivo="+oDispositivo.sDeviceId+"#"
                +"sAlias="+oDispositivo.sAlias+"#"
                +"dLatitud="+oPosicion.dLatitud+"#"
                +"dLongitud="+oPosicion.dLongitud+"#"
                +"sHora="+sHoraParaMostrar+"#"
                +"iBateria="+oPosicion.iBateria+"#"
                +"iVelocidad="+oPosicion.iVelocidad+"#"
                +"sDireccion="+oPosicion.sDireccion+"#"
                +"iIntervalo="+iIntervalo+"#";
        oMarcador.setSnippet(sInfo);

        View oViewMarcadorCustomizable;
        // A new view is inflated on every call, so each selected marker gets its own bitmap.
        oViewMarcadorCustomizable=((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.custom_marker_layout, null);
        CircleImageView imgFoto=(CircleImageView) oViewMarcadorCustomizable.findViewById(R.id.imgFoto);
        ImageView imgTriangulo=(ImageView) oViewMarcadorCustomizable.findViewById(R.id.imgTriangulo);
        imgFoto.setImageBitmap(oDispositivo.bmpImagen);
        imgFoto.setBorderColor(oDispositivo.iColorDeRecorrido);
        Drawable d=imgTriangulo.getDrawable();
        // Recolours the blue pointer to the device colour, as the route icons are recoloured.
        d=clsGlobalBitmap.ReemplazarColor(d,  Color.BLUE, oDispositivo.iColorDeRecorrido);
        imgTriangulo.setImageDrawable(d);
        // Renders the prepared view to a bitmap through fragMapaHistorico.createDrawableFromView.
        Bitmap b = fragMapaHistorico.createDrawableFromView(getActivity(), oViewMarcadorCustomizable);
        try {
            oMarcador.setIcon(BitmapDescriptorFactory.fromBitmap(b));
        } catch (Exception ex) {
            oLog.EscribirSinFecha("ConfigurarMarcadorSeleccionado " + ex.toString());
        }

        CircleOptions oCircleOptions = new CircleOptions();
        oCircleOptions.center(new LatLng(oPosicion.dLatitud, oPosicion.dLongitud));
        // Accuracy is used directly as the radius in metres, so an accuracy of 0 gives an
        // invisible circle.
        oCircleOptions.radius(oPosicion.iPrecision);
        oCircleOptions.fillColor(clsGlobal.AdjustAlpha(oDispositivo.iColorDeRecorrido, 0.21f));
        oCircleOptions.strokeColor(oDispositivo.iColorDeRecorrido);
        // Radii under 200 m get a 0.8 px stroke and larger ones 0.5 px.
        if (oCircleOptions.getRadius()<200){
            // Los círculos de radio mayor de 200 tendrán un stroke más delgado
            oCircleOptions.strokeWidth(0.8f);
        }else{
            oCircleOptions.strokeWidth(0.5f);
        }
        oPosicion.oCircle = mapa.addCircle(oCircleOptions);
    }
    /**
     * Lays the view out at the full screen size, draws it into an ARGB_8888 bitmap of its measured
     * size and returns that bitmap. The context must be an Activity, because it is cast to one to
     * read the display metrics.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        // The bitmap size comes from the measured size, not from the screen size passed to layout.
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }
    // Distancia en metros (fórmula del haversine)
    double DistanciaEntreLocalizaciones(Location l1, Location l2) {
        double lat1 = l1.getLatitude();
        double lon1 = l1.getLongitude();
        double lat2 = l2.getLatitude();
        double lon2 = l2.getLongitude();
        // Example: two points 0.001° of latitude apart on one meridian give 6371 × 0.001 × π/180 ×
        // 1000 ≈ 111 metres.
        double R = 6371; // radio de la Tierra en km
        double dLat = (lat2 - lat1) * Math.PI / 180;
        double dLon = (lon2 - lon1) * Math.PI / 180;
        lat1 = Math.PI * lat1 / 180;
        lat2 = Math.PI * lat2 / 180;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = R * c * 1000;
        return d;
    }

    /**
     * Opens the device search screen without waiting for a result.
     */
    private void SeleccionarDispositivoParaBuscar(){
        Intent oIntent = new Intent(getActivity(), ActSeleccionarDispositivoParaBuscar.class);
        oIntent.putExtra("xxx","xxx");
        startActivity(oIntent);
    }
    /**
     * Opens the device-visibility picker; whatever the result code, its return reloads the map
     * with the camera refit.
     */
    private void SeleccionarDispositivosParaMostrar(){
        Intent oIntent = new Intent(getActivity(), ActSeleccionarDispositivosParaMostrar.class);
        oIntent.putExtra("xxx","xxx");
        startActivityForResult(oIntent, ACTIVITY_RESULT_SELECCIONAR_DISPOSITIVOS_PARA_MOSTRAR);
    }
    /**
     * Opens the colour picker; whatever the result code, its return rebuilds the route icons and
     * reloads the map.
     */
    private void SeleccionarColores(){
        Intent oIntent = new Intent(getActivity(), ActSeleccionarColorDeDispositivos.class);
        oIntent.putExtra("xxx","xxx");
        startActivityForResult(oIntent, ACTIVITY_RESULT_SELECCIONAR_COLORES_DE_DISPOSITIVOS);
    }
    /**
     * Offers the four map types in a single-choice dialog. The stored one is preselected, or none
     * when the stored value matches no type. A tap applies the type, stores it and closes the
     * dialog.
     */
    private void SeleccionarEstiloDeMapa() {
        oLog.Escribir("onbutModoDeMapa 1");
        final String[] arrsModos = new String[]{getString(R.string.ModoDeMapaNormal), getString(R.string.ModoDeMapaHibrido), getString(R.string.ModoDeMapaSatelite), getString(R.string.ModoDeMapaRelieve)};
        final int[] arriModos = new int[]{GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN};
        // -1 leaves every choice unchecked when the stored type matches none of the four.
        int iPosicionPorDefecto = -1;
        for (int i = 0; i < arriModos.length; i++) {
            if (arriModos[i] == clsGlobalSharedPreferences.ObtenerValor(getActivity(), "iModoMapa", -1)) {
                iPosicionPorDefecto = i;
                break;
            }
        }
        oLog.Escribir("onbutModoDeMapa 2");

        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.ModoDeMapa));
        // The listener indexes both arrays with the tapped position, so the names and the type
        // constants must stay in the same order.
        builder.setSingleChoiceItems(arrsModos, iPosicionPorDefecto, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int iPosicion) {
                dialog.cancel();
                oLog.Escribir("Mapa en modo '" + arrsModos[iPosicion] + "'...");
                mapa.setMapType(arriModos[iPosicion]);
                clsGlobalSharedPreferences.GuardarValor(getActivity(), "iModoMapa", arriModos[iPosicion]);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
        oLog.Escribir("onbutModoDeMapa fin");
    }
    /**
     * Reloads after each picker returns. The date pickers count only with RESULT_OK and store the
     * returned universal value in the label tag before reloading. The device and colour pickers
     * reload whatever the result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_RESULT_SELECCIONAR_DISPOSITIVOS_PARA_MOSTRAR) {
            MostrarMapa(true, Integer.MAX_VALUE);
        } else if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_RESULT_SELECCIONAR_FECHA_HORA_DESDE) {
            // A missing extra gives 0 as the new range start.
            long lFechaHoraDesde=data.getLongExtra("lFechaHora",0);
            lblMostrarDesde.setTag(lFechaHoraDesde);
            String sAux = clsGlobal.FormatearFechaHoraUniversal(getActivity(), lFechaHoraDesde);
            lblMostrarDesde.setText(sAux);
            MostrarMapa(true, Integer.MAX_VALUE);
        } else if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_RESULT_SELECCIONAR_FECHA_HORA_HASTA) {
            long lFechaHoraHasta=data.getLongExtra("lFechaHora",0);
            lblMostrarHasta.setTag(lFechaHoraHasta);
            String sAux = clsGlobal.FormatearFechaHoraUniversal(getActivity(), lFechaHoraHasta);
            lblMostrarHasta.setText(sAux);
            MostrarMapa(true, Integer.MAX_VALUE);
        }else if (requestCode == ACTIVITY_RESULT_SELECCIONAR_COLORES_DE_DISPOSITIVOS){
            // Colours must be turned into icons before the reload, or route dots keep their old
            // colour.
            CrearMarcadoresDeRecorrido();
            MostrarMapa(true, Integer.MAX_VALUE);
        }
    }
    /**
     * Opens the date-time picker for the range start, seeded with the current start tag.
     */
    View.OnClickListener onlblMostrarDesde=new View.OnClickListener(){
        public void onClick(View oView){
            oView.startAnimation(oAlphaAnimation);
            Intent oIntent = new Intent(getActivity(), ActSeleccionarFechaHora.class);
            oIntent.putExtra("sTitulo", getString(R.string.SeleccionaFechaHoraDesde));
            oIntent.putExtra("lFechaHora", (long) lblMostrarDesde.getTag());
            startActivityForResult(oIntent, ACTIVITY_RESULT_SELECCIONAR_FECHA_HORA_DESDE);
    }};
    /**
     * Same as the start label, for the range end.
     */
    View.OnClickListener onlblMostrarHasta=new View.OnClickListener(){
        public void onClick(View oView){
            oView.startAnimation(oAlphaAnimation);
            Intent oIntent = new Intent(getActivity(), ActSeleccionarFechaHora.class);
            oIntent.putExtra("sTitulo", getString(R.string.SeleccionaFechaHoraHasta));
            oIntent.putExtra("lFechaHora", (long) lblMostrarHasta.getTag());
            startActivityForResult(oIntent, ACTIVITY_RESULT_SELECCIONAR_FECHA_HORA_HASTA);
        }};
    /**
     * Steps the bar one interval back; the listener then updates the caption and the selection.
     */
    View.OnClickListener onimgIzquierda=new View.OnClickListener(){
        public void onClick(View oView){
            oView.startAnimation(oAlphaAnimation);
            int iProgress=seekBarraDeTiempo.getProgress();
            iProgress--;
            try {
                // SeekBar clamps the progress to its range, so a step past either end leaves the
                // position unchanged.
                seekBarraDeTiempo.setProgress(iProgress);
            }catch (Exception ex) {
            }
        }};
    /**
     * Steps the bar one interval forward, the same way as the left arrow.
     */
    View.OnClickListener onimgDerecha=new View.OnClickListener(){
        public void onClick(View oView){
            oView.startAnimation(oAlphaAnimation);
            int iProgress=seekBarraDeTiempo.getProgress();
            iProgress++;
            try {
                seekBarraDeTiempo.setProgress(iProgress);
            }catch (Exception ex) {
            }
        }};


    /**
     * Sends an "Accion" message to the main activity's handler. When that handler is null, the
     * message is dropped and only logged.
     */
    private void EnviarMensajeAMenuInicio(String sMensaje){
        oLog.Escribir("EnviarMensajeAMenuInicio 1");
        Message oHandlerMessage = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        oHandlerMessage.setData(bundle);
        if(ActPrincipal.handlerAux==null){
            oLog.Escribir("clsPrincipal.handlerAux==null");
        }else {
            ActPrincipal.handlerAux.sendMessage(oHandlerMessage);
            oLog.Escribir("EnviarMensajeAMenuInicio fin");
        }
    }
    /**
     * Posts an action to this fragment's handler; safe to call from the worker threads, which may
     * not touch views themselves.
     */
    private void EnviarMensajeGUI(String sMensaje){
        Message oHandlerMessage = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        oHandlerMessage.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(oHandlerMessage);
    }
    /**
     * Variant that also carries a text under "sAux", used for progress text and device ids.
     */
    public void EnviarMensajeGUI(String sMensaje, String sAux){
        Message oHandlerMessage = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putString("sAux",sAux);
        oHandlerMessage.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(oHandlerMessage);
    }
    /**
     * Variant that carries an int under "iAux", used for the zoom cap.
     */
    private void EnviarMensajeGUI(String sMensaje, int iAux){
        Message oHandlerMessage = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putInt("iAux",iAux);
        oHandlerMessage.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(oHandlerMessage);
    }
    /**
     * Density scaling with rounding: 15 dp at density 1.5 gives 22.5 + 0.5 = 23 px.
     */
    private int ConvertirDPenPX(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density + 0.5);
    }
    /**
     * Posts the toast to the main looper, so it can be called from worker threads. The activity is
     * read when the toast runs, not when it is queued.
     */
    public void MostrarToast(final String sMensaje) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast1 = Toast.makeText(getActivity(), sMensaje, Toast.LENGTH_SHORT);
                toast1.show();
            }
        });
    }
    /**
     * Same short-duration toast as MostrarToast.
     */
    public void MostrarToastCorto(final String sMensaje) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast1 = Toast.makeText(getActivity(), sMensaje, Toast.LENGTH_SHORT);
                toast1.show();
            }
        });
    }
    /**
     * Shows a message with a single OK button that only closes the dialog; it runs on the UI
     * thread through the activity.
     */
    public void MessageBox(final String strMensaje) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(strMensaje);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                Dialog d = builder.create();
                d.show();
            }
        });
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that builds
     * the fragment. Every message must carry an "Accion" string; other keys depend on the action.
     */
    private Handler handlerRecibidorDeMensajes = new Handler() {
        @Override
        public void handleMessage(Message oMessage) {
            Bundle bundle = oMessage.getData();
            String sAux = bundle.getString("Accion");
            // Progress updates only change text while a dialog exists; after it is cancelled they
            // are ignored.
            if (sAux.equalsIgnoreCase("ProgressDialog")) {
                if (prgdlg != null) {
                    prgdlg.setMessage(bundle.getString("sAux"));
                }
            } else if (sAux.equalsIgnoreCase("CancelarProgressDialog")) {
                if (prgdlg != null) {
                    prgdlg.cancel();
                    prgdlg = null;
                }
                // Unlocks rotation, matching the lock taken in MostrarMapa.
                clsGlobal.PermitirRotacion(getActivity());
            } else if (sAux.equalsIgnoreCase("RefrescarMapa")) {
                // External refresh: reloads the range and selects the last interval, but keeps the
                // camera where it is.
                MostrarMapa(false, Integer.MAX_VALUE);
            } else if(sAux.equalsIgnoreCase("ReajustarZoomMaximo")) {
                int iAux=bundle.getInt("iAux");
                // Zooms out to the cap only when the current zoom is higher; a lower zoom is left
                // alone.
                if(mapa.getCameraPosition().zoom>iAux){
                    mapa.animateCamera(CameraUpdateFactory.zoomTo(iAux));
                }
            } else if (sAux.equalsIgnoreCase("DarFocoADispositivo")) {
                DarFocoADispositivo(bundle.getString("sAux"));
            }
        }
    };

    /**
     * One seek-bar step: its index, its half-open millisecond bounds and the latest position of
     * each device, keyed by device id, that falls inside it.
     */
    class clsIntervalo{
        HashMap<String,clsPosicionParaHistorico> hashmapPosicion=new HashMap<String,clsPosicionParaHistorico>();
        long lMilisegundoDesde;
        long lMilisegundoHasta;
        int iIntervalo;
    }
    /**
     * One drawn history point with its map objects. bPosicionSeleccionada records whether it
     * currently has the selected icon and circle. oPosicionHermana links it to the previous point
     * of the same merged stay.
     */
    public class clsPosicionParaHistorico {
        public float dLatitud;
        public float dLongitud;
        public int iPrecision;
        public String sDireccion;
        public int iBateria;
        public int iVelocidad;
        public long lFechaHoraPosicion;
        Marker oMarcador;
        Circle oCircle;
        boolean bPosicionSeleccionada;
        clsIntervalo oIntervalo;
        Location oLocation;
        long lFechaHoraEntrada;
        long lFechaHoraUltima;
        clsPosicionParaHistorico oPosicionHermana;
    }
    /**
     * Info window for history markers: fills one reused view from the marker snippet, looks up a
     * street address when none was stored, and moves the seek bar to the marker's interval.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View oViewPrincipal;
        /**
         * The view is inflated once and refilled on each call.
         */
        MyInfoWindowAdapter() {
            oViewPrincipal = getActivity().getLayoutInflater().inflate(R.layout.layout_maps_infowindow_dispositivo_mapa_historico, null);
        }
        @Override
        public View getInfoContents(Marker marker) {
            TextView lblAlias = (TextView) oViewPrincipal.findViewById(R.id.lblAlias);
            TextView lblFechaHora = (TextView) oViewPrincipal.findViewById(R.id.lblFechaHora);
            LinearLayout llDireccion = (LinearLayout) oViewPrincipal.findViewById(R.id.llDireccion);
            TextView lblDireccion = (TextView) oViewPrincipal.findViewById(R.id.lblDireccion);
            lblAlias.setText("");
            lblFechaHora.setText("");
            String sInfo = marker.getSnippet();

            String sAlias = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "sAlias", "");
            String sHora = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "sHora", "");
            int iLocationProviders = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "iLocationProviders", -1);
            float fLatitud = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "dLatitud", 0.0f);
            float fLongitud = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "dLongitud", 0.0f);
            int iVelocidad = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "iVelocidad", 0);
            int iIntervalo = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "iIntervalo", 0);
            String sDireccion = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "sDireccion", "");
            // Rows saved without an address get one looked up from the coordinates each time the
            // window opens.
            if (sDireccion.isEmpty()) {
                sDireccion = clsGlobal.ObtenerDireccionDePosicion(getActivity(), fLatitud, fLongitud);
            }

            lblAlias.setText(sAlias);
            lblFechaHora.setText(sHora);
            if (sDireccion.isEmpty()) {
                llDireccion.setVisibility(View.GONE);
            } else {
                llDireccion.setVisibility(View.VISIBLE);
                lblDireccion.setText(sDireccion);
            }
            oViewPrincipal.invalidate();
            // Opening a marker's window selects its interval through the bar listener, which
            // redraws the selection.
            seekBarraDeTiempo.setProgress(iIntervalo);
            return oViewPrincipal;
        }
        /**
         * Returning null keeps the platform's default window frame, with getInfoContents supplying
         * the contents.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

}
