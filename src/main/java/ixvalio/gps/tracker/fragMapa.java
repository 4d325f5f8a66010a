/*
 * Shows on a Google map the newest stored position of each visible device that is enabled in some
 * circle, as a photo marker with an accuracy circle. It also keeps a banner that lists devices as
 * they pass through a refresh. onCreateView asks for the map only when devices exist. onMapReady
 * wires the listeners, draws every marker through MostrarMapaConUltimaPosicion and restores the
 * map type and traffic setting from shared preferences. Five static lists hold each device's
 * refresh stage; the Añadir methods move a device between them and schedule delayed messages that
 * time it out or clear it. Other threads and screens reach the fragment by messages to
 * handlerRecibidorDeMensajes, which is published as handlerAux.
 */
package ixvalio.gps.tracker;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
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
import android.util.Property;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class fragMapa extends Fragment implements OnMapReadyCallback {
    /**
     * Device id to focus after the next full redraw. MostrarMapaConUltimaPosicion reads it and
     * resets it to "" whether or not the focus succeeds, so each value is used for one redraw
     * only. It is public and static so another screen can set it before this fragment has drawn
     * anything.
     */
    public static String sDarFocoAlTerminarDeCargar = "";
    public static boolean bMostrarMapaConPosicionesAlCargar = false;

    /**
     * Request codes for the two pickers started for a result. onActivityResult redraws the map and
     * refits the camera for either code, whatever result code comes back.
     */
    private static final int ACTIVITY_RESULT_SELECCIONAR_DISPOSITIVOS_PARA_MOSTRAR = 1001;
    private static final int ACTIVITY_RESULT_SELECCIONAR_COLORES_DE_DISPOSITIVOS = 1002;

    /**
     * Static, so other classes can post actions to the fragment. onCreateView points it at this
     * instance's handler, but only when there are devices. With none, it keeps whatever an earlier
     * instance stored.
     */
    public static Handler handlerAux;
    private Handler handlerTimer = new Handler();
    boolean bPantallaVisible = false;
    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0f, 0.1f);

    /**
     * Shared by the map style and traffic dialogs; each call replaces it with a fresh builder.
     */
    AlertDialog.Builder builder;
    ViewGroup root;
    GoogleMap mapa;
    LinearLayout llPrincipal;
    TextView lblRefrescandoDispositivos;
    LinearLayout llRefrescandoDispositivos;
    clsLog oLog;
    /**
     * Kept from onCreateView because onMapReady runs later and uses it to tell a fresh start,
     * which fits the camera to the markers, from a recreation, which keeps the camera unless no
     * marker is in view.
     */
    Bundle savedInstanceState;
    /**
     * Set only by the OnMapLoadedCallback and never reset to false. The polling thread in
     * TareaMoverCamaraAUltimasPosiciones reads it.
     */
    boolean bMapaCargado = false; //GoogleMap está asincrónico y no podemos arrancar ciertos procesos hasta que se haya cargado

    /**
     * Refresh stages shared by every instance, because they are static. A device moves from
     * requested to waiting for location to refreshed, or into a timed-out list. Each Añadir method
     * first removes the device from the four request and wait lists, so a device sits in at most
     * one of them. The refreshed list can still hold the same device while a newer request is
     * pending; QuitarDispositivoDeListas resolves that case.
     */
    static ArrayList<clsDispositivo> cDispositivosSolicitadosParaRefrescar = new ArrayList<>();
    static ArrayList<clsDispositivo> cDispositivosSolicitadosParaRefrescar_TimedOut = new ArrayList<>();
    static ArrayList<clsDispositivo> cDispositivosEsperandoUbicacion = new ArrayList<>();
    static ArrayList<clsDispositivo> cDispositivosEsperandoUbicacion_TimedOut = new ArrayList<>();
    static ArrayList<clsDispositivo> cDispositivosRefrescados = new ArrayList<>();

    /**
     * The context argument is not used; the fragment gets no arguments bundle.
     */
    public static Fragment newInstance(Context context) {
        fragMapa fragment = new fragMapa();
        return fragment;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        bPantallaVisible = false;
        // Stored in shared preferences rather than in a field, so the pause time survives the
        // fragment being recreated; onResume measures the absence from it.
        clsGlobalSharedPreferences.GuardarValor(getActivity(), "lMomentoDeInicioDePausa", System.currentTimeMillis());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The default is the current time, so a missing value gives an elapsed time of 0 seconds
        // and never forces a restart.
        long lMomentoDeInicioDePausa = clsGlobalSharedPreferences.ObtenerValor(getActivity(), "lMomentoDeInicioDePausa", System.currentTimeMillis());
        // Integer division in seconds: a pause of 300.9 s gives 300, which is not above 300 and so
        // keeps the screen. A pause of 301.2 s gives 301, which asks the main activity to restart
        // the app.
        long iSegundos = (System.currentTimeMillis() - lMomentoDeInicioDePausa) / 1000;
        if (iSegundos > 300) { // 5 minutos
            EnviarMensajeAMenuInicio("IniciarApp");
        } else {
            if (ActPrincipal.cDispositivos != null && !ActPrincipal.cDispositivos.isEmpty()) {
                // After a short pause, positions older than three minutes are requested again from
                // the server and the status banner is rebuilt.
                ActualizarPosicionesAntiguas();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // The log is created first because every later method, including onMapReady and the
        // handler, writes to oLog without a null check.
        oLog = new clsLog(getActivity(), "Main.txt");
        this.savedInstanceState = savedState;
        oLog.Escribir("fragclsMapa.onCreateView 1 " + savedInstanceState);

        // Registers this fragment as the current screen in the main activity's static fields, so
        // the activity can route messages to it.
        ActPrincipal.sPosicionActual = "mapa";
        ActPrincipal.oFragmentoActual = this;

        // Avisamos que usaremos el menu Activity.
        setHasOptionsMenu(true);

        try {
            // Inflated without a parent, so the root's own layout parameters are ignored. When
            // inflation throws, the method returns null and the fragment has no view at all.
            root = (ViewGroup) inflater.inflate(R.layout.layout_frag_mapa, null);
        } catch (Exception ex) {
            oLog.Escribir(ex.toString());
            MostrarToast(getString(R.string.MapaNoDisponible) + "\n\n" + ex.toString());
            return null;
        }

        getActivity().setResult(Activity.RESULT_CANCELED);

        // With no devices the map is never requested, so mapa stays null and the banner views stay
        // unset. MostrarTextoDispositivosRefrescandose then fails inside its try block, and
        // SeleccionarTrafico shows the "no devices" toast.
        if (ActPrincipal.cDispositivos != null && !ActPrincipal.cDispositivos.isEmpty()) {
            llRefrescandoDispositivos = (LinearLayout) root.findViewById(R.id.llRefrescandoDispositivos);
            lblRefrescandoDispositivos = (TextView) root.findViewById(R.id.lblRefrescandoDispositivos);
            // The banner fields must be looked up before this call, because it writes to them. It
            // shows whatever the static lists still hold from earlier.
            MostrarTextoDispositivosRefrescandose();

            handlerAux = handlerRecibidorDeMensajes;

            oLog.Escribir("getting map");
            try {
                // The map is a child fragment declared in the layout under R.id.map. When it
                // cannot be found, the view is returned without a map and mapa stays null.
                SupportMapFragment oSupportMapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
                if (oSupportMapFragment == null) {
                    oLog.Escribir("oSupportMapFragment not available");
                    MostrarToast("oSupportMapFragment not available");
                    return root;
                }
                // The map arrives later through onMapReady; until then every method that needs
                // mapa returns early with a toast.
                oSupportMapFragment.getMapAsync(this);
            }
            catch (Exception ex) {
                oLog.Escribir(ex.toString());
                MostrarToast(ex.toString());
                return root;
            }

            // Resets the pause timestamp so that the onResume following creation measures almost
            // zero seconds and does not restart the app.
            clsGlobalSharedPreferences.GuardarValor(getActivity(), "lMomentoDeInicioDePausa", System.currentTimeMillis());
            oLog.Escribir("fragMapa.onCreateView fin");
        }

        return root;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mapa = map;
        mapa.getUiSettings().setZoomControlsEnabled(true);
        mapa.setInfoWindowAdapter(new MyInfoWindowAdapter());
        // Returning true replaces the map's default click handling. The info window is shown
        // before centring, so CentrarMarcadorEnElMapa takes its shown-window branch and leaves
        // room above the marker for the window.
        mapa.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                CentrarMarcadorEnElMapa(marker);
                return true;
            }
        });

        mapa.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // The snippet is a "#key=value#" string written by MostrarUltimaPosicion and
                // RefrescarDispositivo; the sDispositivo key carries the device id.
                String sDispositivo = clsConversorDeParametros.ObtenerValorDeVariable(marker.getSnippet(), "sDispositivo", "");
                clsDispositivo oDispositivo = ObtenerDispositivo(sDispositivo);
                if (oDispositivo == null) {
                    MostrarToast("Device not valid");
                    return;
                }
                // A tap on the info window opens the extra-options dialog for the device found in
                // the shared device list.
                DlgMasOpciones oDlgMasOpciones = new DlgMasOpciones(fragMapa.this, oDispositivo);
                oDlgMasOpciones.show();
            }
        });

        mapa.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                bMapaCargado = true; //GoogleMap está asincrónico y no podemos arrancar ciertos procesos hasta que se haya cargado
            }
        });

        oLog.Escribir("Refrescando mapa");
        // A fresh start fits the camera to the markers. A recreated fragment keeps the current
        // view unless none of the markers falls inside it.
        if (savedInstanceState == null) {
            MostrarMapaConUltimaPosicion(true);
        } else {
            MostrarMapaConUltimaPosicion(false);
        }

        // -1 marks an unset preference. The default type is stored so that SeleccionarEstiloDeMapa
        // finds a matching entry to preselect.
        int iModoMapa = clsGlobalSharedPreferences.ObtenerValor(getActivity(), "iModoMapa", -1);
        if (iModoMapa == -1) {
            iModoMapa = GoogleMap.MAP_TYPE_NORMAL;
            clsGlobalSharedPreferences.GuardarValor(getActivity(), "iModoMapa", iModoMapa);
        }
        mapa.setMapType(iModoMapa);
        boolean bTraficoMapa = clsGlobalSharedPreferences.ObtenerValor(getActivity(), "bTraficoMapa", false);
        mapa.setTrafficEnabled(bTraficoMapa);

        // At most one tutorial is queued per map load, 3 s later: the general one first, and the
        // detail one only once the general one is recorded as shown. The handler passes the
        // preference key name to ActAprendizaje.
        boolean bSeHaMostradoAprendizajeMapa = clsGlobalSharedPreferences.ObtenerValor(getActivity(), "bSeHaMostradoAprendizajeMapa", false);
        oLog.Escribir("bSeHaMostradoAprendizajeMapa=" + bSeHaMostradoAprendizajeMapa);
        if (!bSeHaMostradoAprendizajeMapa) {
            EnviarMensajeGUIDelayed("MostrarAprendizajeMapa", 3000);
        } else {
            boolean bSeHaMostradoAprendizajeMapaDetalle = clsGlobalSharedPreferences.ObtenerValor(getActivity(), "bSeHaMostradoAprendizajeMapaDetalle", false);
            oLog.Escribir("bSeHaMostradoAprendizajeMapaDetalle=" + bSeHaMostradoAprendizajeMapaDetalle);
            if (!bSeHaMostradoAprendizajeMapaDetalle) {
                EnviarMensajeGUIDelayed("MostrarAprendizajeMapaDetalle", 3000);
            }
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The menu comes from the menu resource. The alerts entry is hidden whenever clsAvisos
        // reports that there are none.
        inflater.inflate(R.menu.menu_frag_mapa, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Si no hay avisos, no mostramos el botón
        if (!clsAvisos.HayAvisos(getActivity())) {
            MenuItem oMenuItem = menu.findItem(R.id.actionbar_Avisos);
            if (oMenuItem != null) {
                oMenuItem.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every handled item returns true. The alerts and history items are forwarded to the main
        // activity as messages; the other items open pickers or dialogs owned by this fragment.
        int id = item.getItemId();

        if (id == R.id.actionbar_Buscar) {

            SeleccionarDispositivoParaBuscar();

            return true;
        }

        if (id == R.id.actionbar_Avisos) {

            EnviarMensajeAMenuInicio("MostrarAvisos");

            return true;
        }

        if (id == R.id.actionbar_Mostrar) {

            SeleccionarDispositivosParaMostrar();

            return true;
        }

        if (id == R.id.actionbar_Colores) {

            SeleccionarColores();

            return true;
        }

        if (id == R.id.actionbar_Historial) {

            EnviarMensajeAMenuInicio("MostrarMapaHistorico");

            return true;
        }

        if (id == R.id.actionbar_EstiloDeMapa) {

            SeleccionarEstiloDeMapa();

            return true;
        }

        if (id == R.id.actionbar_Trafico) {

            SeleccionarTrafico();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the banner with one line per non-empty list, in the order connecting, not responding,
     * locating, not locating, updated. The first four lines end with "..." and the last with ".".
     * An empty result hides the banner.
     */
    private void MostrarTextoDispositivosRefrescandose()
    {
        String sTexto = "";

        // The lists are created at declaration, so these checks mostly matter for a fragment
        // detached from its activity: getString would fail without one.
        if (getActivity() == null
            || cDispositivosSolicitadosParaRefrescar == null
            || cDispositivosSolicitadosParaRefrescar_TimedOut == null
            || cDispositivosEsperandoUbicacion == null
            || cDispositivosEsperandoUbicacion_TimedOut == null
            || cDispositivosRefrescados == null) {
            return;
        }

        // Separator rule used by every block: three names A, B, C give "A, B & C". Counter 1 is
        // below 2 and adds ", ", counter 2 is below 3 and adds " & ", and counter 3 adds nothing.
        // One name gets no separator.
        int iTotal = cDispositivosSolicitadosParaRefrescar.size();
        if (iTotal > 0) {
            sTexto = getString(R.string.Conectando) + ": ";
            int iContador = 1;
            for (clsDispositivo oDispositivo: cDispositivosSolicitadosParaRefrescar) {
                sTexto += oDispositivo.sAlias;
                // A zero iRegistroFCM takes precedence; otherwise a version type of 2 or 3 adds
                // its own text. Any other value adds no suffix.
                if (oDispositivo.iRegistroFCM == 0) {
                    sTexto += " (" + getString(R.string.NoInstalada) + ")";
                } else if (oDispositivo.iTipoDeVersion == 2) {
                    sTexto += " (" + getString(R.string.VersionAntigua) + ")";
                } else if (oDispositivo.iTipoDeVersion == 3) {
                    sTexto += " (" + getString(R.string.VersionDemasiadoAntigua) + ")";
                }
                if (iContador < iTotal - 1) {
                    sTexto += ", ";
                } else if (iContador < iTotal) {
                    sTexto += " & ";
                }
                iContador++;
            }
            sTexto += "...";
        }

        iTotal = cDispositivosSolicitadosParaRefrescar_TimedOut.size();
        if (iTotal > 0) {
            if (sTexto.length() > 0) {
                sTexto += "\n";
            }
            sTexto += getString(R.string.NoResponde) + ": ";
            int iContador = 1;
            for (clsDispositivo oDispositivo: cDispositivosSolicitadosParaRefrescar_TimedOut) {
                sTexto += oDispositivo.sAlias;
                if (iContador < iTotal - 1) {
                    sTexto += ", ";
                } else if (iContador < iTotal) {
                    sTexto += " & ";
                }
                iContador++;
            }
            sTexto += "...";
        }

        iTotal = cDispositivosEsperandoUbicacion.size();
        if (iTotal > 0) {
            if (sTexto.length() > 0) {
                sTexto += "\n";
            }
            sTexto += getString(R.string.Localizando) + ": ";
            int iContador = 1;
            for (clsDispositivo oDispositivo: cDispositivosEsperandoUbicacion) {
                sTexto += oDispositivo.sAlias;
                // Only the four provider constants listed add a suffix; any other value leaves the
                // alias bare.
                switch (oDispositivo.iLocationProviders) {
                    case clsGlobal.iLocationProvider_NONE:
                        sTexto += " (" + getString(R.string.SinProveedor) + ")";
                        break;
                    case clsGlobal.iLocationProvider_ONLY_GPS:
                        sTexto += " (" + getString(R.string.SoloGps) + ")";
                        break;
                    case clsGlobal.iLocationProvider_ONLY_NET:
                        sTexto += " (" + getString(R.string.SoloRed) + ")";
                        break;
                    case clsGlobal.iLocationProvider_NO_PERMISSION:
                        sTexto += " (" + getString(R.string.SinPermiso) + ")";
                        break;
                }
                if (iContador < iTotal - 1) {
                    sTexto += ", ";
                } else if (iContador < iTotal) {
                    sTexto += " & ";
                }
                iContador++;
            }
            sTexto += "...";
        }

        iTotal = cDispositivosEsperandoUbicacion_TimedOut.size();
        if (iTotal > 0) {
            if (sTexto.length() > 0) {
                sTexto += "\n";
            }
            sTexto += getString(R.string.NoLocaliza) + ": ";
            int iContador = 1;
            for (clsDispositivo oDispositivo: cDispositivosEsperandoUbicacion_TimedOut) {
                sTexto += oDispositivo.sAlias;
                switch (oDispositivo.iLocationProviders) {
                    case clsGlobal.iLocationProvider_NONE:
                        sTexto += " (" + getString(R.string.SinProveedor) + ")";
                        break;
                    case clsGlobal.iLocationProvider_ONLY_GPS:
                        sTexto += " (" + getString(R.string.SoloGps) + ")";
                        break;
                    case clsGlobal.iLocationProvider_ONLY_NET:
                        sTexto += " (" + getString(R.string.SoloRed) + ")";
                        break;
                    case clsGlobal.iLocationProvider_NO_PERMISSION:
                        sTexto += " (" + getString(R.string.SinPermiso) + ")";
                        break;
                }
                if (iContador < iTotal - 1) {
                    sTexto += ", ";
                } else if (iContador < iTotal) {
                    sTexto += " & ";
                }
                iContador++;
            }
            sTexto += "...";
        }

        // Refreshed devices stay on this line only until their cleanup message, scheduled 5 s
        // after they were added.
        iTotal = cDispositivosRefrescados.size();
        if (iTotal > 0) {
            if (sTexto.length() > 0) {
                sTexto += "\n";
            }
            sTexto += getString(R.string.Actualizado) + ": ";
            int iContador = 1;
            for (clsDispositivo oDispositivo: cDispositivosRefrescados) {
                sTexto += oDispositivo.sAlias;
                if (iContador < iTotal - 1) {
                    sTexto += ", ";
                } else if (iContador < iTotal) {
                    sTexto += " & ";
                }
                iContador++;
            }
            sTexto += ".";
        }

        try {
            // When onCreateView skipped the view lookups because there were no devices, these
            // fields are null and the exception is caught by the same block.
            lblRefrescandoDispositivos.setText(sTexto);

            if (sTexto.length() == 0) {
                llRefrescandoDispositivos.setVisibility(View.GONE);
            } else {
                llRefrescandoDispositivos.setVisibility(View.VISIBLE);
            }
        } catch(Exception ex) {
            // Puede que no estemos en esta pantalla y al tratar de modificar los TextView cause un fallo.
        }
    }

    /**
     * Called when a refresh request has been sent or is about to be. A repeated call just restarts
     * the stage and queues another 60 s timeout check.
     */
    void AñadirDispositivoADispositivosSolicitadosParaRefrescar(String sDeviceId) {
        clsDispositivo oDispositivo = ActPrincipal.BuscarDispositivo(sDeviceId);
        if (oDispositivo == null) {
            return;
        }

        // Siempre lo quitamos primero para garantizar que no se añade en varias ocasiones
        cDispositivosSolicitadosParaRefrescar.remove(oDispositivo);
        cDispositivosSolicitadosParaRefrescar_TimedOut.remove(oDispositivo);
        cDispositivosEsperandoUbicacion.remove(oDispositivo);
        cDispositivosEsperandoUbicacion_TimedOut.remove(oDispositivo);

        cDispositivosSolicitadosParaRefrescar.add(oDispositivo);
        // If the device is still in the requested list 60 s later, the handler moves it to "not
        // responding".
        EnviarMensajeGUIDelayed("NoSeHaRecibidoLaOrdenDeRefresco", oDispositivo.sDeviceId, 60000);
    }

    /**
     * Target of the 60 s timeout. The contains check means a device that has meanwhile moved on,
     * for example to waiting for location, is left alone when the old message fires.
     */
    void AñadirDispositivoADispositivosSolicitadosParaRefrescar_TimeOut(String sDeviceId) {
        clsDispositivo oDispositivo = ActPrincipal.BuscarDispositivo(sDeviceId);
        if (oDispositivo == null) {
            return;
        }

        // Solo pasa a "sin respuesta" si sigue esperando la orden de refresco
        if (!cDispositivosSolicitadosParaRefrescar.contains(oDispositivo)) {
            return;
        }

        // Siempre lo quitamos primero para garantizar que no se añade en varias ocasiones
        cDispositivosSolicitadosParaRefrescar.remove(oDispositivo);
        cDispositivosSolicitadosParaRefrescar_TimedOut.remove(oDispositivo);
        cDispositivosEsperandoUbicacion.remove(oDispositivo);
        cDispositivosEsperandoUbicacion_TimedOut.remove(oDispositivo);

        cDispositivosSolicitadosParaRefrescar_TimedOut.add(oDispositivo);
        // A device that does not respond stays on screen for 30 s before the cleanup message
        // removes it.
        EnviarMensajeGUIDelayed("QuitarDeListasDeInformacion", oDispositivo.sDeviceId, 30000);
    }

    /**
     * Called when the device has acknowledged the refresh order; the device now waits for its
     * position.
     */
    void AñadirDispositivoADispositivosEsperandoUbicacion(String sDeviceId) {
        clsDispositivo oDispositivo = ActPrincipal.BuscarDispositivo(sDeviceId);
        if (oDispositivo == null) {
            return;
        }

        // Siempre lo quitamos primero para garantizar que no se añade en varias ocasiones
        cDispositivosSolicitadosParaRefrescar.remove(oDispositivo);
        cDispositivosSolicitadosParaRefrescar_TimedOut.remove(oDispositivo);
        cDispositivosEsperandoUbicacion.remove(oDispositivo);
        cDispositivosEsperandoUbicacion_TimedOut.remove(oDispositivo);

        cDispositivosEsperandoUbicacion.add(oDispositivo);
        // If no position has arrived 60 s later, the device moves to "not locating".
        EnviarMensajeGUIDelayed("NoSeHaRecibidoLaPosicion", oDispositivo.sDeviceId, 60000);
    }

    /**
     * Target of the 60 s location timeout; it only acts if the device is still waiting, so a
     * position that arrived in time cancels its effect.
     */
    void AñadirDispositivoADispositivosEsperandoUbicacion_TimedOut(String sDeviceId) {
        clsDispositivo oDispositivo = ActPrincipal.BuscarDispositivo(sDeviceId);
        if (oDispositivo == null) {
            return;
        }

        // Solo pasa a "no localiza" si sigue esperando la ubicación
        if (!cDispositivosEsperandoUbicacion.contains(oDispositivo)) {
            return;
        }

        // Siempre lo quitamos primero para garantizar que no se añade en varias ocasiones
        cDispositivosSolicitadosParaRefrescar.remove(oDispositivo);
        cDispositivosSolicitadosParaRefrescar_TimedOut.remove(oDispositivo);
        cDispositivosEsperandoUbicacion.remove(oDispositivo);
        cDispositivosEsperandoUbicacion_TimedOut.remove(oDispositivo);

        cDispositivosEsperandoUbicacion_TimedOut.add(oDispositivo);
        EnviarMensajeGUIDelayed("QuitarDeListasDeInformacion", oDispositivo.sDeviceId, 30000);
    }

    /**
     * Unlike the other Añadir methods, this one also removes the device from the refreshed list
     * first, so a repeated refresh never lists the same alias twice.
     */
    void AñadirDispositivoADispositivosRefrescados(String sDeviceId) {
        clsDispositivo oDispositivo = ActPrincipal.BuscarDispositivo(sDeviceId);
        if (oDispositivo == null) {
            return;
        }

        // Siempre lo quitamos primero para garantizar que no se añade en varias ocasiones
        cDispositivosSolicitadosParaRefrescar.remove(oDispositivo);
        cDispositivosSolicitadosParaRefrescar_TimedOut.remove(oDispositivo);
        cDispositivosEsperandoUbicacion.remove(oDispositivo);
        cDispositivosEsperandoUbicacion_TimedOut.remove(oDispositivo);
        cDispositivosRefrescados.remove(oDispositivo);

        cDispositivosRefrescados.add(oDispositivo);
        // The "updated" line is short-lived: the device is cleared 5 s later unless a newer
        // request has started meanwhile.
        EnviarMensajeGUIDelayed("QuitarDeListasDeInformacion", oDispositivo.sDeviceId, 5000);
    }

    /**
     * Example: a refresh at 0 s queues this cleanup for 5 s. A new request at 2 s puts the device
     * back into the requested list. At 5 s this method only drops the stale refreshed entry and
     * leaves the request to its own 60 s timeout.
     */
    void QuitarDispositivoDeListas(String sDeviceId) {
        clsDispositivo oDispositivo = ActPrincipal.BuscarDispositivo(sDeviceId);
        if (oDispositivo == null) {
            return;
        }

        // A request or wait started since this cleanup was set stays: its own timeout ends it.
        if (cDispositivosSolicitadosParaRefrescar.contains(oDispositivo) || cDispositivosEsperandoUbicacion.contains(oDispositivo)) {
            cDispositivosRefrescados.remove(oDispositivo);
            return;
        }

        cDispositivosSolicitadosParaRefrescar.remove(oDispositivo);
        cDispositivosSolicitadosParaRefrescar_TimedOut.remove(oDispositivo);
        cDispositivosEsperandoUbicacion.remove(oDispositivo);
        cDispositivosEsperandoUbicacion_TimedOut.remove(oDispositivo);
        cDispositivosRefrescados.remove(oDispositivo);
    }

    /**
     * Starts a connectivity check that only toasts, then rebuilds all five lists from scratch.
     * Fresh positions are listed as updated, and stale or missing ones as requested. Their ids are
     * sent to the server in one call.
     */
    private void ActualizarPosicionesAntiguas()
    {
        oLog.Escribir("ActualizarPosicionesAntiguas 1");

        // The internet check runs off the UI thread and only shows a toast; the rest of the method
        // goes ahead whatever it finds.
        new Thread() {
            public void run() {
                if (getActivity() != null) {
                    boolean bHayInternet = clsGlobal.hasInternetAccess(getActivity());
                    oLog.Escribir("bHayInternet=" + bHayInternet);
                    if (!bHayInternet) {
                        if (getActivity() != null) {
                            MostrarToast(getString(R.string.NoHayInternet));
                        }
                    }
                }
            }
        }.start();

        // Posiciones de hace más de tres minutos se consideran antiguas
        long lFechaMinima = clsGlobal.ObtenerFechaHoraUniversal(System.currentTimeMillis() - 180000L);
        String sDispositivosParaRefrescar = "";
        String sDebug = "";
        // Clearing does not cancel delayed messages already queued. Those find the device absent
        // and do nothing, because the timeouts check contains and removing a missing entry is
        // harmless.
        cDispositivosSolicitadosParaRefrescar.clear();
        cDispositivosSolicitadosParaRefrescar_TimedOut.clear();
        cDispositivosEsperandoUbicacion.clear();
        cDispositivosEsperandoUbicacion_TimedOut.clear();
        cDispositivosRefrescados.clear();
        // Uses the oPosicion loaded by the last redraw. A device with no position loaded yet, or
        // one older than three minutes, is asked for again.
        for (clsDispositivo oDispositivo: ActPrincipal.cDispositivos) {
            if (!oDispositivo.bMostrarEnMapa || !oDispositivo.bEstaHabilitadoEnAlgunCirculo) {
                continue;
            }
            if (oDispositivo.oPosicion == null) {
                // Ids are joined with a trailing "#": devices a and b give "a#b#".
                sDispositivosParaRefrescar += oDispositivo.sDeviceId + "#";
                sDebug += oDispositivo.sAlias + ", ";
            } else {
                if (oDispositivo.oPosicion.lFechaHoraPosicion >= lFechaMinima) {
                    AñadirDispositivoADispositivosRefrescados(oDispositivo.sDeviceId);
                    continue;
                } else {
                    sDispositivosParaRefrescar += oDispositivo.sDeviceId + "#";
                    sDebug += oDispositivo.sAlias + ", ";
                }
            }
            AñadirDispositivoADispositivosSolicitadosParaRefrescar(oDispositivo.sDeviceId);
        }

        MostrarTextoDispositivosRefrescandose();

        if (sDispositivosParaRefrescar.isEmpty()) {
            oLog.Escribir("Nada que actualizar");
        } else {
            oLog.Escribir("Hay que actualizar " + sDebug);

            // The anonymous thread needs a final copy of the built string.
            final String finalsDispositivosParaRefrescar = sDispositivosParaRefrescar;
            new Thread() {
                public void run() {
                    if (getActivity() != null) {
                        oLog.Escribir("TareaActualizarPosicionesAntiguas");
                        clsWebService oWebService = new clsWebService(getActivity());
                        // The reply is only logged. The banner advances as later calls report the
                        // acknowledgement, the position or a timeout.
                        String rc = oWebService.ActualizarPosicionesAntiguasDeDispositivos(clsGlobal.ObtenerDeviceId(getActivity()), finalsDispositivosParaRefrescar);
                        oLog.Escribir("ActualizarPosicionesAntiguasDeDispositivos: " + rc);
                    }
                }
            }.start();
        }
    }

    /**
     * Full redraw: clears the map, reloads each eligible device's newest row from the database and
     * draws it. It then optionally focuses one device or fits the camera.
     * bMoverCamaraAUltimasPosiciones true always fits; false fits only when no marker is on
     * screen.
     */
    public void MostrarMapaConUltimaPosicion(boolean bMoverCamaraAUltimasPosiciones)
    {
        if (getActivity() == null) {
            oLog.Escribir("getActivity()==null en MostrarMapaConUltimaPosicion");
            return;
        }

        if (mapa == null) {
            oLog.Escribir("Map not available");
            MostrarToast(getString(R.string.MapaNoDisponible));
            return;
        }

        // clear() removes all markers and circles. The loop below drops the old Marker and Circle
        // references in each clsDispositivo; MostrarUltimaPosicion sets those it redraws.
        mapa.clear();

        ArrayList<LatLng> cUltimasPosiciones = new ArrayList<LatLng>();

        int iUsuariosMostrados = 0;
        boolean bHayUsuariosOcultos = false;

        for (clsDispositivo oDispositivo: ActPrincipal.cDispositivos) {
            // clear() took them off the map: a device not redrawn below must not keep them.
            oDispositivo.oUltimoMarcador = null;
            oDispositivo.oUltimoCirculo = null;
            // A hidden device only sets bHayUsuariosOcultos and gets no marker, and devices not
            // enabled in any circle are skipped silently.
            if (!oDispositivo.bMostrarEnMapa) {
                bHayUsuariosOcultos = true;
                continue;
            }
            if (!oDispositivo.bEstaHabilitadoEnAlgunCirculo) {
                continue;
            }
            LeerUltimaPosicion(oDispositivo);
            MostrarUltimaPosicion(oDispositivo);
            // Counted even when MostrarUltimaPosicion draws nothing because the position is
            // missing or older than two hours. The toast below therefore appears only when no
            // device is both visible and enabled.
            iUsuariosMostrados++;
            if (oDispositivo.bDarFocoAlRefrescarMapa && oDispositivo.oUltimoMarcador != null) {
                cUltimasPosiciones.add(oDispositivo.oUltimoMarcador.getPosition());
            }
        }

        if (iUsuariosMostrados == 0) {
            MostrarToast(getString(R.string.NoHayDispositivosQueMostrar));
        }

        if (!sDarFocoAlTerminarDeCargar.isEmpty()) {
            // A successful focus returns at once and skips the camera fit. A failed one has
            // already started a real-time refresh, and the usual camera logic follows.
            if (DarFocoADispositivo(sDarFocoAlTerminarDeCargar)) {
                // Reiniciamos para la siguiente carga
                sDarFocoAlTerminarDeCargar = "";
                return;
            }
            sDarFocoAlTerminarDeCargar = "";
        }

        if (bMoverCamaraAUltimasPosiciones) {
            TareaMoverCamaraAUltimasPosiciones();
        }

        // Even a redraw that should keep the camera moves it when the current view shows none of
        // the markers, so the user never sees an empty area.
        if (!bMoverCamaraAUltimasPosiciones && !HayMarcadoresVisiblesEnElMapa()) {
            oLog.Escribir("No habría que mover la cámara a las últimas posiciones pero es que el mapa actual no muestra ninguna");
            TareaMoverCamaraAUltimasPosiciones();
        }
    }

    /**
     * The camera can only fit bounds after the map has loaded. A background thread polls
     * bMapaCargado every 500 ms. The check after sleeps 1 to 29 can break out; the 30th sleep,
     * about 15 s in, ends with a "Map not loaded" toast. The camera work is then posted to the UI
     * thread.
     */
    void TareaMoverCamaraAUltimasPosiciones()
    {
        new Thread() {
            public void run() {
                int iVeces = 0;
                while (true) {
                    iVeces++;
                    clsGlobal.Sleep(500);
                    if (getActivity() == null) {
                        return;
                    }
                    if (iVeces >= 30) {
                        MostrarToast("Map not loaded");
                        return;
                    }
                    if (bMapaCargado) {
                        break;
                    }
                }

                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (getActivity() != null) {
                            if (ActPrincipal.cDispositivos != null) {
                                oLog.Escribir("TareaMoverCamaraAUltimasPosiciones");
                                LatLngBounds.Builder oLatLngBoundsBuilder = new LatLngBounds.Builder();
                                for (clsDispositivo oDispositivo: ActPrincipal.cDispositivos) {
                                    // Only visible devices that want focus on refresh and
                                    // currently have a marker widen the bounds.
                                    if (oDispositivo.bMostrarEnMapa && oDispositivo.bDarFocoAlRefrescarMapa && oDispositivo.oUltimoMarcador != null) {
                                        oLatLngBoundsBuilder.include(oDispositivo.oUltimoMarcador.getPosition());
                                    }
                                }

                                LatLngBounds oLatLngBounds;
                                try {
                                    // LatLngBounds.Builder.build throws when no point was
                                    // included, which here means there is nothing to frame; the
                                    // camera stays put.
                                    oLatLngBounds = oLatLngBoundsBuilder.build();
                                } catch (Exception ex) {
                                    return;
                                }
                                // Si los marcadores están casi en el mismo punto se centra en uno con zoom fijo
                                if (DistanciaEntreNEySW(oLatLngBounds) > 100) {
                                    int padding = 150; // offset from edges of the map in pixels
                                    CameraUpdate oCameraUpdate = CameraUpdateFactory.newLatLngBounds(oLatLngBounds, padding);
                                    mapa.animateCamera(oCameraUpdate);
                                } else {
                                    CameraUpdate oCameraUpdate = CameraUpdateFactory.newLatLngZoom(oLatLngBounds.northeast, 18);
                                    mapa.animateCamera(oCameraUpdate);
                                }
                            }
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * The provider strings only label the two Location objects; only their coordinates feed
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
     * Checks every device with a marker.
     */
    private boolean HayMarcadoresVisiblesEnElMapa()
    {
        // Uses the region visible at the moment of the call. The first marker inside it returns
        // true, and with no markers at all the result is false.
        LatLngBounds currentScreen = mapa.getProjection().getVisibleRegion().latLngBounds;
        boolean bVisible;
        for (clsDispositivo oDispositivo: ActPrincipal.cDispositivos) {
            if (oDispositivo.oUltimoMarcador != null) {
                if (currentScreen.contains(oDispositivo.oUltimoMarcador.getPosition())) {
                    bVisible = true;
                    return bVisible;
                }
            }

        }
        bVisible = false;
        return bVisible;
    }

    /**
     * Returns true only when the device already has a marker. In that case the marker's window
     * opens, the camera zooms to 15, and a later message caps the zoom at 18. Without a marker it
     * starts a real-time refresh instead and returns false, which MostrarMapaConUltimaPosicion
     * relies on.
     */
    public boolean DarFocoADispositivo(String sDeviceId)
    {
        oLog.Escribir("fragMapa.DarFocoADispositivo '" + sDeviceId + "'");

        boolean bFocoDado = false;

        if (getActivity() == null) {
            oLog.Escribir("getActivity()==null en DarFocoADispositivo");
            return bFocoDado;
        }

        clsDispositivo oDispositivo = ObtenerDispositivo(sDeviceId);

        if (oDispositivo == null) {
            oLog.Escribir("null");
            MostrarToast("oDispositivo == null");
            return bFocoDado;
        }

        if (oDispositivo.oUltimoMarcador == null) {
            oLog.Escribir("No hay posición válida para este dispositivo");
            RefrescarPosicionEnTiempoReal(oDispositivo);
            return bFocoDado;
        }

        oDispositivo.oUltimoMarcador.showInfoWindow();
        LatLng oLatLng = oDispositivo.oUltimoMarcador.getPosition();
        oLog.Escribir("animateCamera " + oLatLng.longitude + "," + oLatLng.latitude);
        CameraUpdate camUpd1 = CameraUpdateFactory.newLatLngZoom(oLatLng, 15);
        mapa.animateCamera(camUpd1);

        // The cap is sent from a new thread as a handler message, so it runs as a separate step on
        // the handler's thread; the handler zooms out only when the current zoom exceeds 18.
        new Thread() {
            public void run() {
                EnviarMensajeGUI("ReajustarZoomMaximo", 18);
            }
        }.start();

        bFocoDado = true;

        return bFocoDado;
    }

    /**
     * The Yes button negates bMostrarEnMapa, stores it, sets the pending focus to this device and
     * redraws without a forced fit. The focus logic in MostrarMapaConUltimaPosicion then centres
     * on the device once it has a marker.
     */
    void PreguntarParaHacerVisible(String sDeviceId)
    {
        final clsDispositivo oDispositivo = ActPrincipal.BuscarDispositivo(sDeviceId);
        if (oDispositivo == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String sAux = String.format(getString(R.string.DispositivoNoVisibleNoPuedeMostrarse), oDispositivo.sAlias);
        builder.setMessage(sAux);
        builder.setPositiveButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                oDispositivo.bMostrarEnMapa = !oDispositivo.bMostrarEnMapa;
                ActualizarMostrarEnMapa(oDispositivo);
                // The map is redrawn with the device at its last position, then focused on it.
                sDarFocoAlTerminarDeCargar = oDispositivo.sDeviceId;
                MostrarMapaConUltimaPosicion(false);
            }
        });
        builder.setNegativeButton(getString(R.string.Cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        Dialog d = builder.create();
        d.show();
    }

    void ActualizarMostrarEnMapa(clsDispositivo oDispositivo)
    {
        clsBaseDeDatos db = new clsBaseDeDatos(getActivity());
        // The flag is stored as 1 or 0. Single quotes in the id are doubled, so an id such as a'b
        // stays inside the SQL string literal as 'a''b'.
        String sSQL = "UPDATE tbDispositivos SET bMostrarEnMapa=" + (oDispositivo.bMostrarEnMapa ? 1 : 0)
                + " WHERE sDeviceId='" + String.valueOf(oDispositivo.sDeviceId).replace("'", "''") + "'";
        db.EjecutarSQL(sSQL);
        db.Cerrar();
    }

    /**
     * Linear search over the shared device list; it returns null when no device has that id.
     */
    clsDispositivo ObtenerDispositivo(String sDeviceId)
    {
        for (clsDispositivo oDispositivo: ActPrincipal.cDispositivos) {
            if (oDispositivo.sDeviceId.equals(sDeviceId)) {
                return oDispositivo;
            }
        }
        return null;
    }

    /**
     * Returns "" rather than null for an unknown id, so callers can concatenate the result
     * directly.
     */
    String ObtenerAliasDeDispositivo(String sDeviceId)
    {
        for (clsDispositivo oDispositivo: ActPrincipal.cDispositivos) {
            if (oDispositivo.sDeviceId.equals(sDeviceId)) {
                return oDispositivo.sAlias;
            }
        }
        return "";
    }

    /**
     * Actions for the main activity go through its static handler under the "Accion" key. If that
     * handler is not set, the message is dropped and only a log line remains.
     */
    private void EnviarMensajeAMenuInicio(String sMensaje)
    {
        oLog.Escribir("EnviarMensajeAMenuInicio 1");
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);
        if (ActPrincipal.handlerAux == null) {
            oLog.Escribir("clsPrincipal.handlerAux==null");
        } else {
            ActPrincipal.handlerAux.sendMessage(msg);
            oLog.Escribir("EnviarMensajeAMenuInicio fin");
        }
    }

    private void EnviarMensajeAMenuInicio(String sMensaje, String sAux)
    {
        oLog.Escribir("EnviarMensajeAMenuInicio 1");
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putString("sAux", sAux);
        msg.setData(bundle);
        if (ActPrincipal.handlerAux == null) {
            oLog.Escribir("clsPrincipal.handlerAux==null");
        } else {
            ActPrincipal.handlerAux.sendMessage(msg);
            oLog.Escribir("EnviarMensajeAMenuInicio fin");
        }
    }

    /**
     * Fills oDispositivo.oPosicion from the newest row by lFechaHora. When the query fails or
     * finds no rows, oPosicion keeps its previous value, so a device can still show a position
     * loaded earlier. A read error leaves a partly filled object and shows a toast.
     */
    void LeerUltimaPosicion(clsDispositivo oDispositivo)
    {
        clsBaseDeDatos db = new clsBaseDeDatos(getActivity());
        String sSQL = "SELECT * FROM tbPosiciones WHERE sDeviceId='" + String.valueOf(oDispositivo.sDeviceId).replace("'", "''") + "' " +
                "ORDER BY lFechaHora DESC LIMIT 1";
        Cursor c = db.ObtenerQuery(sSQL);
        if (c == null) {
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
            return;
        }
        if (c.getCount() == 0) {
            oLog.Escribir("No hay datos");
            c.close();
            db.Cerrar();
            return;
        }
        // Only the first row is read; the descending order and LIMIT 1 make it the newest.
        c.moveToFirst();
        try {
            oDispositivo.oPosicion = new clsPosicion();
            oDispositivo.oPosicion.lFechaHoraPosicion = c.getLong(c.getColumnIndex("lFechaHora"));
            oDispositivo.oPosicion.dLatitud = c.getFloat(c.getColumnIndex("dLatitud"));
            oDispositivo.oPosicion.dLongitud = c.getFloat(c.getColumnIndex("dLongitud"));
            oDispositivo.oPosicion.iPrecision = c.getInt(c.getColumnIndex("iPrecision"));
            oDispositivo.oPosicion.iVelocidad = c.getInt(c.getColumnIndex("iVelocidad"));
            oDispositivo.oPosicion.iBateria = c.getInt(c.getColumnIndex("iBateria"));
            oDispositivo.oPosicion.sDireccion = c.getString(c.getColumnIndex("sDireccion"));
            if (oDispositivo.oPosicion.sDireccion == null) oDispositivo.oPosicion.sDireccion = ""; // looked up when its window opens

            // An android Location copy of the coordinates is kept so distance helpers can use it
            // directly.
            oDispositivo.oPosicion.oLocation = new Location("");
            oDispositivo.oPosicion.oLocation.setLatitude(oDispositivo.oPosicion.dLatitud);
            oDispositivo.oPosicion.oLocation.setLongitude(oDispositivo.oPosicion.dLongitud);
        }
        catch (Exception e) {
            oLog.Escribir(e.toString());
            MostrarToast(e.toString());
        }
        c.close();
        db.Cerrar();
    }

    /**
     * Draws one device without touching its old marker. It relies on the caller having cleared the
     * map, as MostrarMapaConUltimaPosicion does, and it stores the new marker and circle in the
     * device.
     */
    void MostrarUltimaPosicion(clsDispositivo oDispositivo)
    {
        if (mapa == null) {
            oLog.Escribir("Map not available");
            MostrarToast(getString(R.string.MapaNoDisponible));
            return;
        }

        if (oDispositivo.oPosicion == null) {
            oLog.Escribir("oDispositivo.oPosicion == null para " + oDispositivo.sAlias);
            return;
        }

        // Solo se muestran posiciones de las últimas dos horas
        long lFechaMinima = clsGlobal.ObtenerFechaHoraUniversal(System.currentTimeMillis() - 7200000L);
        if (oDispositivo.oPosicion.lFechaHoraPosicion < lFechaMinima) {
            oLog.Escribir("localización demasiado antigua para " + oDispositivo.sAlias);
            return;
        }

        Marker oMarcador = mapa.addMarker(new MarkerOptions()
                .position(new LatLng(oDispositivo.oPosicion.dLatitud, oDispositivo.oPosicion.dLongitud)));
        oMarcador.setDraggable(false);
        oMarcador.setAlpha(0.8f);
        oMarcador.setTitle(oDispositivo.sAlias);
        // Every value the info window and click handler need travels in this "#key=value#"
        // snippet. The info window's address lookup is used only when sDireccion is empty.
        String sInfo = "#sDispositivo=" + oDispositivo.sDeviceId + "#sAlias=" + oDispositivo.sAlias
                + "#dLatitud=" + oDispositivo.oPosicion.dLatitud + "#dLongitud=" + oDispositivo.oPosicion.dLongitud
                + "#lFechaHoraPosicion=" + oDispositivo.oPosicion.lFechaHoraPosicion
                + "#iBateria=" + oDispositivo.oPosicion.iBateria
                + "#iVelocidad=" + oDispositivo.oPosicion.iVelocidad
                + "#sDireccion=" + oDispositivo.oPosicion.sDireccion + "#";
        oMarcador.setSnippet(sInfo);

        CircleOptions oCircleOptions = new CircleOptions();
        oCircleOptions.center(new LatLng(oDispositivo.oPosicion.dLatitud, oDispositivo.oPosicion.dLongitud));
        // The accuracy value is used as the circle radius, which the maps library takes in metres.
        oCircleOptions.radius(oDispositivo.oPosicion.iPrecision);
        oCircleOptions.fillColor(clsGlobal.AdjustAlpha(oDispositivo.iColorDeRecorrido, 0.21f));
        oCircleOptions.strokeColor(oDispositivo.iColorDeRecorrido);
        if (oCircleOptions.getRadius() < 200) {
            oCircleOptions.strokeWidth(0.8f);
        } else {
            oCircleOptions.strokeWidth(0.5f);
        }
        Circle oCirculo = mapa.addCircle(oCircleOptions);
        // The width set on the added circle replaces the one in the options: a radius of 150 gives
        // 3, and a radius of 250 gives 1.
        if (oCirculo.getRadius() < 200) {
            oCirculo.setStrokeWidth(3);
        } else {
            oCirculo.setStrokeWidth(1);
        }

        //
        // Cambiamos el aspecto del icono de forma dinámica
        //
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View oViewMarcadorCustomizable = li.inflate(R.layout.custom_marker_layout, null);
        CircleImageView imgFoto = (CircleImageView) oViewMarcadorCustomizable.findViewById(R.id.imgFoto);
        ImageView imgTriangulo = (ImageView) oViewMarcadorCustomizable.findViewById(R.id.imgTriangulo);
        imgFoto.setImageBitmap(oDispositivo.bmpImagen);
        imgFoto.setBorderColor(oDispositivo.iColorDeRecorrido);
        Drawable d = imgTriangulo.getDrawable();
        d = clsGlobalBitmap.ReemplazarColor(d, Color.BLUE, oDispositivo.iColorDeRecorrido); // “BLUE” había sido puesto en el xml al marcador
        imgTriangulo.setImageDrawable(d);
        Bitmap b = fragMapaHistorico.createDrawableFromView(getActivity(), oViewMarcadorCustomizable);

        try {
            oMarcador.setIcon(BitmapDescriptorFactory.fromBitmap(b));
            // Anchoring at the bottom centre puts the tip of the triangle, not the middle of the
            // image, on the coordinate.
            oMarcador.setAnchor(0.5f, 1.0f);
        } catch(Exception e) {
            oLog.EscribirSinFecha("MostrarUltimaPosicion " + e.toString());
            MostrarToast("MostrarUltimaPosicion " + e.toString());
        }

        // Kept so later refreshes can move this marker and circle instead of adding new ones.
        oDispositivo.oUltimoMarcador = oMarcador;
        oDispositivo.oUltimoCirculo = oCirculo;
    }

    /**
     * Handles a new position for one device. It marks the device refreshed, reloads the newest row
     * from the database, and then adds a marker and circle or moves the existing ones. Finally it
     * rewrites the snippet and centres the camera on the marker.
     */
    public void RefrescarDispositivo(String sDeviceId)
    {
        oLog.Escribir("fragMapa.RefrescarDispositivo 1 " + sDeviceId);

        if (getActivity() == null) {
            oLog.Escribir("getActivity()==null en RefrescarDispositivo");
            return;
        }

        final clsDispositivo oDispositivo = ActPrincipal.BuscarDispositivo(sDeviceId);
        if (oDispositivo == null) {
            return;
        }

        if (!oDispositivo.bMostrarEnMapa) {
            oLog.Escribir("El dispositivo no está visible");
            return;
        }

        // The banner is updated before the map checks, so the device shows as updated even when
        // the map is missing or the position is too old to draw.
        AñadirDispositivoADispositivosRefrescados(sDeviceId);
        MostrarTextoDispositivosRefrescandose();

        if (mapa == null) {
            oLog.Escribir("Map not available");
            MostrarToast(getString(R.string.MapaNoDisponible));
            return;
        }

        // Unlike LeerUltimaPosicion, this replaces oPosicion even with null when no row is found.
        oDispositivo.oPosicion = LeerUltimaPosicionDeBaseDeDatos(oDispositivo.sDeviceId);

        if (oDispositivo.oPosicion == null) {
            oLog.Escribir("oDispositivo.oPosicion == null");
            return;
        }

        oLog.Escribir("oPosicion " + oDispositivo.oPosicion.lFechaHoraPosicion);

        // Same two-hour window as MostrarUltimaPosicion: an older position leaves the marker where
        // it was.
        long lFechaMinima = clsGlobal.ObtenerFechaHoraUniversal(System.currentTimeMillis() - 7200000L);
        if (oDispositivo.oPosicion.lFechaHoraPosicion < lFechaMinima) {
            oLog.Escribir("localización demasiado antigua");
            return;
        }

        //
        // Ahora vamos a refrescar la posición del dispositivo
        //

        boolean bExistente = oDispositivo.oUltimoMarcador != null;

        // No marker means the device was never drawn or lost it in a full redraw; it is then drawn
        // the same way MostrarUltimaPosicion draws one.
        if (!bExistente) {
            oDispositivo.oUltimoMarcador = mapa.addMarker(new MarkerOptions()
                    .position(new LatLng(oDispositivo.oPosicion.dLatitud, oDispositivo.oPosicion.dLongitud)));
            oDispositivo.oUltimoMarcador.setDraggable(false);

            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final View oViewMarcadorCustomizable = li.inflate(R.layout.custom_marker_layout, null);
            CircleImageView imgFoto = (CircleImageView) oViewMarcadorCustomizable.findViewById(R.id.imgFoto);
            ImageView imgTriangulo = (ImageView) oViewMarcadorCustomizable.findViewById(R.id.imgTriangulo);
            imgFoto.setImageBitmap(oDispositivo.bmpImagen);
            imgFoto.setBorderColor(oDispositivo.iColorDeRecorrido);
            Drawable d = imgTriangulo.getDrawable();
            d = clsGlobalBitmap.ReemplazarColor(d, Color.BLUE, oDispositivo.iColorDeRecorrido); // “BLUE” había sido puesto en el xml al marcador
            imgTriangulo.setImageDrawable(d);
            Bitmap b = fragMapaHistorico.createDrawableFromView(getActivity(), oViewMarcadorCustomizable);
            try {
                oDispositivo.oUltimoMarcador.setIcon(BitmapDescriptorFactory.fromBitmap(b));
                oDispositivo.oUltimoMarcador.setAnchor(0.5f, 1.0f);
            } catch(Exception e) {
                oLog.EscribirSinFecha("RefrescarDispositivo " + e.toString());
                MostrarToast("RefrescarDispositivo " + e.toString());
            }

            CircleOptions oCircleOptions = new CircleOptions();
            oCircleOptions.center(new LatLng(oDispositivo.oPosicion.dLatitud, oDispositivo.oPosicion.dLongitud));
            oCircleOptions.radius(oDispositivo.oPosicion.iPrecision);
            oCircleOptions.fillColor(clsGlobal.AdjustAlpha(oDispositivo.iColorDeRecorrido, 0.21f));
            oCircleOptions.strokeColor(oDispositivo.iColorDeRecorrido);
            if (oCircleOptions.getRadius() < 200) {
                oCircleOptions.strokeWidth(0.8f);
            } else {
                oCircleOptions.strokeWidth(0.5f);
            }
            oDispositivo.oUltimoCirculo = mapa.addCircle(oCircleOptions);
            if (oDispositivo.oUltimoCirculo.getRadius() < 200) {
                oDispositivo.oUltimoCirculo.setStrokeWidth(3);
            } else {
                oDispositivo.oUltimoCirculo.setStrokeWidth(1);
            }
        } else {
            // Animation needs both the user preference and API 14 or later, the level for which
            // AnimarMarcadorDeDispositivo is marked.
            if (ActPrincipal.oPreferencias.bMostrarAnimaciones
                    && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                oLog.Escribir("RefrescarDispositivo 2a");
                LatLng oLatLngFinal = new LatLng(oDispositivo.oPosicion.dLatitud, oDispositivo.oPosicion.dLongitud);
                // The animation lasts one millisecond less than the minimum interval between
                // positions: with 10 seconds it runs 9999 ms.
                AnimarMarcadorDeDispositivo(oDispositivo, oLatLngFinal, ActPrincipal.oPreferencias.iSegundosMinimosEntreIntervalos * 1000 - 1);
                oDispositivo.oUltimoMarcador.setPosition(new LatLng(oDispositivo.oPosicion.dLatitud, oDispositivo.oPosicion.dLongitud));

                // The circle jumps straight to the new centre and radius; only the marker is
                // animated.
                oDispositivo.oUltimoCirculo.setCenter(oLatLngFinal);
                oDispositivo.oUltimoCirculo.setRadius(oDispositivo.oPosicion.iPrecision);
                if (oDispositivo.oUltimoCirculo.getRadius() < 200) {
                    oDispositivo.oUltimoCirculo.setStrokeWidth(3);
                } else {
                    oDispositivo.oUltimoCirculo.setStrokeWidth(1);
                }
            } else {
                oLog.Escribir("RefrescarMapaConPosicionRapida 2b");
                oDispositivo.oUltimoMarcador.setPosition(new LatLng(oDispositivo.oPosicion.dLatitud, oDispositivo.oPosicion.dLongitud));
                oDispositivo.oUltimoCirculo.setCenter(oDispositivo.oUltimoMarcador.getPosition());
                oDispositivo.oUltimoCirculo.setRadius(oDispositivo.oPosicion.iPrecision);
                if (oDispositivo.oUltimoCirculo.getRadius() < 200) {
                    oDispositivo.oUltimoCirculo.setStrokeWidth(3);
                } else {
                    oDispositivo.oUltimoCirculo.setStrokeWidth(1);
                }
            }
        }

        // The title and snippet are rewritten on both paths, so the info window shows the new
        // time, battery, speed and address.
        oDispositivo.oUltimoMarcador.setTitle(oDispositivo.sAlias);
        String sInfo = "#sDispositivo=" + oDispositivo.sDeviceId + "#sAlias=" + oDispositivo.sAlias
                + "#dLatitud=" + oDispositivo.oPosicion.dLatitud + "#dLongitud=" + oDispositivo.oPosicion.dLongitud
                + "#lFechaHoraPosicion=" + oDispositivo.oPosicion.lFechaHoraPosicion
                + "#iBateria=" + oDispositivo.oPosicion.iBateria
                + "#iVelocidad=" + oDispositivo.oPosicion.iVelocidad
                + "#sDireccion=" + oDispositivo.oPosicion.sDireccion + "#";
        oDispositivo.oUltimoMarcador.setSnippet(sInfo);

        CentrarMarcadorEnElMapa(oDispositivo.oUltimoMarcador);

        oLog.Escribir("RefrescarDispositivo fin");
    }

    /**
     * With no window open, the camera pans to centre the marker. With a window open,
     * showInfoWindow is called again to redraw its contents. The camera then centres on a point a
     * third of the map's height above the marker, so the window fits. Example: height 900 px and
     * marker at y 600 give a target at y 300; after the pan the marker sits 300 px below the
     * centre.
     */
    void CentrarMarcadorEnElMapa(Marker oMarker)
    {
        if (!oMarker.isInfoWindowShown()) {
            CameraUpdate oCameraUpdate = CameraUpdateFactory.newLatLng(oMarker.getPosition());
            mapa.animateCamera(oCameraUpdate);
        } else {
            oMarker.showInfoWindow();
            RelativeLayout mapContainer = (RelativeLayout) root.findViewById(R.id.rlPrincipal);
            int container_height = mapContainer.getHeight();
            Projection projection = mapa.getProjection();
            LatLng markerLatLng = new LatLng(oMarker.getPosition().latitude, oMarker.getPosition().longitude);
            Point markerScreenPosition = projection.toScreenLocation(markerLatLng);
            Point pointHalfScreenAbove = new Point(markerScreenPosition.x, markerScreenPosition.y - container_height / 3);
            LatLng aboveMarkerLatLng = projection.fromScreenLocation(pointHalfScreenAbove);
            CameraUpdate oCameraUpdate = CameraUpdateFactory.newLatLng(aboveMarkerLatLng);
            mapa.animateCamera(oCameraUpdate);
        }
    }

    /**
     * Called when the device has acknowledged the refresh order; it moves the device to waiting
     * for location, which starts the 60 s position timeout.
     */
    public void RefrescarMapaConSeHaRecibidoLaOrdenDeRefresco(String sDeviceId)
    {
        oLog.Escribir("fragMapa.RefrescarMapaConSeHaRecibidoLaOrdenDeRefresco 1 " + sDeviceId);

        if (getActivity() == null) {
            oLog.Escribir("getActivity()==null");
            return;
        }

        final clsDispositivo oDispositivo = ActPrincipal.BuscarDispositivo(sDeviceId);
        if (oDispositivo == null) {
            return;
        }

        if (!oDispositivo.bMostrarEnMapa) {
            oLog.Escribir("El dispositivo no está visible");
            return;
        }

        AñadirDispositivoADispositivosEsperandoUbicacion(oDispositivo.sDeviceId);
        MostrarTextoDispositivosRefrescandose();
    }

    /**
     * Ends a continuous refresh: the device leaves the status lists, unless a newer request or
     * wait keeps it, and a toast names it.
     */
    public void RefrescarMapaConHaFinalizadoElRefrescoContinuo(String sDeviceId)
    {
        oLog.Escribir("fragMapa.RefrescarMapaConHaFinalizadoElRrefrescoContinuo 1 " + sDeviceId);

        if (getActivity() == null) {
            oLog.Escribir("getActivity()==null");
            return;
        }

        final clsDispositivo oDispositivo = ActPrincipal.BuscarDispositivo(sDeviceId);
        if (oDispositivo == null) {
            return;
        }

        if (!oDispositivo.bMostrarEnMapa) {
            oLog.Escribir("El dispositivo no está visible");
            return;
        }

        QuitarDispositivoDeListas(oDispositivo.sDeviceId);
        MostrarTextoDispositivosRefrescandose();

        String s = String.format(getString(R.string.FinDeRefrescoContinuo), oDispositivo.sAlias);
        MostrarToast(s);
    }

    /**
     * Same query as LeerUltimaPosicion, but it returns a new object and leaves the device
     * untouched; null means there was no row or the read failed.
     */
    clsPosicion LeerUltimaPosicionDeBaseDeDatos(String sDeviceId)
    {
        oLog.Escribir("LeerUltimaPosicionDeBaseDeDatos 1");
        clsBaseDeDatos db = new clsBaseDeDatos(getActivity());
        String sSQL = "SELECT * FROM tbPosiciones WHERE sDeviceId='" + String.valueOf(sDeviceId).replace("'", "''") + "' " +
                "ORDER BY lFechaHora DESC LIMIT 1";
        Cursor c = db.ObtenerQuery(sSQL);
        if (c == null) {
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
            return null;
        }
        if (c.getCount() == 0) {
            oLog.Escribir("No hay datos");
            c.close();
            db.Cerrar();
            return null;
        }
        c.moveToFirst();
        clsPosicion oPosicion;
        try {
            oPosicion = new clsPosicion();
            oPosicion.lFechaHoraPosicion = c.getLong(c.getColumnIndex("lFechaHora"));
            oPosicion.dLatitud = c.getFloat(c.getColumnIndex("dLatitud"));
            oPosicion.dLongitud = c.getFloat(c.getColumnIndex("dLongitud"));
            oPosicion.iPrecision = c.getInt(c.getColumnIndex("iPrecision"));
            oPosicion.iVelocidad = c.getInt(c.getColumnIndex("iVelocidad"));
            oPosicion.iBateria = c.getInt(c.getColumnIndex("iBateria"));
            oPosicion.sDireccion = c.getString(c.getColumnIndex("sDireccion"));
            if (oPosicion.sDireccion == null) oPosicion.sDireccion = ""; // looked up when its window opens
            oPosicion.oLocation = new Location("");
            oPosicion.oLocation.setLatitude(oPosicion.dLatitud);
            oPosicion.oLocation.setLongitude(oPosicion.dLongitud);
        }
        catch (Exception e) {
            oLog.Escribir(e.toString());
            MostrarToast(e.toString());
            return null;
        }
        c.close();
        db.Cerrar();
        return oPosicion;
    }

    /**
     * Static, so it keeps its state in the device: one animator per device, stored in
     * oMarkerAnimator. Cancelling the previous one fires its listener, which snaps the marker to
     * the old target before the new animation starts.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    static void AnimarMarcadorDeDispositivo(final clsDispositivo oDispositivo, final LatLng finalPosition, final int lDuration) {
        final TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                // Linear interpolation of each coordinate: a fraction of 0.5 between (10, 20) and
                // (12, 24) gives (11, 22).
                double lat = (endValue.latitude - startValue.latitude) * fraction + startValue.latitude;
                double lng = (endValue.longitude - startValue.longitude) * fraction + startValue.longitude;
                return new LatLng(lat, lng);
            }
        };
        if (oDispositivo.oMarkerAnimator != null) {
            oDispositivo.oMarkerAnimator.cancel();
            oDispositivo.oMarkerAnimator = null;
        }
        // Property.of finds the marker's getPosition and setPosition through the name "position",
        // so the animator drives the marker directly.
        Property<Marker, LatLng> oProperty = Property.of(Marker.class, LatLng.class, "position");
        oDispositivo.oMarkerAnimator = ObjectAnimator.ofObject(oDispositivo.oUltimoMarcador, oProperty, typeEvaluator, new LatLng[]{finalPosition});
        oDispositivo.oMarkerAnimator.setDuration(lDuration);
        oDispositivo.oMarkerAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Both ending paths put the marker exactly on the target whatever fraction the
                // last frame reached, provided the device still holds a marker.
                if (oDispositivo.oUltimoMarcador != null) {
                    oDispositivo.oUltimoMarcador.setPosition(finalPosition);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (oDispositivo.oUltimoMarcador != null) {
                    oDispositivo.oUltimoMarcador.setPosition(finalPosition);
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        oDispositivo.oMarkerAnimator.start();
    }

    /**
     * Haversine distance in metres on a sphere of radius 6371 km. Example: two points 0.001
     * degrees of latitude apart on one meridian give about 111 m.
     */
    double DistanciaEntreLocalizaciones(Location l1, Location l2) {
        double lat1 = l1.getLatitude();
        double lon1 = l1.getLongitude();
        double lat2 = l2.getLatitude();
        double lon2 = l2.getLongitude();

        double R = 6371; // Radius of the earth in km
        double dLat = (lat2 - lat1) * Math.PI / 180;  // deg2rad below
        double dLon = (lon2 - lon1) * Math.PI / 180;
        double a =
                Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                        Math.sin(dLon / 2) * Math.sin(dLon / 2) * Math.cos(lat1 * Math.PI / 180) * Math.cos(lat2 * Math.PI / 180)
                ;
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distancia = R * c * 1000.0; // Distancia en metros
        return distancia;
    }

    private void SeleccionarDispositivoParaBuscar()
    {
        // The search screen is started without waiting for a result, unlike the two pickers below,
        // so nothing is redrawn when it closes.
        Intent intent = new Intent(getActivity(), ActSeleccionarDispositivoParaBuscar.class);
        intent.putExtra("xxx", "xxx");
        startActivity(intent);
    }

    private void SeleccionarDispositivosParaMostrar()
    {
        Intent intent = new Intent(getActivity(), ActSeleccionarDispositivosParaMostrar.class);
        intent.putExtra("xxx", "xxx");
        // When the picker closes, onActivityResult redraws with a camera fit, so changed
        // visibility takes effect.
        startActivityForResult(intent, ACTIVITY_RESULT_SELECCIONAR_DISPOSITIVOS_PARA_MOSTRAR);
    }

    private void SeleccionarColores()
    {
        Intent intent = new Intent(getActivity(), ActSeleccionarColorDeDispositivos.class);
        intent.putExtra("xxx", "xxx");
        // After the colour picker closes, the full redraw rebuilds every icon and circle with the
        // new colours.
        startActivityForResult(intent, ACTIVITY_RESULT_SELECCIONAR_COLORES_DE_DISPOSITIVOS);
    }

    private void SeleccionarEstiloDeMapa()
    {
        final CharSequence arrsModos[];
        final int arriModos[];

        oLog.Escribir("onbutModoDeMapa 1");

        // The type constants and the labels below are index-aligned: the position the user picks
        // indexes both arrays.
        arriModos = new int[]{
            GoogleMap.MAP_TYPE_NORMAL,
            GoogleMap.MAP_TYPE_HYBRID,
            GoogleMap.MAP_TYPE_SATELLITE,
            GoogleMap.MAP_TYPE_TERRAIN};

        arrsModos = new CharSequence[]{
            getString(R.string.ModoDeMapaNormal),
            getString(R.string.ModoDeMapaHibrido),
            getString(R.string.ModoDeMapaSatelite),
            getString(R.string.ModoDeMapaRelieve)};


        // Stays -1 when the stored value matches no entry, which opens the list with nothing
        // checked.
        int iPosicionPorDefecto = -1;
        for (int i=0; i<arriModos.length; i++) {
            if (arriModos[i] == clsGlobalSharedPreferences.ObtenerValor(getActivity(), "iModoMapa", -1)) {
                iPosicionPorDefecto = i;
                break;
            }
        }

        oLog.Escribir("onbutModoDeMapa 2");

        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.ModoDeMapa));
        builder.setSingleChoiceItems(arrsModos, iPosicionPorDefecto, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int iPosicion) {
                dialog.cancel();

                oLog.Escribir("Mapa en modo '" + arrsModos[iPosicion]  + "'...");
                if (mapa != null) {
                    mapa.setMapType(arriModos[iPosicion]);
                }

                clsGlobalSharedPreferences.GuardarValor(getActivity(), "iModoMapa", arriModos[iPosicion]);
                // Besides changing the live map, the main activity is asked to show the map again.
                EnviarMensajeAMenuInicio("MostrarMapa");
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        oLog.Escribir("onbutModoDeMapa fin");
    }

    private void SeleccionarTrafico()
    {
        final CharSequence arrsModos[];
        final int arriModos[];
        int iPosicionPorDefecto;

        oLog.Escribir("SeleccionarTrafico 1");

        // 0 and 1 line up with the No and Yes labels; the preselected entry mirrors the map's
        // current traffic state, not the stored preference.
        arriModos = new int[]{
                0,
                1};

        arrsModos = new CharSequence[]{
                getString(R.string.No),
                getString(R.string.Si)};

        // With no devices the map is never requested.
        if (mapa == null) {
            MostrarToast(getString(R.string.NoHayDispositivosQueMostrar));
            return;
        }
        if (mapa.isTrafficEnabled()) {
            iPosicionPorDefecto = 1;
        } else {
            iPosicionPorDefecto = 0;
        }

        oLog.Escribir("SeleccionarTrafico 2");

        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.ModoDeTrafico));
        builder.setSingleChoiceItems(arrsModos, iPosicionPorDefecto, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int iPosicion) {
                dialog.cancel();

                oLog.Escribir("Mapa con tráfico '" + arrsModos[iPosicion]  + "'...");

                // The live map and the stored preference change together, so onMapReady restores
                // the same choice next time.
                if (arriModos[iPosicion] == 0) {
                    mapa.setTrafficEnabled(false);
                    clsGlobalSharedPreferences.GuardarValor(getActivity(), "bTraficoMapa", false);
                } else {
                    mapa.setTrafficEnabled(true);
                    clsGlobalSharedPreferences.GuardarValor(getActivity(), "bTraficoMapa", true);
                }
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        oLog.Escribir("SeleccionarTrafico fin");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_RESULT_SELECCIONAR_DISPOSITIVOS_PARA_MOSTRAR) {
            MostrarMapaConUltimaPosicion(true);
        }

        if (requestCode == ACTIVITY_RESULT_SELECCIONAR_COLORES_DE_DISPOSITIVOS) {
            MostrarMapaConUltimaPosicion(true);
        }
    }

    /**
     * Asks the server on a background thread to locate one device now, sending the current
     * device's id and the target's id. A reply not starting with "001" is turned into a message by
     * clsGlobal.ObtenerError and toasted. Otherwise the device is put in the requested list and
     * the banner is rebuilt.
     */
    public void RefrescarPosicionEnTiempoReal(final clsDispositivo oDispositivo)
    {
        new Thread() {
            public void run() {
                clsWebService oWebService = new clsWebService(getActivity());

                if (getActivity() != null) {
                    boolean bHayInternet = clsGlobal.hasInternetAccess(getActivity());
                    oLog.Escribir("bHayInternet=" + bHayInternet);
                    if (!bHayInternet) {
                        MostrarToast(getString(R.string.NoHayInternet));
                    } else {
                        String rc = oWebService.RefrescarLocalizacionDeDispositivo(ActPrincipal.oDispositivoActual.sDeviceId, oDispositivo.sDeviceId);
                        if (!rc.startsWith("001")) {
                            String sError = clsGlobal.ObtenerError(getActivity(), rc);
                            MostrarToast(sError);
                        } else {
                            // The status lists are static and read and changed on the UI thread:
                            // the change is made there.
                            handlerRecibidorDeMensajes.post(new Runnable() {
                                public void run() {
                                    AñadirDispositivoADispositivosSolicitadosParaRefrescar(oDispositivo.sDeviceId);
                                }
                            });
                            // The posted runnable and this message go to the same handler without
                            // delay, so the list change runs before the banner is rebuilt.
                            EnviarMensajeGUI("MostrarDispositivosRefrescandose");
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * All the GUI message helpers put the action under "Accion", with an optional "sAux" text or
     * "iAux" number. Each sends to handlerRecibidorDeMensajes, so the work runs on that handler's
     * thread whichever thread calls.
     */
    private void EnviarMensajeGUIDelayed(String sMensaje, long lDelay)
    {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);

        // The delay is in milliseconds. Delayed messages stay queued and run when due, even after
        // the fragment has left the screen.
        handlerRecibidorDeMensajes.sendMessageDelayed(msg, lDelay);
    }

    private void EnviarMensajeGUI(String sMensaje)
    {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }

    public void EnviarMensajeGUI(String sMensaje, String sAux)
    {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putString("sAux", sAux);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }

    public void EnviarMensajeGUIDelayed(String sMensaje, String sAux, long lDelay)
    {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putString("sAux", sAux);
        msg.setData(bundle);

        // Used for the 60, 30 and 5 second status timers, with the device id in "sAux".
        handlerRecibidorDeMensajes.sendMessageDelayed(msg, lDelay);
    }

    private void EnviarMensajeGUI(String sMensaje, int iAux)
    {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putInt("iAux", iAux);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }

    private int ConvertirDPenPX(int dp)
    {
        Resources r;
        r = getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density) + 0.5);
        return px;
    }

    public void MostrarToast(final String sMensajeNuevo)
    {
        // Posted to the main looper, so background threads can call it. The activity is checked
        // when the toast runs, not when it is requested.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                if (getActivity() != null) {
                    Toast toast1 = Toast.makeText(getActivity(), sMensajeNuevo, Toast.LENGTH_LONG);
                    toast1.setGravity(Gravity.CENTER, 0, 0);
                    toast1.show();
                }
            }
        });
    }

    public void MostrarToastCorto(final String sMensajeNuevo)
    {
        // Same as MostrarToast, but with the short duration.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                if (getActivity() != null) {
                    Toast toast1 = Toast.makeText(getActivity(), sMensajeNuevo, Toast.LENGTH_SHORT);
                    toast1.setGravity(Gravity.CENTER, 0, 0);
                    toast1.show();
                }
            }
        });
    }

    public void MessageBox(final String strMensaje)
    {
        // Runs on the UI thread; the OK button has no action of its own beyond closing the dialog.
        getActivity().runOnUiThread(new Runnable() {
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
     * Built with the no-argument constructor, so it uses the looper of the thread that constructs
     * the fragment. Actions are matched without regard to case, and an unknown one is shown in a
     * toast with its name.
     */
    private Handler handlerRecibidorDeMensajes = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String sAux = bundle.getString("Accion");
            if (sAux.equalsIgnoreCase("ProgressDialog")) {
                if (prgdlg != null) {
                    prgdlg.setMessage(bundle.getString("sAux"));
                }
            } else if (sAux.equalsIgnoreCase("CancelarProgressDialog")) {
                if (prgdlg != null) {
                    prgdlg.cancel();
                    prgdlg = null;
                }
                clsGlobal.PermitirRotacion(getActivity());
            } else if (sAux.equalsIgnoreCase("RefrescarMapa")) {
                // Redraws without forcing a camera fit.
                MostrarMapaConUltimaPosicion(false);
            } else if (sAux.equalsIgnoreCase("RefrescarDispositivo")) {
                sAux = bundle.getString("sAux");
                RefrescarDispositivo(sAux);
            } else if (sAux.equalsIgnoreCase("ReajustarZoomMaximo")) {
                // Zooms out only: a zoom of 19 becomes 18, while a zoom of 15 is left as it is.
                final int iAux = bundle.getInt("iAux");
                if (mapa.getCameraPosition().zoom > iAux)
                    mapa.animateCamera(CameraUpdateFactory.zoomTo(iAux));
            } else if (sAux.equalsIgnoreCase("DarFocoADispositivo")) {
                DarFocoADispositivo(bundle.getString("sAux"));
            } else if (sAux.equalsIgnoreCase("PreguntarParaHacerVisible")) {
                PreguntarParaHacerVisible(bundle.getString("sAux"));
            } else if (sAux.equalsIgnoreCase("MostrarAprendizajeMapa")) {
                if (getActivity() != null) {
                    oLog.Escribir("Mostrando aprendizaje mapa");
                    // Each tutorial is launched with its layout and its preference key. The
                    // CLEAR_TOP flag brings back an existing ActAprendizaje instead of stacking
                    // another.
                    Intent oIntent = new Intent(getActivity(), ActAprendizaje.class);
                    oIntent.putExtra("iLayout", R.layout.layout_aprendizaje_mapa);
                    oIntent.putExtra("sNombreEnPreferencias", "bSeHaMostradoAprendizajeMapa");
                    oIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(oIntent);
                }
            } else if (sAux.equalsIgnoreCase("MostrarAprendizajeMapaDetalle")) {
                if (getActivity() != null) {
                    oLog.Escribir("Mostrando aprendizaje mapa detalle");
                    Intent oIntent = new Intent(getActivity(), ActAprendizaje.class);
                    oIntent.putExtra("iLayout", R.layout.layout_aprendizaje_mapa_detalle);
                    oIntent.putExtra("sNombreEnPreferencias", "bSeHaMostradoAprendizajeMapaDetalle");
                    oIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(oIntent);
                }
            } else if (sAux.equalsIgnoreCase("NoSeHaRecibidoLaOrdenDeRefresco")) {
                sAux = bundle.getString("sAux");
                AñadirDispositivoADispositivosSolicitadosParaRefrescar_TimeOut(sAux);
                MostrarTextoDispositivosRefrescandose();
            } else if (sAux.equalsIgnoreCase("NoSeHaRecibidoLaPosicion")) {
                sAux = bundle.getString("sAux");
                AñadirDispositivoADispositivosEsperandoUbicacion_TimedOut(sAux);
                MostrarTextoDispositivosRefrescandose();
            } else if (sAux.equalsIgnoreCase("MostrarDispositivosRefrescandose")) {
                MostrarTextoDispositivosRefrescandose();
            } else if (sAux.equalsIgnoreCase("QuitarDeListasDeInformacion")) {
                // Scheduled 30 s after a timeout or 5 s after a refresh. It removes the device
                // from every status list, unless a newer request or wait is under way.
                sAux = bundle.getString("sAux");
                QuitarDispositivoDeListas(sAux);
                MostrarTextoDispositivosRefrescandose();
            } else {
                MostrarToast("fragMapa.Handler '" + sAux + "'");
            }
        }
    };
    ProgressDialog prgdlg=null;

    /**
     * Supplies the contents of every marker's info window from its snippet. getInfoWindow returns
     * null, so the map keeps its default frame around these contents.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View oViewPrincipal;

        MyInfoWindowAdapter() {
            // Inflated once in the constructor and reused for every marker, so each call must
            // reset every field it sets. The constructor runs in onMapReady and needs an attached
            // activity.
            oViewPrincipal = getActivity().getLayoutInflater().inflate(R.layout.layout_maps_infowindow_dispositivo_mapa_normal, null);
        }

        @Override
        public View getInfoContents(Marker marker) {

            TextView lblAlias = ((TextView) oViewPrincipal.findViewById(R.id.lblAlias));
            TextView lblFechaHora = ((TextView) oViewPrincipal.findViewById(R.id.lblFechaHora));
            LinearLayout llBateria = ((LinearLayout) oViewPrincipal.findViewById(R.id.llBateria));
            TextView lblBateria = ((TextView) oViewPrincipal.findViewById(R.id.lblBateria));
            LinearLayout llVelocidad = ((LinearLayout) oViewPrincipal.findViewById(R.id.llVelocidad));
            TextView lblVelocidad = ((TextView) oViewPrincipal.findViewById(R.id.lblVelocidad));
            LinearLayout llDireccion = ((LinearLayout) oViewPrincipal.findViewById(R.id.llDireccion));
            TextView lblDireccion = ((TextView) oViewPrincipal.findViewById(R.id.lblDireccion));

            // Clearing the labels first stops a previous marker's values from leaking into this
            // one through the reused view.
            lblAlias.setText("");
            lblFechaHora.setText("");
            lblBateria.setText("");
            lblVelocidad.setText("");

            String sInfo = marker.getSnippet();
            String sAlias = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "sAlias", "");
            // The type of each default picks the matching parser overload: 0L for the time, 0 for
            // integers, 0f for the coordinates.
            long lFechaHoraPosicion = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "lFechaHoraPosicion", 0L);
            int iBateria = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "iBateria", 0);
            int iVelocidad = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "iVelocidad", 0);
            int iLocationProviders = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "iLocationProviders", -1);
            float fLatitud = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "dLatitud", 0f);
            float fLongitud = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "dLongitud", 0f);
            String sDireccion = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "sDireccion", "");
            // The address is looked up from the coordinates only when the snippet carries none; an
            // empty result hides the address row.
            if (sDireccion.isEmpty()) {
                sDireccion = clsGlobal.ObtenerDireccionDePosicion(getActivity(), fLatitud, fLongitud);
            }
            String sHora = clsGlobal.FormatearFechaHoraUniversalEnMinutos(getActivity(), lFechaHoraPosicion);

            lblAlias.setText(sAlias);
            lblFechaHora.setText(sHora);
            // A battery value of 0 is treated as unknown and hides its row; a speed of 0 does the
            // same below.
            if (iBateria == 0) {
                llBateria.setVisibility(View.GONE);
            } else {
                llBateria.setVisibility(View.VISIBLE);
                lblBateria.setText(iBateria + "%");
            }
            if (iVelocidad == 0) {
                llVelocidad.setVisibility(View.GONE);
            } else {
                llVelocidad.setVisibility(View.VISIBLE);
                // Speed is stored in km/h and converted by clsGlobal.KilometrosAMillas when the
                // user prefers miles.
                if (ActPrincipal.oPreferencias.bMostrarUnidadesEnKilometros) {
                    lblVelocidad.setText(iVelocidad + "kmh");
                } else {
                    lblVelocidad.setText(clsGlobal.KilometrosAMillas(iVelocidad) + "mph");
                }
            }
            if (sDireccion.isEmpty()) {
                llDireccion.setVisibility(View.GONE);
            } else {
                llDireccion.setVisibility(View.VISIBLE);
                lblDireccion.setText(sDireccion);
            }

            oViewPrincipal.invalidate();

            // Returning the view containing InfoWindow contents
            return oViewPrincipal;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

}
