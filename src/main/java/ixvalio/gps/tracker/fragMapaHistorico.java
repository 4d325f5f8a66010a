/*
 * Shows the stored position history of the tracked devices on a map for a chosen time range, with
 * a seek bar that steps through the range slot by slot. The range lives in the tags of the "from"
 * and "to" labels. Each load clears the map and cuts the range into contiguous slots. A worker
 * thread then reads each shown device's rows, keeps one merged point per device per slot, and has
 * the UI thread draw markers and lines through a message handler. Choosing a slot redraws its
 * points as photo markers with accuracy circles, and the rest as small track markers.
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
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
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
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fragment shown inside the main activity. It registers itself as the activity's current screen
 * and runs every action sent to its handler on the UI thread.
 */
public class fragMapaHistorico extends Fragment implements OnMapReadyCallback {

    static String sUsuarioControlado ="";

    /**
     * Request codes for the screens started for a result; onActivityResult routes on these values.
     */
    private static final int ACTIVITY_RESULT_SELECCIONAR_DISPOSITIVOS_PARA_MOSTRAR =1001;
    private static final int ACTIVITY_RESULT_SELECCIONAR_COLORES_DE_DISPOSITIVOS =1002;
    private static final int ACTIVITY_RESULT_SELECCIONAR_FECHA_HORA_DESDE =1005;
    private static final int ACTIVITY_RESULT_SELECCIONAR_FECHA_HORA_HASTA =1006;
    SharedPreferences oSharedPreferences;
    /**
     * These two labels hold the range's ends. The tag is the universal date-time number and the
     * text is its formatted form. Every reader casts the tag to long.
     */
    TextView lblMostrarDesde;
    TextView lblMostrarHasta;
    SeekBar seekBarraDeTiempo;
    TextView lblFechaHoraSeleccionada;
    ImageView imgIzquierda;
    ImageView imgDerecha;
    ViewGroup root;
    ImageView imgAbrirCerrarMenuInferior;
    LinearLayout llPrincipal;
    LinearLayout llDispositivosAMostrar;
    /**
     * Kept from onCreateView so that onMapReady, which runs later, can tell a fresh start from a
     * restore after recreation.
     */
    Bundle savedInstanceState;

    private Handler handlerTimer = new Handler();

    /**
     * True between onResume and onPause.
     */
    boolean bPantallaVisible = false;

    Spinner spinUsuarios;
    GoogleMap mapa;

    /**
     * Set to this screen's handler in onCreateView, so code outside this class can post actions to
     * it, such as DarFocoADispositivo or PreguntarParaHacerVisible.
     */
    public static Handler handlerAux;

    /**
     * Builds the fragment with no arguments; the context is not used.
     */
    static public Fragment newInstance(Context context) {
        fragMapaHistorico f = new fragMapaHistorico();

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
        bPantallaVisible = true;
    }



    /**
     * Click feedback: each tapped button and label fades from full opacity to a tenth.
     */
    private AlphaAnimation oAlphaAnimation= new AlphaAnimation(1.0F, 0.1F);

    /**
     * Opens the date-time picker seeded with the current "from" value. The flag stored alongside
     * tells onMapReady not to load if the screen is recreated before the result comes back,
     * because onActivityResult will load then.
     */
    View.OnClickListener onlblMostrarDesde = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(oAlphaAnimation);
            Intent intent = new Intent(getActivity(), ActSeleccionarFechaHora.class);
            intent.putExtra("sTitulo", getString(R.string.SeleccionaFechaHoraDesde));
            intent.putExtra("lFechaHora", (long) lblMostrarDesde.getTag());
            startActivityForResult(intent, ACTIVITY_RESULT_SELECCIONAR_FECHA_HORA_DESDE);
            clsGlobalSharedPreferences.GuardarValor(getActivity(), "bHaLanzadoActivityResult", true);
        }
    };

    /**
     * Same as the "from" label, for the end of the range and with its own request code.
     */
    View.OnClickListener onlblMostrarHasta = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(oAlphaAnimation);
            Intent intent = new Intent(getActivity(), ActSeleccionarFechaHora.class);
            intent.putExtra("sTitulo", getString(R.string.SeleccionaFechaHoraHasta));
            intent.putExtra("lFechaHora", (long) lblMostrarHasta.getTag());
            startActivityForResult(intent, ACTIVITY_RESULT_SELECCIONAR_FECHA_HORA_HASTA);
            clsGlobalSharedPreferences.GuardarValor(getActivity(), "bHaLanzadoActivityResult", true);
        }
    };

    /**
     * Steps the bar one slot back. Setting progress fires the bar's listener, which shows the
     * slot's time and redraws the markers. At slot 0 the bar stays at 0, because a SeekBar clamps
     * progress to its range.
     */
    View.OnClickListener onimgIzquierda = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(oAlphaAnimation);
            int iProgress = seekBarraDeTiempo.getProgress();
            iProgress--;
            try {
                seekBarraDeTiempo.setProgress(iProgress);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Steps one slot forward. At the last slot the value stays at the bar's max, so nothing
     * changes.
     */
    View.OnClickListener onimgDerecha = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(oAlphaAnimation);
            int iProgress = seekBarraDeTiempo.getProgress();
            iProgress++;
            try {
                seekBarraDeTiempo.setProgress(iProgress);
            } catch (Exception e) {
            }
        }
    };

    /**
     * Shows or hides the strip of device tiles. The arrow points up while the strip is hidden and
     * down while it is shown.
     */
    View.OnClickListener onimgAbrirCerrarMenuInferior = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(oAlphaAnimation);
            if (llDispositivosAMostrar.getVisibility() == View.VISIBLE) {
                llDispositivosAMostrar.setVisibility(View.GONE);
                imgAbrirCerrarMenuInferior.setImageResource(R.drawable.ic_keyboard_arrow_up_white_24dp);
            } else {
                llDispositivosAMostrar.setVisibility(View.VISIBLE);
                imgAbrirCerrarMenuInferior.setImageResource(R.drawable.ic_keyboard_arrow_down_white_24dp);
            }
        }
    };


    /**
     * Inflates the layout and wires the controls. The map arrives later in onMapReady, which needs
     * the controls found here. If inflating fails, the main activity is asked to show its
     * configuration and then its normal map, and no view is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle _savedInstanceState)
    {

        savedInstanceState=_savedInstanceState;
        // Log file Main.txt receives the trace lines written throughout this screen.
        oLog = new clsLog(this.getActivity(),"Main.txt");
        oLog.Escribir("fragclsMapa.onCreateView 1 "+savedInstanceState);

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        try {
            root = (ViewGroup) inflater.inflate(R.layout.layout_frag_mapa_historico, null);
        } catch (Exception e) {
            oLog.Escribir(e.toString());
            MostrarToast(e.toString());
            EnviarMensajeAMenuInicio("MostrarConfiguracion");
            EnviarMensajeAMenuInicio("MostrarMapa");
            return null;
        }
        // Registers this fragment as the activity's current screen and publishes its handler
        // before anything can post to it.
        getActivity().setResult(Activity.RESULT_CANCELED);
        ActPrincipal.sPosicionActual = "MapaHistorico";
        ActPrincipal.oFragmentoActual = this;
        handlerAux = handlerRecibidorDeMensajes;

        oSharedPreferences = getActivity().getSharedPreferences("preferencias", Context.MODE_PRIVATE);

        oLog.Escribir("getting map");
        try {
            SupportMapFragment oSupportMapFragment = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            // getMapAsync calls onMapReady once the map is ready. Without the map fragment, the
            // controls below are left unwired and nothing is loaded.
            if ( oSupportMapFragment != null ) {
                oSupportMapFragment.getMapAsync(this);
            } else {
                oLog.Escribir("oSupportMapFragment not available");
                MostrarToast("oSupportMapFragment not available");
                return root;
            }
        } catch (Exception e) {
            oLog.Escribir(e.toString());
            MostrarToast(e.toString());
            return root;
        }

        lblMostrarDesde = (TextView)root.findViewById(R.id.lblMostrarDesde);
        lblMostrarHasta  = (TextView)root.findViewById(R.id.lblMostrarHasta);
        seekBarraDeTiempo = (SeekBar)root.findViewById(R.id.seekBarraDeTiempo);

        lblFechaHoraSeleccionada = (TextView)root.findViewById(R.id.lblFechaHoraSeleccionada);
        imgIzquierda =(ImageView)root.findViewById(R.id.imgIzquierda);
        imgDerecha =(ImageView)root.findViewById(R.id.imgDerecha);
        imgAbrirCerrarMenuInferior =(ImageView)root.findViewById(R.id.imgAbrirCerrarMenuInferior);

        // Stays empty until InicializarBarraDeTiempo fills it with the selected slot's time.
        lblFechaHoraSeleccionada.setText("");

        lblMostrarDesde.setOnClickListener(onlblMostrarDesde);
        lblMostrarHasta.setOnClickListener(onlblMostrarHasta);
        imgIzquierda.setOnClickListener(onimgIzquierda);
        imgDerecha.setOnClickListener(onimgDerecha);
        imgAbrirCerrarMenuInferior.setOnClickListener(onimgAbrirCerrarMenuInferior);

        llDispositivosAMostrar = (LinearLayout)root.findViewById(R.id.llDispositivosAMostrar);




        oLog.Escribir("fin de onCreateView");
        return root;

    }

    /**
     * Runs once the map exists, and loading starts here. The device strip is drawn first. Then the
     * range is set or restored, and the track bitmaps are built before any marker needs them. Only
     * then is the history loaded, the map type applied, and the help screen offered.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        mapa = map;

        // Zoom buttons and the custom window adapter are set before any marker exists.
        mapa.getUiSettings().setZoomControlsEnabled(true);
        mapa.setInfoWindowAdapter(new MyInfoWindowAdapter());
        // The strip is drawn from ActPrincipal.cDispositivos, whose bMostrarEnHistorico flags also
        // decide which devices the load reads.
        MostrarDispositivosVisiblesOcultos();

        if (savedInstanceState == null) {
            // The default range ends at now rounded to 15 minutes and reaches back
            // iMaxMinutosParaMostrar minutes. With 1440 it covers the last 24 hours. Both ends are
            // stored in universal form.
            long lMilisegundosMostrarDesde=clsGlobal.AhoraRedondeadoA15minutos()-(ActPrincipal.oPreferencias.iMaxMinutosParaMostrar*60*1000);
            long lMilisegundosMostrarHasta=clsGlobal.AhoraRedondeadoA15minutos() ;


            lblMostrarDesde.setTag(clsGlobal.ObtenerFechaHoraUniversal(lMilisegundosMostrarDesde));
            String sAux =clsGlobal.FormatearFechaHoraUniversal(getActivity(), clsGlobal.ObtenerFechaHoraUniversal(lMilisegundosMostrarDesde));
            lblMostrarDesde.setText(sAux);

            lblMostrarHasta.setTag(clsGlobal.ObtenerFechaHoraUniversal(lMilisegundosMostrarHasta));
            sAux =clsGlobal.FormatearFechaHoraUniversal(getActivity(),clsGlobal.ObtenerFechaHoraUniversal(lMilisegundosMostrarHasta));
            lblMostrarHasta.setText(sAux);
        } else {
            // The restored range and slot come from onSaveInstanceState. The slot goes into
            // iIntervaloParaSeleccionar, so the next load selects it again instead of the newest
            // one.
            lblMostrarDesde.setTag(savedInstanceState.getLong("lFechaHoraUniversalMostrarDesde"));
            String sAux =clsGlobal.FormatearFechaHoraUniversal(getActivity(), savedInstanceState.getLong("lFechaHoraUniversalMostrarDesde"));
            lblMostrarDesde.setText(sAux);


            lblMostrarHasta.setTag(savedInstanceState.getLong("lFechaHoraUniversalMostrarHasta"));
            sAux =clsGlobal.FormatearFechaHoraUniversal(getActivity(),savedInstanceState.getLong("lFechaHoraUniversalMostrarHasta"));
            lblMostrarHasta.setText(sAux);

            iIntervaloParaSeleccionar = savedInstanceState.getInt("iIntervaloParaSeleccionar");

        }
        // Track marker bitmaps depend on each device's colour and must exist before any marker is
        // configured.
        CrearMarcadoresDeRecorrido();


        if (savedInstanceState == null) {
            oLog.Escribir("Refrescando mapa");
            MostrarMapaHistorico_Paso1();
        } else {
            // A picker started before the recreation delivers its result to onActivityResult,
            // which loads the history itself. Loading here as well would run twice, so only the
            // flag is reset.
            final boolean bHaLanzadoActivityResult=clsGlobalSharedPreferences.ObtenerValor(getActivity(), "bHaLanzadoActivityResult",false);
            if (!bHaLanzadoActivityResult) {
                oLog.Escribir("Refrescando mapa");
                MostrarMapaHistorico_Paso1();
            } else {
                clsGlobalSharedPreferences.GuardarValor(getActivity(), "bHaLanzadoActivityResult",false);
            }
        }

        // The map type is remembered across sessions. A value of -1 means none is stored yet, so
        // normal is stored as the default.
        int iModoMapa= clsGlobalSharedPreferences.ObtenerValor(getActivity(),"iModoMapa",-1);

        if (iModoMapa==-1) {
            iModoMapa=GoogleMap.MAP_TYPE_NORMAL;
            clsGlobalSharedPreferences.GuardarValor(getActivity(),"iModoMapa",iModoMapa);
        }

        mapa.setMapType(iModoMapa);

        // The help screen is started until the preference named in its extras reads true.
        boolean bSeHaMostradoAprendizajeHistorico=clsGlobalSharedPreferences.ObtenerValor(getActivity(),"bSeHaMostradoAprendizajeHistorico",false);
        oLog.Escribir("bSeHaMostradoAprendizajeHistorico="+bSeHaMostradoAprendizajeHistorico);
        if (!bSeHaMostradoAprendizajeHistorico) {
            oLog.Escribir("Mostrando aprendizaje histórico");
            Intent oIntent = new Intent(getActivity(),ActAprendizaje.class);
            oIntent.putExtra("iLayout",R.layout.layout_aprendizaje_mapa_historico);
            oIntent.putExtra("sNombreEnPreferencias","bSeHaMostradoAprendizajeHistorico");
            oIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(oIntent);
        }

    }

    /**
     * Saves the range tags and the selected slot; onMapReady reads them back after a recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("lFechaHoraUniversalMostrarDesde", (long)lblMostrarDesde.getTag());
        savedInstanceState.putLong("lFechaHoraUniversalMostrarHasta", (long)lblMostrarHasta.getTag());
        savedInstanceState.putInt("iIntervaloParaSeleccionar", seekBarraDeTiempo.getProgress());
    }

    /**
     * Rebuilds the strip with one tile per known device. Each tile shows the device's photo, or a
     * default one, and a green check or red cross for whether it is shown in the history. Tapping
     * a tile flips that flag, stores it in tbDispositivos and updates the map. Hiding removes only
     * that device's drawings and refits the camera. Showing reloads the whole history, because
     * that device's positions were never read.
     */
    void MostrarDispositivosVisiblesOcultos() {
        llDispositivosAMostrar.removeAllViews();
        if (ActPrincipal.cDispositivos !=null) {
            for (clsDispositivo oDispositivo : ActPrincipal.cDispositivos) {
                        View oDetalleDispositivo = getActivity().getLayoutInflater().inflate(R.layout.layout_detalle_dispositivo_para_historico, null);
                        oDetalleDispositivo.setTag(oDispositivo);

                        llDispositivosAMostrar.addView(oDetalleDispositivo);



                        CircleImageView imgFoto = (CircleImageView) oDetalleDispositivo.findViewById(R.id.imgFoto);
                        if (oDispositivo.bmpImagen == null) {
                            imgFoto.setImageResource(R.drawable.foto_por_defecto);
                        } else {
                            imgFoto.setImageBitmap(oDispositivo.bmpImagen);
                        }

                        ImageView imgOcultoVisible = (ImageView) oDetalleDispositivo.findViewById(R.id.imgOcultoVisible);
                        if (oDispositivo.bMostrarEnHistorico) {
                            imgOcultoVisible.setImageResource(R.drawable.ic_check_circle_green_24dp);
                        } else {
                            imgOcultoVisible.setImageResource(R.drawable.ic_cancel_red_24dp);
                        }

                        final FrameLayout flDispositivo = (FrameLayout) oDetalleDispositivo.findViewById(R.id.flDispositivo);
                        flDispositivo.setTag(oDispositivo);

                        flDispositivo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The device comes from the tile's tag, which was set when the
                                // strip was built.
                                clsDispositivo oDispositivo = (clsDispositivo) v.getTag();

                                oDispositivo.bMostrarEnHistorico = !oDispositivo.bMostrarEnHistorico;

                                ImageView imgOcultoVisible = (ImageView) v.findViewById(R.id.imgOcultoVisible);
                                if (oDispositivo.bMostrarEnHistorico) {
                                    imgOcultoVisible.setImageResource(R.drawable.ic_check_circle_green_24dp);
                                } else {
                                    imgOcultoVisible.setImageResource(R.drawable.ic_cancel_red_24dp);
                                }
                                clsBaseDeDatos db = new clsBaseDeDatos(getActivity());
                                // Single quotes in the id are doubled so the literal stays intact.
                                // The flag is written as 1 or 0.
                                String sSQL="UPDATE tbDispositivos SET bMostrarEnHistorico="+(!oDispositivo.bMostrarEnHistorico?0:1)+" WHERE sDeviceId='"+String.valueOf(oDispositivo.sDeviceId).replace("'", "''")+"'";
                                if (!db.EjecutarSQL(sSQL)) {
                                    MostrarToast(db.sUltimoError);
                                }
                                db.Cerrar();

                                if (!oDispositivo.bMostrarEnHistorico) {
                                    EliminarMarcadoresDeDispositivo(oDispositivo);
                                    CrearArrayDePosicionesMostradas();
                                    EnviarMensajeGUI("HacerZoomAPosicionesMostradas");
                                } else {
                                    MostrarMapaHistorico_Paso1();
                                }
                            }
                        });
                }
        }




    }

    /**
     * Takes the device out of every slot and removes its marker, accuracy circle and joining line
     * from the map. Each is set to null so that later passes skip it.
     */
    void EliminarMarcadoresDeDispositivo(clsDispositivo oDispositivo) {
        for (int iIntervalo = 0; iIntervalo < arrIntervalos.length; iIntervalo++) {
            clsIntervalo oIntervalo = arrIntervalos[iIntervalo];
            clsPosicionParaHistorico oPosicion = oIntervalo.hashmapPosicion.get(oDispositivo.sDeviceId);
            oIntervalo.hashmapPosicion.remove(oDispositivo.sDeviceId);
            if (oPosicion!=null) {
                if (oPosicion.oMarcador != null) {
                    oPosicion.oMarcador.remove();
                    oPosicion.oMarcador = null;
                }
                if (oPosicion.oCircle != null) {
                    oPosicion.oCircle.remove();
                    oPosicion.oCircle = null;
                }
                if (oPosicion.oPolyline != null) {
                    oPosicion.oPolyline.remove();
                    oPosicion.oPolyline = null;
                }
            }
        }
    }

    /**
     * Rebuilds the list the camera fits to from whatever points remain in the slots after a device
     * was hidden. HacerZoomAPosicionesMostradas then uses the list and empties it.
     */
    void CrearArrayDePosicionesMostradas() {
        cPosicionesMostradas.clear();
        for (int iIntervalo = 0; iIntervalo < arrIntervalos.length; iIntervalo++) {
            clsIntervalo oIntervalo = arrIntervalos[iIntervalo];
            for (Map.Entry<String, clsPosicionParaHistorico> oMap : oIntervalo.hashmapPosicion.entrySet()) {
                clsPosicionParaHistorico oPosicion = oMap.getValue();
                cPosicionesMostradas.add(new LatLng(oPosicion.dLatitud,oPosicion.dLongitud));
            }
        }
    }

    /**
     * For each device, tints the blue track-marker drawable to the device's colour lightened by
     * 0.2 and scales it to 15 dp square. ConfigurarMarcadorDeRecorrido uses the result as the icon
     * of every unselected point. The themed getDrawable overload exists only from Lollipop on.
     */
    void CrearMarcadoresDeRecorrido() {
        for (clsDispositivo oDispositivo : ActPrincipal.cDispositivos) {
            int iColor = clsGlobalBitmap.AclararColor(oDispositivo.iColorDeRecorrido, 0.2F);
            Drawable d=null;
            if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
                d=getResources().getDrawable(R.drawable.v5_marcador_azul_recorrido,getActivity().getTheme());
            } else {
                d=getResources().getDrawable(R.drawable.v5_marcador_azul_recorrido);
            }
            Bitmap bmp = clsGlobal.ConvertirDrawableToBitmap(clsGlobalBitmap.ReemplazarColor(d, Color.BLUE, iColor));
            bmp=clsGlobalBitmap.getResizedBitmap(bmp,ConvertirDPenPX(15),ConvertirDPenPX(15));
            oDispositivo.bmpMarcadorDeRecorrido=bmp;
        }
    }

    /**
     * Also tries to remove the map fragment when the view goes; an IllegalStateException thrown on
     * the way is ignored.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The static handler stops reaching this screen once it is left.
        if (handlerAux == handlerRecibidorDeMensajes) handlerAux = null;
        try {
            SupportMapFragment fragment = ((SupportMapFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.map));
            if (fragment != null) {
                getFragmentManager().beginTransaction().remove(fragment).commit();
            }
        } catch (IllegalStateException e) {

        }
    }

        /**
         * Adds the history menu: search, shown devices, colours, map style and a return to the
         * live map.
         */
        @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_frag_mapa_historial, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Each handled item returns true; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        if (id == R.id.actionbar_Buscar) {
            SeleccionarDispositivoParaBuscar();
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

        if (id == R.id.actionbar_EstiloDeMapa) {
            SeleccionarEstiloDeMapa();
            return true;
        }

        // Asks the main activity to switch back to the live map.
        if (id == R.id.actionbar_MapaNormal) {
            EnviarMensajeAMenuInicio("MostrarMapa");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Handles the results of the screens started here. The device-selection and colour screens
     * reload whatever their result code. The date pickers act only on RESULT_OK, so cancelling
     * leaves the range as it was.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The date pickers' result is here: a later rotation must reload again.
        clsGlobalSharedPreferences.GuardarValor(getActivity(), "bHaLanzadoActivityResult", false);

        if (requestCode==ACTIVITY_RESULT_SELECCIONAR_DISPOSITIVOS_PARA_MOSTRAR) {
            MostrarDispositivosVisiblesOcultos();
            MostrarMapaHistorico_Paso1();
        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == ACTIVITY_RESULT_SELECCIONAR_FECHA_HORA_DESDE)) {
            // The picked value goes into the tag unchanged, or 0 if the extra is missing. A "from"
            // value that is not earlier than "to" is rejected later in MostrarMapaHistorico_Paso1.
            long lFechaHoraDesde = data.getLongExtra("lFechaHora", 0);

            lblMostrarDesde.setTag(lFechaHoraDesde);
            String sAux =clsGlobal.FormatearFechaHoraUniversal(getActivity(),lFechaHoraDesde);
            lblMostrarDesde.setText(sAux);

            MostrarMapaHistorico_Paso1();

        } else if ((resultCode == Activity.RESULT_OK) && (requestCode == ACTIVITY_RESULT_SELECCIONAR_FECHA_HORA_HASTA)) {
            long lFechaHoraHasta = data.getLongExtra("lFechaHora", 0);

            lblMostrarHasta.setTag(lFechaHoraHasta);
            String sAux =clsGlobal.FormatearFechaHoraUniversal(getActivity(),lFechaHoraHasta);
            lblMostrarHasta.setText(sAux);

            MostrarMapaHistorico_Paso1();
        } else if (requestCode==ACTIVITY_RESULT_SELECCIONAR_COLORES_DE_DISPOSITIVOS) {
            // The colours changed, so the track bitmaps are rebuilt before the reload draws with
            // them.
            CrearMarcadoresDeRecorrido();
            MostrarMapaHistorico_Paso1();
        }
    }

    /**
     * Lets the user choose which devices appear; the result rebuilds the strip and reloads the
     * map.
     */
    private void SeleccionarDispositivosParaMostrar(){
        Intent oIntent = new Intent(getActivity(), ActSeleccionarDispositivosParaMostrar.class);
        oIntent.putExtra("bHistorico",true);
        startActivityForResult(oIntent, ACTIVITY_RESULT_SELECCIONAR_DISPOSITIVOS_PARA_MOSTRAR);
    }

    /**
     * Opens the colour picker; its result rebuilds the track bitmaps and reloads the map.
     */
    private void SeleccionarColores() {
        Intent intent = new Intent(getActivity(), ActSeleccionarColorDeDispositivos.class);
        intent.putExtra("xxx", "xxx");
        startActivityForResult(intent, ACTIVITY_RESULT_SELECCIONAR_COLORES_DE_DISPOSITIVOS);
    }

    /**
     * Offers the four map types in one list. The two arrays line up by index, so item i applies
     * arriModos[i]. The stored type preselects its item, or no item when nothing matches and the
     * position stays -1.
     */
    private void SeleccionarEstiloDeMapa()
    {
        oLog.Escribir("onbutModoDeMapa 1");
        String arrsModos[]={getString(R.string.ModoDeMapaNormal),getString(R.string.ModoDeMapaHibrido),getString(R.string.ModoDeMapaSatelite),getString(R.string.ModoDeMapaRelieve)};
        final int arriModos[]={GoogleMap.MAP_TYPE_NORMAL,GoogleMap.MAP_TYPE_HYBRID,GoogleMap.MAP_TYPE_SATELLITE,GoogleMap.MAP_TYPE_TERRAIN};
        int iPosicionPorDefecto = -1;
        for (int i=0; i<arriModos.length;i++) {
            if (arriModos[i]==clsGlobalSharedPreferences.ObtenerValor(getActivity(),"iModoMapa",-1)) {
                iPosicionPorDefecto=i;
                break;
            }
        }

        oLog.Escribir("onbutModoDeMapa 2");



        builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.ModoDeMapa));
        builder.setSingleChoiceItems(arrsModos, iPosicionPorDefecto, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int iPosicion) {
                // The list closes as soon as an item is picked; the type is then applied and
                // stored.
                dialog.cancel();
                oLog.Escribir("Mapa en modo '"+arrsModos[iPosicion]+"'...");
                mapa.setMapType(arriModos[iPosicion]);
                clsGlobalSharedPreferences.GuardarValor(getActivity(), "iModoMapa", arriModos[iPosicion]);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        oLog.Escribir("onbutModoDeMapa fin");
    }

    /**
     * Opens the device search screen in history mode; it is started without a request code, so no
     * result comes back here.
     */
    private void SeleccionarDispositivoParaBuscar() {
        Intent intent = new Intent(getActivity(), ActSeleccionarDispositivoParaBuscar.class);
        intent.putExtra("bHistorico", true);
        startActivity(intent);
    }

 /**
  * Supplies info-window content for markers. Returning null from getInfoWindow keeps the default
  * frame around that content.
  */
 class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * Inflated once, when onMapReady creates the adapter, and refilled for every marker shown.
         */
        private final View oViewPrincipal = getActivity().getLayoutInflater().inflate(R.layout.layout_maps_infowindow_dispositivo_mapa_historico, null);

        @Override
        public View getInfoContents(Marker marker) {
            TextView lblAlias = ((TextView) oViewPrincipal.findViewById(R.id.lblAlias));
            TextView lblFechaHora = ((TextView) oViewPrincipal.findViewById(R.id.lblFechaHora));

            LinearLayout llDireccion = ((LinearLayout) oViewPrincipal.findViewById(R.id.llDireccion));
            TextView lblDireccion = ((TextView) oViewPrincipal.findViewById(R.id.lblDireccion));

            lblAlias.setText("");
            lblFechaHora.setText("");

            // The snippet is a string of key=value pairs each ended by '#', written by
            // ConfigurarMarcadorDeRecorrido and ConfigurarMarcadorSeleccionado. Each key missing
            // from it falls back to the default given here.
            String sInfo = marker.getSnippet();

            String sAlias = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "sAlias", "");
            String sHora = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "sHora", "");
            int iLocationProviders = clsConversorDeParametros.ObtenerValorDeVariable(sInfo, "iLocationProviders", -1);

            float fLatitud = clsConversorDeParametros.ObtenerValorDeVariable(sInfo,"dLatitud",(float) 0);
            float fLongitud = clsConversorDeParametros.ObtenerValorDeVariable(sInfo,"dLongitud",(float) 0);
            int iVelocidad = clsConversorDeParametros.ObtenerValorDeVariable(sInfo,"iVelocidad",0);
            int iIntervalo = clsConversorDeParametros.ObtenerValorDeVariable(sInfo,"iIntervalo",0);
            String sDireccion = clsConversorDeParametros.ObtenerValorDeVariable(sInfo,"sDireccion","");
            // Points read without an address carry an empty one, so the address is looked up from
            // the coordinates when the window is built.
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

            // Tapping a marker moves the bar to that marker's slot. This fires the bar's listener
            // and redraws that slot as selected.
            seekBarraDeTiempo.setProgress(iIntervalo);




            return oViewPrincipal;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * Entry point of every reload. It clears the map, checks the range taken from the label tags,
     * and rebuilds the slots and the bar. It then loads at once, or after a confirmation for long
     * ranges. If the tags cannot be cast to long, a toast shows the raw tag values.
     */
    private void MostrarMapaHistorico_Paso1()
    {
        if ( mapa == null) {
            oLog.Escribir("Map not available");
            MostrarToast("Map not available");
            return;
        }
        mapa.clear();
        // clear() took the markers off: CrearMarcadorEnUI sets each device's newest one again,
        // which DarFocoADispositivo (Buscar) centres on.
        for (clsDispositivo oDispositivo : ActPrincipal.cDispositivos) {
            oDispositivo.oUltimoMarcador=null;
            oDispositivo.oUltimoCirculo=null;
        }

        long lMostrarDesde;
        long lMostrarHasta;

        try {
            lMostrarDesde = (long) lblMostrarDesde.getTag();
            lMostrarHasta = (long) lblMostrarHasta.getTag();
        } catch (Exception e) {
            MostrarToast(e.toString()+"\n'"+lblMostrarDesde.getTag()+"'\n'"+lblMostrarHasta.getTag()+"'");
            return;
        }

        // Equal or reversed ends stop here with the map cleared and the previous slots left in
        // place.
        if (lMostrarDesde >= lMostrarHasta) {
            MostrarToast("Start time should be earlier than end time");
            return;
        }



        long lMilisegundosMostrarDesde = clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(lMostrarDesde);
        long lMilisegundosMostrarHasta = clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(lMostrarHasta);
        // Slots are built before the confirmation so that its message can give their count.
        InicializarBarraDeTiempo(lMostrarDesde,lMostrarHasta);
        // A range over 100 5-minute slots (8 h 20 min) is confirmed before loading; the question
        // gives the steps just built (36 for 24 hours).
        long lIntervalos = ((lMilisegundosMostrarHasta - lMilisegundosMostrarDesde) / 1000 / 60) / 5;
        if (lIntervalos<=100) {
            MostrarMapaHistorico_Paso2(lMostrarDesde, lMostrarHasta);
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String sAux=String.format(getString(R.string.GenerarHistoricoParaXPosiciones),arrIntervalos.length);
            builder.setMessage(sAux);
            // The load runs only on Yes. Cancel leaves the map cleared and the bar rebuilt over
            // empty slots.
            builder.setPositiveButton(getString(R.string.Si), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MostrarMapaHistorico_Paso2(lMostrarDesde,lMostrarHasta);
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
    }

    /**
     * Loading progress dialog. The worker reads it to tell whether the user cancelled, and
     * CancelarProgressDialog sets it back to null.
     */
    ProgressDialog prgdlg = null;
    /**
     * Shows the progress dialog, locks rotation and starts the worker thread. The dialog cannot be
     * dismissed by back or outside taps, so only its Cancel button ends it. When Paso3 returns,
     * CancelarProgressDialog closes the dialog and allows rotation again.
     */
    private void MostrarMapaHistorico_Paso2(final long lMostrarDesde, final long lMostrarHasta)
    {
        // Loading needs at least one slot; a range shorter than a minute stops here.
        if (arrIntervalos==null || arrIntervalos.length==0) {
            MostrarToast("No interval");
            return;
        }

        prgdlg = new ProgressDialog(getActivity());
        prgdlg.setMessage(getString(R.string.PorFavorEspere));
        prgdlg.setCancelable(false);
        // Cancel only dismisses the dialog. The worker sees this at its next check, made every 50
        // rows or slots, and each remaining pass stops at its first check.
        prgdlg.setButton(ProgressDialog.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MostrarToast(getString(R.string.Cancelado));
            }
        });
        prgdlg.show();
        clsGlobal.BloquearRotacion(getActivity());

        new Thread() {
            public void run() {
                TareaMostrarMapaHistorico_Paso3(lMostrarDesde,lMostrarHasta);
                // Sent whenever Paso3 returns, whether it finished, found nothing or was
                // cancelled.
                EnviarMensajeGUI("CancelarProgressDialog");
            }
        }.start();
    }

    /**
     * Coordinates of every drawn point. They are filled while markers are created, and
     * HacerZoomAPosicionesMostradas uses them to fit the camera.
     */
    ArrayList<LatLng> cPosicionesMostradas = new ArrayList<>();

    /**
     * Runs on the worker thread and loads each device that is both shown in the history and
     * enabled in some circle. Afterwards a second thread waits one second for queued marker
     * messages to be handled. Then, on the UI thread, it selects the restored slot, or else the
     * newest one. If the newest slot selects nothing, it selects the slot before it. The camera
     * fit is posted with the same one-second delay.
     */
    private void TareaMostrarMapaHistorico_Paso3(final long lMostrarDesde, final long lMostrarHasta)
    {
        boolean bMoverCamaraAUltimasPosiciones = true;

        // The fragment may have been detached before the worker got here.
        if (getActivity()==null) {
            oLog.Escribir("getActivity()==null en TareaMostrarMapaHistorico_Paso3");
            return;
        }
        int iUsuariosMostrados = 0;

        // Emptied here and refilled as the markers are drawn.
        cPosicionesMostradas.clear();

        // Devices load one after another, because TareaMostrarPosiciones shares oDispositivoAux
        // and bMostrando with the UI thread.
        for (clsDispositivo oDispositivo : ActPrincipal.cDispositivos) {
            if (oDispositivo.bMostrarEnHistorico) {
                if (oDispositivo.bEstaHabilitadoEnAlgunCirculo) {
                    TareaMostrarPosiciones(oDispositivo,lMostrarDesde,lMostrarHasta);
                    iUsuariosMostrados++;
                }
            }
        }
        if (iUsuariosMostrados == 0) {
            MostrarToast(getString(R.string.NoHayDispositivosQueMostrar));
        } else {
            new Thread() {
                public void run() {
                    clsGlobal.Sleep(1000);
                    Activity oActividad = getActivity();
                    if (oActividad == null) return; // the screen was left meanwhile
                    oActividad.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Integer.MAX_VALUE selects the newest slot; after a rotation, the slot
                            // that was selected is shown again, once.
                            int iIntervaloSeleccionado=iIntervaloParaSeleccionar;
                            iIntervaloParaSeleccionar=Integer.MAX_VALUE;
                            if (iIntervaloSeleccionado==Integer.MAX_VALUE)
                                iIntervaloSeleccionado=seekBarraDeTiempo.getMax();
                            else {
                                seekBarraDeTiempo.setProgress(iIntervaloSeleccionado);
                                RedibujarMarcadores(iIntervaloSeleccionado);
                                return;
                            }
                            int iMarcadoresSeleccionados = RedibujarMarcadores(iIntervaloSeleccionado);

                            if (iMarcadoresSeleccionados==0) {
                                // The slot before the newest is max minus 1. With a single slot,
                                // max is 0, so this is -1 and nothing changes.
                                int iPenultimaPosicion = seekBarraDeTiempo.getMax() - 1;
                                if (iPenultimaPosicion >= 0) {
                                    seekBarraDeTiempo.setProgress(iPenultimaPosicion);
                                    String s = FechasDeIntervaloATexto(arrIntervalos[iPenultimaPosicion].lMilisegundoDesde, arrIntervalos[iPenultimaPosicion].lMilisegundoHasta);
                                    lblFechaHoraSeleccionada.setText(s);

                                    RedibujarMarcadores(iPenultimaPosicion);
                                }
                            }
                        }
                    });
                }
            }.start();

            if (bMoverCamaraAUltimasPosiciones) {
                if (cPosicionesMostradas.size()>=1)
                    EnviarMensajeGUIDelayed("HacerZoomAPosicionesMostradas", 1000);
            }
        }
    }

    /**
     * Length of a bounds box's diagonal, from clsGlobal.DistanceBetween.
     * HacerZoomAPosicionesMostradas compares it with 100 to choose between fitting the box and
     * zooming on one point.
     */
    double DistanciaEntreNEySW(LatLngBounds oLatLngBounds)
    {
        Location oLocationNE = new Location("NorthEast");
        oLocationNE.setLatitude(oLatLngBounds.northeast.latitude);
        oLocationNE.setLongitude(oLatLngBounds.northeast.longitude);

        Location oLocationSW = new Location("SouthWest");
        oLocationSW.setLatitude(oLatLngBounds.southwest.latitude);
        oLocationSW.setLongitude(oLatLngBounds.southwest.longitude);

        return clsGlobal.DistanceBetween(oLocationNE, oLocationSW);
    }

    /**
     * Centres the map on a device's newest drawn marker at zoom 15 and opens its info window.
     * oUltimoMarcador is set while markers are drawn and cleared on every reload. A device with no
     * point in the range, or one that is hidden, therefore gets a toast instead. This is also
     * reached through the handler's DarFocoADispositivo action.
     */
    public void DarFocoADispositivo(final String sDeviceId) {
        oLog.Escribir("fragMapa.DarFocoADispositivo '"+sDeviceId+"'");
        if (getActivity() == null) {
            oLog.Escribir("getActivity()==null en DarFocoADispositivo");
            return;
        }

        clsDispositivo oDispositivo = ObtenerDispositivo(sDeviceId);
        if (oDispositivo == null) {
            oLog.Escribir("null");
            MostrarToast(("oDispositivo == null"));
            return;
        }

        if (oDispositivo.oUltimoMarcador == null) {
            oLog.Escribir("null (2)");
            String s = String.format(getString(R.string.NoHayPosicionValidaParaEsteDispositivo), oDispositivo.sAlias);
            MostrarToast(s);
            return;
        }

        oDispositivo.oUltimoMarcador.showInfoWindow();
        LatLng oLatLng = oDispositivo.oUltimoMarcador.getPosition();
        oLog.Escribir("animateCamera " + oLatLng.longitude + "," + oLatLng.latitude);
        CameraUpdate camUpd1 = CameraUpdateFactory.newLatLngZoom(oLatLng, 15);
        mapa.animateCamera(camUpd1);

        // Posts ReajustarZoomMaximo with 18; the handler zooms out to 18 only if the camera is
        // closer than that.
        new Thread() {
            public void run() {
                EnviarMensajeGUI("ReajustarZoomMaximo", 18);
            }
        }.start();
    }

    /**
     * Asks whether a hidden device should be shown, and does nothing if the id matches no known
     * device.
     */
    void PreguntarParaHacerVisible(String sDeviceId) {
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
                // Shown on the history, as from its device strip: stored, the strip redrawn and the
                // history reloaded.
                oDispositivo.bMostrarEnHistorico = true;
                clsBaseDeDatos db = new clsBaseDeDatos(getActivity());
                db.getWritableDatabase().execSQL("UPDATE tbDispositivos SET bMostrarEnHistorico=? WHERE sDeviceId=?", new Object[] { 1, oDispositivo.sDeviceId });
                db.Cerrar();
                MostrarDispositivosVisiblesOcultos();
                MostrarMapaHistorico_Paso1();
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



    /**
     * Turns the range into arrIntervalos and sets the bar up over it. The slot size starts at 5
     * minutes and doubles until the range fits in at most 50 steps. For example, 24 hours is 1440
     * minutes, which gives 288, 144, 72 and then 36 steps of 40 minutes. The bar ends on the
     * newest slot, and its label shows that slot's time.
     */
    void InicializarBarraDeTiempo(long _lMostrarDesde, long _lMostrarHasta)
    {
        final long lMostrarDesde = clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(_lMostrarDesde);
        final long lMostrarHasta = clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(_lMostrarHasta);
        final long lMinutosAMostrar = (lMostrarHasta-lMostrarDesde)/1000/60;
        if (lMinutosAMostrar < 0) {
            return;
        }
        int iMaxPasos=50;
        int iIntervaloEnMinutos=0;
        // Duplicar el tamaño del intervalo hasta que el número de pasos no supere iMaxPasos
        for (iIntervaloEnMinutos=5; ((lMinutosAMostrar+iIntervaloEnMinutos-1) / iIntervaloEnMinutos)>iMaxPasos && iIntervaloEnMinutos<=(86400*31); iIntervaloEnMinutos*=2){

        }
        final long iIntervaloEnMilisegundos=iIntervaloEnMinutos*60*1000;

        // Number of slots, a leftover partial slot counted. A 60-minute range gives 12 slots of 5
        // minutes, 62 minutes gives 13. A range under a minute gives 0, and this method returns
        // without touching arrIntervalos.
        int iMaximoParaBarraDeTiempo= (int)((lMinutosAMostrar+iIntervaloEnMinutos-1)/iIntervaloEnMinutos);
        if (iMaximoParaBarraDeTiempo<=0) {
            MostrarToast("Max == 0");
            return;
        }

        // SeekBar progress runs from 0 to max inclusive, so max is the slot count minus one and
        // every progress value indexes arrIntervalos directly.
        // setMax reports the progress: the previous load's listener must not redraw its slots on
        // the cleared map.
        seekBarraDeTiempo.setOnSeekBarChangeListener(null);
        seekBarraDeTiempo.setMax(iMaximoParaBarraDeTiempo-1);

        // Builds contiguous 5-minute slots starting at the "from" time. Each slot starts where the
        // previous one ends. For example, with from = 10:00, slot 0 is 10:00–10:05 and slot 1 is
        // 10:05–10:10. The last one ends at the "to" time: 10:00–11:02 ends with 11:00–11:02.
        arrIntervalos = new clsIntervalo[iMaximoParaBarraDeTiempo];
        for (int i=0;i<iMaximoParaBarraDeTiempo;i++) {
            arrIntervalos[i]=new clsIntervalo();
            if (i==0) {
                arrIntervalos[0].iIntervalo=0;
                arrIntervalos[0].lMilisegundoDesde=lMostrarDesde;
                arrIntervalos[0].lMilisegundoHasta=lMostrarDesde+iIntervaloEnMilisegundos;
            } else {
                arrIntervalos[i].iIntervalo=i;
                arrIntervalos[i].lMilisegundoDesde=arrIntervalos[i-1].lMilisegundoHasta;
                arrIntervalos[i].lMilisegundoHasta=arrIntervalos[i].lMilisegundoDesde+iIntervaloEnMilisegundos;
            }
        }
        arrIntervalos[iMaximoParaBarraDeTiempo-1].lMilisegundoHasta=lMostrarHasta;

        // The listener is attached only after every slot exists, because each progress change
        // indexes arrIntervalos and redraws markers.
        seekBarraDeTiempo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Last progress seen, so that releasing the thumb redraws the slot it stopped on.
            int iUltimaPosicionSeleccionada=0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue,
                                          boolean fromUser) {
                iUltimaPosicionSeleccionada=progressValue;
                // progressValue is used as an array index. This relies on the SeekBar max having
                // been set to arrIntervalos.length - 1 above.
                clsIntervalo oIntervalo = arrIntervalos[iUltimaPosicionSeleccionada];

                String sFechaHora=FechasDeIntervaloATexto(oIntervalo.lMilisegundoDesde,oIntervalo.lMilisegundoHasta);
                lblFechaHoraSeleccionada.setText(sFechaHora);
                RedibujarMarcadores(iUltimaPosicionSeleccionada);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                RedibujarMarcadores(iUltimaPosicionSeleccionada);
            }
        });

        // If this changes the progress, it fires the listener. No points are loaded yet, so that
        // redraw selects nothing.
        int iUltimaPosicion=iMaximoParaBarraDeTiempo-1;
        seekBarraDeTiempo.setProgress(iUltimaPosicion);
        // The label is also set directly, because setProgress notifies the listener only when the
        // value changes.
        String s=FechasDeIntervaloATexto(arrIntervalos[iUltimaPosicion].lMilisegundoDesde,arrIntervalos[iUltimaPosicion].lMilisegundoHasta);
        lblFechaHoraSeleccionada.setText(s);
    }

    String FechasDeIntervaloATexto_000(long lMilisegundoDesde, long lMilisegundoHasta) {
        String sFechaHoraUniversalDesde="" + clsGlobal.ObtenerFechaHoraUniversal(lMilisegundoDesde);
        String sFechaHoraUniversalHasta="" + clsGlobal.ObtenerFechaHoraUniversal(lMilisegundoHasta);


        String s;


        if ((sFechaHoraUniversalDesde.length()==14) && (sFechaHoraUniversalHasta.length()==14)) {
        } else {
            return sFechaHoraUniversalDesde + " "+ sFechaHoraUniversalHasta;
        }


        String sHoy=clsGlobal.ObtenerFechaUniversal(System.currentTimeMillis());
        String sAyer=clsGlobal.ObtenerFechaUniversal(System.currentTimeMillis()-(24*60*60*1000));

        Calendar oFechaDesde;
        try {
            int iAno = Integer.parseInt(sFechaHoraUniversalDesde.substring(0, 4));
            int iMes = Integer.parseInt(sFechaHoraUniversalDesde.substring(4, 6));
            iMes--;
            int iDia = Integer.parseInt(sFechaHoraUniversalDesde.substring(6, 8));
            int iHora = Integer.parseInt(sFechaHoraUniversalDesde.substring(8, 10));
            int iMinuto = Integer.parseInt(sFechaHoraUniversalDesde.substring(10, 12));
            int iSegundo = Integer.parseInt(sFechaHoraUniversalDesde.substring(12, 14));
            oFechaDesde = Calendar.getInstance();
            oFechaDesde.set(iAno, iMes, iDia, iHora, iMinuto, iSegundo);
        } catch (Exception e) {
            return sFechaHoraUniversalDesde + " "+ sFechaHoraUniversalHasta;
        }
        String sFechaDesde;
        if (sFechaHoraUniversalDesde.startsWith(sHoy)) {
            sFechaDesde = getString(R.string.Hoy);
        } else if (sFechaHoraUniversalDesde.startsWith(sAyer)) {
            sFechaDesde = getString(R.string.Ayer);
        } else {
            Locale oLocale = getResources().getConfiguration().locale;
            java.text.DateFormat oDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, oLocale);
            sFechaDesde = oDateFormat.format(oFechaDesde.getTime());
        }

        Calendar oFechaHasta;
        try {
            int iAno = Integer.parseInt(sFechaHoraUniversalHasta.substring(0, 4));
            int iMes = Integer.parseInt(sFechaHoraUniversalHasta.substring(4, 6)) - 1;
            int iDia = Integer.parseInt(sFechaHoraUniversalHasta.substring(6, 8));
            int iHora = Integer.parseInt(sFechaHoraUniversalHasta.substring(8, 10));
            int iMinuto = Integer.parseInt(sFechaHoraUniversalHasta.substring(10, 12));
            int iSegundo = Integer.parseInt(sFechaHoraUniversalHasta.substring(12, 14));
            oFechaHasta = Calendar.getInstance();
            oFechaHasta.set(iAno, iMes, iDia, iHora, iMinuto, iSegundo);
        } catch (Exception e) {
            return sFechaHoraUniversalDesde + " "+ sFechaHoraUniversalHasta;
        }


        String sFechaHasta;
        if (sFechaHoraUniversalHasta.startsWith(sHoy)) {
            sFechaHasta = getString(R.string.Hoy);
        } else if (sFechaHoraUniversalHasta.startsWith(sAyer)) {
            sFechaHasta = getString(R.string.Ayer);
        } else {
            Locale oLocale = getResources().getConfiguration().locale;
            java.text.DateFormat oDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, oLocale);
            sFechaHasta = oDateFormat.format(oFechaHasta.getTime());
        }

        String sHoraDesde;
        String sHoraHasta;
        if (DateFormat.is24HourFormat(getActivity())) {
            sHoraDesde = DateFormat.format("kk:mm", oFechaDesde.getTime()).toString();
            sHoraHasta = DateFormat.format("kk:mm", oFechaHasta.getTime()).toString();
        } else {
            sHoraDesde = DateFormat.format("h:mm aa", oFechaDesde.getTime()).toString();
            sHoraHasta = DateFormat.format("h:mm aa", oFechaHasta.getTime()).toString();
        }


        if (!sFechaDesde.equals(sFechaHasta)) {
            s=sFechaDesde+", "+sHoraDesde+"\n"+sFechaHasta+", "+sHoraHasta;
        } else {
            s=sFechaDesde+"\n"+sHoraDesde+"-"+sHoraHasta;
        }
        return s;
    }

    /**
     * Labels a slot by its end time only. The date part is the Hoy string when that date is today,
     * Ayer when it is yesterday, and otherwise the long date for the current locale. The time
     * follows in the device's 12- or 24-hour style, after a comma.
     */
    String FechasDeIntervaloATexto(long lMilisegundoDesde2, long lMilisegundoHasta) {
        // Hasta
        String sFechaHoraUniversalHasta="" + clsGlobal.ObtenerFechaHoraUniversal(lMilisegundoHasta);


        // A universal value without exactly 14 digits is returned as it is. The digits are read as
        // year (4), month, day, hour, minute and second (2 each).
        if (sFechaHoraUniversalHasta.length()==14) {
        } else {
            return sFechaHoraUniversalHasta;
        }


        String sHoy=clsGlobal.ObtenerFechaUniversal(System.currentTimeMillis());
        String sAyer=clsGlobal.ObtenerFechaUniversal(System.currentTimeMillis()-(24*60*60*1000));

        Calendar oFechaHasta;
        try {
            int iAno = Integer.parseInt(sFechaHoraUniversalHasta.substring(0, 4));
            // Calendar months count from 0, so 1 is subtracted.
            int iMes = Integer.parseInt(sFechaHoraUniversalHasta.substring(4, 6));
            iMes--;
            int iDia = Integer.parseInt(sFechaHoraUniversalHasta.substring(6, 8));
            int iHora = Integer.parseInt(sFechaHoraUniversalHasta.substring(8, 10));
            int iMinuto = Integer.parseInt(sFechaHoraUniversalHasta.substring(10, 12));
            int iSegundo = Integer.parseInt(sFechaHoraUniversalHasta.substring(12, 14));
            oFechaHasta = Calendar.getInstance();
            oFechaHasta.set(iAno, iMes, iDia, iHora, iMinuto, iSegundo);
        } catch (Exception e) {
            return sFechaHoraUniversalHasta;
        }

        String sFechaHasta;
        // Today's and yesterday's universal dates are matched as prefixes of the date-time digits.
        if (sFechaHoraUniversalHasta.startsWith(sHoy)) {
            sFechaHasta = getString(R.string.Hoy);
        } else if (sFechaHoraUniversalHasta.startsWith(sAyer)) {
            sFechaHasta = getString(R.string.Ayer);
        } else {
            Locale oLocale = getResources().getConfiguration().locale;
            java.text.DateFormat oDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, oLocale);
            sFechaHasta = oDateFormat.format(oFechaHasta.getTime());
        }

        String sHoraHasta;
        if (DateFormat.is24HourFormat(getActivity())) {
            sHoraHasta = DateFormat.format("kk:mm", oFechaHasta.getTime()).toString();
        } else {
            sHoraHasta = DateFormat.format("h:mm aa", oFechaHasta.getTime()).toString();
        }


        return sFechaHasta+", "+ sHoraHasta;
    }




    int RedibujarMarcadores_000(int iUltimaPosicionSeleccionada) {
        int iMarcadoresSeleccionados=0;
        //restaurar todos los marcadores seleccionados
        for (int iIntervalo=0; iIntervalo<arrIntervalos.length;iIntervalo++) {
            if (iIntervalo == iUltimaPosicionSeleccionada)
                continue; //se saltea para que quede con un marcador seleccionado
            clsIntervalo oIntervalo = arrIntervalos[iIntervalo];
            for (Map.Entry<String, clsPosicionParaHistorico> oMap : oIntervalo.hashmapPosicion.entrySet()) {
                clsPosicionParaHistorico oPosicion=oMap.getValue();
                if (oPosicion.bPosicionSeleccionada) {
                    clsDispositivo oDispositivo = ObtenerDispositivo(oMap.getKey());
                    if (oDispositivo == null)
                        continue;
                    ConfigurarMarcadorDeRecorrido(oPosicion.oMarcador, oDispositivo, oPosicion, iIntervalo);
                }
            }
        }
        clsIntervalo oIntervalo;
        try {
            oIntervalo = arrIntervalos[iUltimaPosicionSeleccionada];
        } catch (Exception e) {
            oLog.Escribir("RedibujarMarcadores 2: "+e.toString());
            return 0;
        }

        for (Map.Entry<String, clsPosicionParaHistorico> oMap : oIntervalo.hashmapPosicion.entrySet()) {
            clsPosicionParaHistorico oPosicion=oMap.getValue();
            if (!oPosicion.bPosicionSeleccionada) {
                clsDispositivo oDispositivo = ObtenerDispositivo(oMap.getKey());
                if (oDispositivo==null)
                    continue;
                ConfigurarMarcadorSeleccionado(oPosicion.oMarcador,oDispositivo, oPosicion,iUltimaPosicionSeleccionada);
                iMarcadoresSeleccionados++;
            }
        }
        return iMarcadoresSeleccionados;
    }

    /**
     * Makes one slot the selected one. First, every point flagged as selected in any slot goes
     * back to its track look. Then each device's point in this slot, or else its latest point up
     * to 16 slots earlier, gets the photo marker and accuracy circle. It returns how many points
     * were selected, so 0 means no device has a point in reach of this slot.
     */
    int RedibujarMarcadores(int iIntervaloSeleccionado) {
        //restaurar todos los marcadores seleccionados
        for (int iIntervalo=0; iIntervalo < arrIntervalos.length; iIntervalo++) {
            clsIntervalo oIntervalo = arrIntervalos[iIntervalo];
            for (Map.Entry<String, clsPosicionParaHistorico> oMap : oIntervalo.hashmapPosicion.entrySet()) {
                clsPosicionParaHistorico oPosicion=oMap.getValue();
                if (oPosicion.bPosicionSeleccionada) {
                    clsDispositivo oDispositivo = ObtenerDispositivo(oMap.getKey());
                    if (oDispositivo==null) {
                        continue;
                    }
                    ConfigurarMarcadorDeRecorrido(oPosicion.oMarcador, oDispositivo, oPosicion, iIntervalo);
                }
            }
        }

        int iMarcadoresSeleccionados=0;
        for (clsDispositivo oDispositivo : ActPrincipal.cDispositivos) {

            // For example, when slot 20 is selected and the device's last point is in slot 12,
            // that point is still shown, because slots 19 down to 4 are checked. A point in slot 3
            // is not shown.
            clsPosicionParaHistorico oPosicion = ObtenerPosicionDeEsteIntervalo(iIntervaloSeleccionado,oDispositivo.sDeviceId);
            if (oPosicion == null)
                oPosicion = ObtenerPosicionAnteriorAEsteIntervalo(iIntervaloSeleccionado,oDispositivo.sDeviceId,15);
            if (oPosicion != null) {
                if (oPosicion.bPosicionSeleccionada) {
                    continue;
                }
                ConfigurarMarcadorSeleccionado(oPosicion.oMarcador, oDispositivo, oPosicion, iIntervaloSeleccionado);
                iMarcadoresSeleccionados++;
            }
        }

        return iMarcadoresSeleccionados;
    }

    /**
     * Linear lookup by id in the shared device list. It returns null when no device matches, and
     * callers skip that case.
     */
    clsDispositivo ObtenerDispositivo(String sDeviceId) {
        for (clsDispositivo oDispositivo : ActPrincipal.cDispositivos) {
            if (oDispositivo.sDeviceId.equals(sDeviceId))
                return oDispositivo;
        }
        return null;
    }



    /**
     * Alias for an id, or an empty string when the id is unknown.
     */
    String ObtenerAliasDeDispositivo(String sDeviceId) {
        for (clsDispositivo oDispositivo : ActPrincipal.cDispositivos) {
            if (oDispositivo.sDeviceId.equals(sDeviceId))
                return oDispositivo.sAlias;
        }
        return "";
    }

    /**
     * Finds the slot holding a time in milliseconds by scanning the slots in order. With 40-minute
     * slots from 10:00, 10:39 falls in slot 0 and 10:40 in slot 1. A time before 10:00 matches no
     * slot and gives null.
     */
    clsIntervalo ObtenerIntervalo(long lTiempo) {
        for (int i=0;i<arrIntervalos.length;i++) {
            clsIntervalo oIntervalo = arrIntervalos[i];
            // Intervals are half-open, [desde, hasta). A time on a boundary belongs to the later
            // interval; the last one also holds its end, the "to" time the query includes.
            if (lTiempo >=oIntervalo.lMilisegundoDesde) {
                if (lTiempo < oIntervalo.lMilisegundoHasta || i==arrIntervalos.length-1) {
                    return oIntervalo;
                }
            }
        }
        return null;
    }


    /**
     * One drawn point of a device's track, which may stand for several merged rows. Merging and
     * grouping may move its coordinates to midpoints. Its marker, circle and line belong to it and
     * are removed with it.
     */
    public class clsPosicionParaHistorico {
        public long lFechaHoraPosicion;
        public float dLatitud;
        public float dLongitud;
        public int iPrecision;
        public int iVelocidad;
        public int iBateria;
        public String sDireccion;
        clsIntervalo oIntervalo;
        Marker oMarcador;
        Polyline oPolyline;
        Circle oCircle;
        /**
         * First and last row times of a stay, in universal form. Merging keeps the earlier entry
         * time, so two merged rows show both times joined by a dash in the marker's title.
         */
        long lFechaHoraEntrada;
        long lFechaHoraUltima;
        boolean bPosicionSeleccionada; //true mientras se muestra como marcador seleccionado
        Location oLocation;
        /**
         * Earlier point that this one was merged with; ModificarDatosPosicionHermana follows these
         * links.
         */
        clsPosicionParaHistorico oPosicionHermana;
        /**
         * Point of the same device in one of the 16 slots before this one; the line drawn to this
         * point starts there.
         */
        clsPosicionParaHistorico oPosicionAnterior;


    }

    /**
     * One step of the bar: a time span in milliseconds and, keyed by device id, the single point
     * that represents each device in that span.
     */
    class clsIntervalo {
        int iIntervalo;
        long lMilisegundoDesde;
        long lMilisegundoHasta;
        HashMap<String,clsPosicionParaHistorico> hashmapPosicion = new HashMap<>();
    }

    clsLog oLog;
    /**
     * Rebuilt on every load; its indexes match the bar's progress values.
     */
    clsIntervalo[] arrIntervalos;
    /**
     * Slot to select after the next load, where Integer.MAX_VALUE means the newest. It is set from
     * saved state and reset after use.
     */
    int iIntervaloParaSeleccionar = Integer.MAX_VALUE;
    /**
     * Handshake with the UI thread. The worker sets it before posting CrearMarcadorEnUI and spins
     * until the handler clears it, so only one marker request is pending at a time. volatile makes
     * the UI thread's write visible to the spinning worker.
     */
    volatile boolean bMostrando;
    /**
     * Device whose markers the UI thread is drawing; it is meaningful only while bMostrando is
     * true.
     */
    clsDispositivo oDispositivoAux;

    /**
     * Builder used by SeleccionarEstiloDeMapa.
     */
    AlertDialog.Builder builder;

    /**
     * Loads one device on the worker thread in three passes: read rows into slots, group close
     * points across slots, then draw each slot on the UI thread. The query bounds are the
     * universal values from the label tags, compared directly with lFechaHora. Rows come oldest
     * first, which the merging depends on. A failed query or no rows leaves the device undrawn.
     */
    void TareaMostrarPosiciones(clsDispositivo oDispositivo, long lFechaDesde, long lFechaHasta) {
        oLog.Escribir("MostrarPosiciones 1 "+oDispositivo.sDeviceId);

        clsBaseDeDatos db = new clsBaseDeDatos(getActivity());
        EnviarMensajeGUI("ProgressDialog",oDispositivo.sAlias + "\n" + getString(R.string.Cargando) + "\n");

        String sSQL = "SELECT * FROM tbPosiciones WHERE sDeviceId='" + String.valueOf(oDispositivo.sDeviceId).replace("'", "''") + "' AND lFechaHora>=" + lFechaDesde+ " AND lFechaHora<=" + lFechaHasta+ " ORDER BY lFechaHora  ";
        Cursor c = db.ObtenerQuery(sSQL);
        if (c == null) {
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
            return;
        }

        if (c.getCount()==0) {
            oLog.Escribir("No hay datos");
            c.close();
            db.Cerrar();
            return;
        }

        int iContador=0;
        int iTotalRegistros = c.getCount();

        oLog.Escribir("MostrarPosiciones 2. Hay "+iTotalRegistros);
        clsPosicionParaHistorico oPosicionAnterior = null;
        c.moveToFirst();
        do {
            // Every 50 rows the progress text is updated. A cancelled or closed dialog ends the
            // read here, and the later passes stop at their first check for the same reason.
            if (iContador%50==0) {
                EnviarMensajeGUI("ProgressDialog", oDispositivo.sAlias + "\n" + getString(R.string.Cargando) + "\n" + iContador + "/" + iTotalRegistros);
                if (prgdlg==null)
                    break;
                if (!prgdlg.isShowing()) {
                    break;
                }
            }
            iContador++;
            // Rows hold universal date-times while slots are in milliseconds, so the time is
            // converted before the slot lookup.
            long lFechaHoraUniversal = c.getLong(c.getColumnIndex("lFechaHora"));
            long lFechaHoraEnMilisegundos= clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(lFechaHoraUniversal);

            // Rows whose time falls outside every interval get null here and are skipped.
            clsIntervalo oIntervalo = ObtenerIntervalo(lFechaHoraEnMilisegundos);
            if (oIntervalo != null) {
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
                    // Looked up before this point enters its own slot, so the result is the
                    // device's point in an earlier slot, never in this one.
                    oPosicionActual.oPosicionAnterior = ObtenerPosicionAnteriorAEsteIntervalo(oIntervalo.iIntervalo, oDispositivo.sDeviceId, 15);
                } catch (Exception e) {
                    oLog.Escribir(e.toString());
                    continue;
                }
                oPosicionActual.oIntervalo = oIntervalo;
                // Calcular agrupamiento
                if (oPosicionAnterior != null) {
                    // A row closer than iDistanciaMinima to the previous kept point joins it. It
                    // keeps the earlier entry time and moves to the midpoint of the two. That
                    // midpoint and those times then spread back along the chain of merged points,
                    // up to 11 of them.
                    double dDistancia = DistanciaEntreLocalizaciones(oPosicionActual.oLocation, oPosicionAnterior.oLocation);
                    if (dDistancia < ActPrincipal.oPreferencias.iDistanciaMinima) {
                        oPosicionActual.lFechaHoraEntrada=oPosicionAnterior.lFechaHoraEntrada;
                        float dLatitudMedia=LatitudMedia(oPosicionActual.dLatitud, oPosicionActual.dLongitud, oPosicionAnterior.dLatitud, oPosicionAnterior.dLongitud);
                        oPosicionActual.dLongitud=LongitudMedia(oPosicionActual.dLatitud, oPosicionActual.dLongitud, oPosicionAnterior.dLatitud, oPosicionAnterior.dLongitud);
                        oPosicionActual.dLatitud=dLatitudMedia;
                        oPosicionActual.oLocation = new Location("");
                        oPosicionActual.oLocation.setLatitude(oPosicionActual.dLatitud);
                        oPosicionActual.oLocation.setLongitude(oPosicionActual.dLongitud);
                        oPosicionActual.oPosicionHermana=oPosicionAnterior;
                        try {
                            ModificarDatosPosicionHermana(oPosicionActual.oPosicionHermana, oPosicionActual.lFechaHoraEntrada, oPosicionActual.lFechaHoraUltima, oPosicionActual.dLatitud, oPosicionActual.dLongitud, 10);
                        } catch (Exception ex) {
                            oLog.Escribir("ModificarDatosPosicionHermana: " + ex.toString());
                        }
                    }
                }

                // One point per device per slot: a later row in the same slot replaces the earlier
                // one, which stays reachable only as a sister.
                oIntervalo.hashmapPosicion.remove(oDispositivo.sDeviceId);
                oIntervalo.hashmapPosicion.put(oDispositivo.sDeviceId, oPosicionActual);
                oPosicionAnterior = oPosicionActual;
            }


        } while (c.moveToNext());
        // The cursor and database are closed even after a cancel, because the break only leaves
        // the loop.
        c.close();
        db.Cerrar();
        oLog.Escribir("MostrarPosiciones 3");

        // Without the map nothing is drawn, although the slots keep the points that were read.
        if ( mapa == null) {
            oLog.Escribir("Map not available");
            MostrarToast("Map not available");
            return;
        }

        // Grouping pass: each slot holding this device averages its point with every other slot's
        // point for the device that lies within iDistanciaMinima.
        iContador=0;
        for (int iIntervalo=0; iIntervalo < arrIntervalos.length; iIntervalo++) {
            if (iContador%50==0) {
                EnviarMensajeGUI("ProgressDialog",oDispositivo.sAlias + "\n" + getString(R.string.Agrupando) + "\n" + iContador +"/"+arrIntervalos.length);
                if (prgdlg==null)
                    break;
                if (!prgdlg.isShowing()) {
                    break;
                }            }
            iContador++;
            clsIntervalo oIntervalo = arrIntervalos[iIntervalo];
            if (oIntervalo.hashmapPosicion != null) {
                for (Map.Entry<String, clsPosicionParaHistorico> oPos : oIntervalo.hashmapPosicion.entrySet()) {
                    clsPosicionParaHistorico oPosicionIntervalo = oIntervalo.hashmapPosicion.get(oDispositivo.sDeviceId);
                    if (oPosicionIntervalo != null) {
                        AgruparIntervalos(oIntervalo, oDispositivo.sDeviceId);
                        break;
                    }
                }
            }

        }

        // Drawing pass: markers must be created on the UI thread, so each slot is posted to the
        // handler, oldest first. The worker waits for the flag to drop before posting the next
        // slot.
        iContador = 0;
        for (int iIntervalo=0; iIntervalo < arrIntervalos.length; iIntervalo++) {
            if (iContador%50==0) {
                EnviarMensajeGUI("ProgressDialog",oDispositivo.sAlias + "\n" + getString(R.string.Mostrando) + "\n" + iContador +"/"+arrIntervalos.length);
                if (prgdlg==null)
                    break;
                if (!prgdlg.isShowing()) {
                    break;
                }
            }
            iContador++;

            bMostrando=true;
            oDispositivoAux = oDispositivo;
            EnviarMensajeGUI("CrearMarcadorEnUI",iIntervalo);
            // espera a que el hilo de UI termine de crear el marcador
            while (bMostrando) {
                clsGlobal.Sleep(10);
            }

        }

        oLog.Escribir("MostrarPosiciones fin");
    }

    /**
     * Looks back from the slot before iIntervalo for the device's point, one slot per recursion
     * level. Depth 15 checks at most 16 slots, so from slot 20 it checks 19 down to 4. Slot 0 has
     * nothing before it. The result is null when nothing is found.
     */
    clsPosicionParaHistorico ObtenerPosicionAnteriorAEsteIntervalo(int iIntervalo, String sDeviceId, int iMaximaProfundidad) {
        int iAux = iIntervalo - 1;
        if (iAux<0) {
            return null;
        }
        clsIntervalo oIntervalo = arrIntervalos[iAux];
        clsPosicionParaHistorico Aux = null;
        Aux = oIntervalo.hashmapPosicion.get(sDeviceId);
        if (Aux==null) {
            if (iMaximaProfundidad==0) return null;
            return ObtenerPosicionAnteriorAEsteIntervalo(iAux, sDeviceId,iMaximaProfundidad-1);
        }
        return Aux;
    }

    /**
     * The device's point in exactly this slot, or null; a negative index also gives null.
     */
    clsPosicionParaHistorico ObtenerPosicionDeEsteIntervalo(int iIntervalo, String sDeviceId) {
        if (iIntervalo<0) {
            return null;
        }
        clsPosicionParaHistorico Aux = null;
        clsIntervalo oIntervalo = arrIntervalos[iIntervalo];
        Aux = oIntervalo.hashmapPosicion.get(sDeviceId);
        return Aux;
    }

    /**
     * Pulls together a device's points that lie close to one source point. Each other slot's point
     * within iDistanciaMinima, measured in whole metres, moves with the source to their midpoint,
     * and both take the mean accuracy. A distance of 0 is skipped, which also skips the source
     * itself. Distances use the points' Location objects, which this method leaves unchanged.
     */
    void AgruparIntervalos(clsIntervalo oIntervaloOrigen, String sDeviceId) {
        clsPosicionParaHistorico oPosicion = oIntervaloOrigen.hashmapPosicion.get(sDeviceId);
        for (int iIntervalo=0; iIntervalo < arrIntervalos.length; iIntervalo++) {
            clsIntervalo oIntervalo = arrIntervalos[iIntervalo];
            if (oIntervalo.hashmapPosicion != null) {
                clsPosicionParaHistorico oPosicionAux =  oIntervalo.hashmapPosicion.get(sDeviceId);
                if (oPosicionAux!= null) {
                    int iDistanciaEntreLocalizaciones = (int)DistanciaEntreLocalizaciones(oPosicion.oLocation, oPosicionAux.oLocation);
                    if (iDistanciaEntreLocalizaciones != 0) {
                        if (iDistanciaEntreLocalizaciones <=ActPrincipal.oPreferencias.iDistanciaMinima) {
                            float fLatitudMedia = LatitudMedia(oPosicion.dLatitud, oPosicion.dLongitud, oPosicionAux.dLatitud, oPosicionAux.dLongitud);
                            float fLongitudMedia=LongitudMedia(oPosicion.dLatitud, oPosicion.dLongitud, oPosicionAux.dLatitud, oPosicionAux.dLongitud);
                            int iPrecisionMedia=(oPosicion.iPrecision+oPosicionAux.iPrecision)/2;
                            oPosicion.dLatitud=fLatitudMedia;
                            oPosicion.dLongitud=fLongitudMedia;
                            oPosicion.iPrecision=iPrecisionMedia;
                            oPosicionAux.dLatitud=fLatitudMedia;
                            oPosicionAux.dLongitud=fLongitudMedia;
                            oPosicionAux.iPrecision=iPrecisionMedia;
                        }
                    }

                }
            }
        }
    }

    /**
     * Writes the merged times and coordinates into a point, then along its sister chain. iIntentos
     * limits the depth, so 10 reaches at most 11 points. The chain also ends at a point that has
     * no sister.
     */
    void ModificarDatosPosicionHermana(clsPosicionParaHistorico oPosicion, long lFechaHoraEntrada, long lFechaHoraUltima, float dLatitud, float dLongitud, int iIntentos) {
        oPosicion.lFechaHoraEntrada = lFechaHoraEntrada;
        oPosicion.lFechaHoraUltima = lFechaHoraUltima;
        oPosicion.dLatitud = dLatitud;
        oPosicion.dLongitud = dLongitud;
        if (iIntentos==0)
            return;
        if (oPosicion.oPosicionHermana==null)
            return;
        ModificarDatosPosicionHermana(oPosicion.oPosicionHermana,lFechaHoraEntrada,lFechaHoraUltima,dLatitud,dLongitud,iIntentos-1);
    }



    /**
     * Runs on the UI thread for the device in oDispositivoAux. It adds a marker for the device's
     * point in this slot, styles it as a track point and records its coordinates for the camera
     * fit. It also draws a 4 px line from the earlier slot's point, in the device colour at 80%
     * alpha. A slot without a point for the device draws nothing.
     */
    private void CrearMarcadorEnUI(int iIntervalo) {
        clsIntervalo oIntervalo = arrIntervalos[iIntervalo];
        if (oIntervalo.hashmapPosicion != null) {
            clsPosicionParaHistorico oPosicion = oIntervalo.hashmapPosicion.get(oDispositivoAux.sDeviceId);
            if (oPosicion != null) {
                LatLng oLatLng = new LatLng(oPosicion.dLatitud, oPosicion.dLongitud);
                // The marker starts with the default icon, which ConfigurarMarcadorDeRecorrido
                // replaces right away.
                oPosicion.oMarcador = mapa.addMarker(new MarkerOptions().position(oLatLng));
                // Slots are drawn oldest first, so the device's newest marker is the last set here.
                oDispositivoAux.oUltimoMarcador = oPosicion.oMarcador;
                ConfigurarMarcadorDeRecorrido(oPosicion.oMarcador,oDispositivoAux, oPosicion, iIntervalo);
                cPosicionesMostradas.add(oLatLng);

                if (oPosicion.oPosicionAnterior != null) {
                    PolylineOptions oPolylineOptions = new PolylineOptions();
                    oPolylineOptions.add(new LatLng(oPosicion.oPosicionAnterior.dLatitud, oPosicion.oPosicionAnterior.dLongitud), new LatLng(oPosicion.dLatitud,oPosicion.dLongitud));
                    oPolylineOptions.width(4);
                    oPolylineOptions.color(clsGlobal.AdjustAlpha(oDispositivoAux.iColorDeRecorrido,0.8F));
                    oPosicion.oPolyline = mapa.addPolyline(oPolylineOptions);
                }
            }
        }
    }

    /**
     * Gives a point its unselected look: the device's small track bitmap anchored at its bottom
     * centre, a title showing the stay's time or time range, and the snippet the info window
     * reads. Its accuracy circle, if any, is removed. Points without a marker are left as they
     * are.
     */
    void ConfigurarMarcadorDeRecorrido(Marker oMarcador, clsDispositivo oDispositivo, clsPosicionParaHistorico oPosicion , int iIntervalo)
    {
        if (oPosicion.oMarcador != null) {
            oPosicion.bPosicionSeleccionada = false;
            oPosicion.oMarcador.setDraggable(false);

            String sHora1 = clsGlobal.FormatearFechaHoraUniversalCorta(getActivity(), oPosicion.lFechaHoraEntrada);
            String sHora2 = clsGlobal.FormatearFechaHoraUniversalCorta(getActivity(), oPosicion.lFechaHoraUltima);
            String sHoraParaMostrar;
            if (sHora1.equals(sHora2)) {
                sHoraParaMostrar=sHora1;
            } else {
                sHoraParaMostrar=sHora1+"-"+sHora2;
            }

            oMarcador.setTitle(sHoraParaMostrar);

            // These keys must match the ones MyInfoWindowAdapter reads back. iIntervalo lets a
            // tapped marker move the bar to its slot.
            String sInfo="sDispositivo="+oDispositivo.sDeviceId+"#"+"sAlias="+ oDispositivo.sAlias +"#"+"dLatitud="+oPosicion.dLatitud +"#"+"dLongitud="+oPosicion.dLongitud+"#"+"sHora="+sHoraParaMostrar+"#"+"iBateria="+oPosicion.iBateria+"#"+"iVelocidad="+oPosicion.iVelocidad+"#"+"sDireccion="+oPosicion.sDireccion+"#"+"iIntervalo="+iIntervalo+"#";
            oMarcador.setSnippet(sInfo);

            try {
                oMarcador.setIcon(BitmapDescriptorFactory.fromBitmap(oDispositivo.bmpMarcadorDeRecorrido));
                oMarcador.setAnchor(0.5F, 1.0F);
            } catch (Exception e) {
                oLog.EscribirSinFecha("ConfigurarMarcadorDeRecorrido "+e.toString());
            }

            if (oPosicion.oCircle!= null) {
                oPosicion.oCircle.remove();
                oPosicion.oCircle = null;
            }
        }
    }

    /**
     * Gives a point its selected look. The icon is the device photo in a circle bordered in the
     * device colour, above a triangle recoloured from blue to that colour, all rendered to one
     * bitmap. An accuracy circle of iPrecision metres is added. A point with no marker is left
     * unselected.
     */
    void ConfigurarMarcadorSeleccionado(Marker oMarcador, clsDispositivo oDispositivo, clsPosicionParaHistorico oPosicion , int iIntervalo)
    {
        if (oMarcador==null)
            return;
        oPosicion.bPosicionSeleccionada =true;

        String sHora1 = clsGlobal.FormatearFechaHoraUniversalCorta(getActivity(), oPosicion.lFechaHoraEntrada);
        String sHora2 = clsGlobal.FormatearFechaHoraUniversalCorta(getActivity(), oPosicion.lFechaHoraUltima);
        String sHoraParaMostrar;
        if (sHora1.equals(sHora2)) {
            sHoraParaMostrar=sHora1;
        } else {
            sHoraParaMostrar=sHora1+"-"+sHora2;
        }

        oMarcador.setTitle(sHoraParaMostrar);

        String sInfo="sDispositivo="+oDispositivo.sDeviceId+"#"+"sAlias="+oDispositivo.sAlias+"#"+"dLatitud="+oPosicion.dLatitud +"#"+"dLongitud="+oPosicion.dLongitud+"#"+"sHora="+sHoraParaMostrar+"#"+"iBateria="+oPosicion.iBateria+"#"+"iVelocidad="+oPosicion.iVelocidad+"#"+"sDireccion="+oPosicion.sDireccion+"#"+"iIntervalo="+iIntervalo+"#";
        oMarcador.setSnippet(sInfo);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View oViewMarcadorCustomizable = inflater.inflate(R.layout.custom_marker_layout, null);
        CircleImageView imgFoto = (CircleImageView)oViewMarcadorCustomizable.findViewById(R.id.imgFoto);
        ImageView imgTriangulo = (ImageView)oViewMarcadorCustomizable.findViewById(R.id.imgTriangulo);
        imgFoto.setImageBitmap(oDispositivo.bmpImagen);
        imgFoto.setBorderColor(oDispositivo.iColorDeRecorrido);

        Drawable d = imgTriangulo.getDrawable();
        d = clsGlobalBitmap.ReemplazarColor(d,Color.BLUE,oDispositivo.iColorDeRecorrido);
        imgTriangulo.setImageDrawable(d);

        // The inflated layout is turned into a bitmap, because a marker icon must be a bitmap.
        Bitmap b = fragMapaHistorico.createDrawableFromView(getActivity(), oViewMarcadorCustomizable);
        try {
            oMarcador.setIcon(BitmapDescriptorFactory.fromBitmap(b));
            oMarcador.setAnchor(0.5F, 1.0F);
        } catch (Exception e) {
            oLog.EscribirSinFecha("ConfigurarMarcadorSeleccionado "+e.toString());
        }


        CircleOptions oCircleOptions = new CircleOptions();
        oCircleOptions.center(new LatLng(oPosicion.dLatitud
                ,oPosicion.dLongitud));
        // Radius in metres, taken directly from the stored accuracy.
        oCircleOptions.radius(oPosicion.iPrecision);
        oCircleOptions.fillColor(clsGlobal.AdjustAlpha(oDispositivo.iColorDeRecorrido,0.21F));
        oCircleOptions.strokeColor(oDispositivo.iColorDeRecorrido);
        // Circles under 200 m get a 0.8 stroke and larger ones 0.5.
        if (oCircleOptions.getRadius()<200)
            oCircleOptions.strokeWidth((float)0.8);
        else
            oCircleOptions.strokeWidth((float)0.5);

        oPosicion.oCircle = mapa.addCircle(oCircleOptions);

    }

    /**
     * Renders a view that is not on screen into a bitmap. It lays the view out using the display
     * size, then draws it onto an ARGB_8888 bitmap of its measured size. The context must be an
     * Activity, as the cast requires.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Haversine great-circle distance in metres on a sphere of radius 6371 km. For example, two
     * points 0.001 degrees of latitude apart are about 111 m apart.
     */
    double DistanciaEntreLocalizaciones(Location l1, Location l2) {
        double lat1 = l1.getLatitude();
        double lon1 = l1.getLongitude();
        double lat2 = l2.getLatitude();
        double lon2 = l2.getLongitude();
        double R = 6371;
        double dLat = (lat2-lat1) * Math.PI / 180;
        double dLon = (lon2-lon1) * Math.PI / 180;
        lat1 = lat1 * Math.PI / 180;
        lat2 = lat2 * Math.PI / 180;
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c * 1000;
        return d;
    }

    /**
     * Latitude, in degrees, of the great-circle midpoint of two points. For example, between (0,
     * 0) and (0, 10) the midpoint is (0, 5).
     */
    public float LatitudMedia(double lat1, double lon1, double lat2, double lon2){
        double dLon = Math.toRadians(lon2 - lon1);

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        lon1 = Math.toRadians(lon1);

        double Bx = Math.cos(lat2) * Math.cos(dLon);
        double By = Math.cos(lat2) * Math.sin(dLon);
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + Bx)*(Math.cos(lat1) + Bx) + By*By));
        double lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);

        // Formatting and parsing through a string narrows the double to a float.
        return Float.parseFloat(Math.toDegrees(lat3)+"");
    }

    /**
     * Returns the longitude of the same midpoint that LatitudMedia computes. Both must get the
     * same arguments, as TareaMostrarPosiciones and AgruparIntervalos pass them, to describe one
     * point.
     */
    public float LongitudMedia(double lat1, double lon1, double lat2, double lon2){
        double dLon = Math.toRadians(lon2 - lon1);

        lat1 = Math.toRadians(lat1);
        lat2 = Math.toRadians(lat2);
        lon1 = Math.toRadians(lon1);

        double Bx = Math.cos(lat2) * Math.cos(dLon);
        double By = Math.cos(lat2) * Math.sin(dLon);
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + Bx)*(Math.cos(lat1) + Bx) + By*By));
        double lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);

        return Float.parseFloat(Math.toDegrees(lon3)+"");
    }

    /**
     * Runs every action on the UI thread. Senders post an "Accion" string with optional sAux or
     * iAux extras; they include the worker thread, the zoom helper and other screens through
     * handlerAux. After drawing, CrearMarcadorEnUI must clear bMostrando, or the worker keeps
     * waiting.
     */
    private Handler handlerRecibidorDeMensajes = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String sAux;
            Bundle bundle = msg.getData();
            sAux = bundle.getString("Accion");

            if (sAux.equalsIgnoreCase("CrearMarcadorEnUI")) {
                int iAux = bundle.getInt("iAux");

                CrearMarcadorEnUI(iAux);
                bMostrando=false;

            } else if (sAux.equalsIgnoreCase("ProgressDialog")) {
                if (prgdlg!=null) {
                    prgdlg.setMessage(bundle.getString("sAux"));
                }
            } else if (sAux.equalsIgnoreCase("CancelarProgressDialog")) {
                if (prgdlg!=null) {
                    prgdlg.cancel();
                    prgdlg = null;
                }
                clsGlobal.PermitirRotacion(getActivity());

            } else if (sAux.equalsIgnoreCase("MostrarMapaHistorico")) {
                MostrarMapaHistorico_Paso1();
            } else if (sAux.equalsIgnoreCase("RefrescarMapa")) {
                MostrarMapaHistorico_Paso1();
            } else if (sAux.equalsIgnoreCase("ReajustarZoomMaximo")) {
                int iAux=bundle.getInt("iAux");
                if (mapa.getCameraPosition().zoom>iAux) {
                    mapa.animateCamera(CameraUpdateFactory.zoomTo(iAux));
                }
            } else if (sAux.equalsIgnoreCase("HacerZoomAPosicionesMostradas")) {

                HacerZoomAPosicionesMostradas();
            } else if (sAux.equalsIgnoreCase("DarFocoADispositivo")) {
                    DarFocoADispositivo(bundle.getString("sAux"));
            } else if (sAux.equalsIgnoreCase("PreguntarParaHacerVisible")) {
                PreguntarParaHacerVisible(bundle.getString("sAux"));
            }
        }
    };

    /**
     * Fits the camera to all recorded points, then empties the list. A box whose diagonal is over
     * 100 is shown whole with 150 px padding. A smaller box, such as a single point, gets zoom 18
     * on its north-east corner. If the box cannot be built, the method returns without moving the
     * camera.
     */
    private void HacerZoomAPosicionesMostradas() {
            if (!cPosicionesMostradas.isEmpty()) {
                LatLngBounds.Builder oLatLngBoundsBuilder = new LatLngBounds.Builder();
                for (LatLng oLatLng : cPosicionesMostradas) {
                    oLatLngBoundsBuilder.include(oLatLng);
                }
                cPosicionesMostradas.clear();

                LatLngBounds oLatLngBounds;
                try {
                    oLatLngBounds = oLatLngBoundsBuilder.build();
                } catch (Exception e) {
                    return;
                }

                if (DistanciaEntreNEySW(oLatLngBounds)>100) {
                    int padding = 150; // offset from edges of the map in pixels
                    CameraUpdate oCameraUpdate = CameraUpdateFactory.newLatLngBounds(oLatLngBounds, padding);
                    mapa.animateCamera(oCameraUpdate);
                } else {
                    CameraUpdate oCameraUpdate = CameraUpdateFactory.newLatLngZoom(oLatLngBounds.northeast,18);
                    mapa.animateCamera(oCameraUpdate);
                }
            }
    }

    /**
     * Posts an action to the main activity's handler; when that handler is not set, the message is
     * only logged.
     */
    private void EnviarMensajeAMenuInicio(String sMensaje) {
        oLog.Escribir("EnviarMensajeAMenuInicio 1");
        Message msg=new Message();
        Bundle bundle=new Bundle();
        bundle.putString("Accion",sMensaje);
        msg.setData(bundle);
        if (ActPrincipal.handlerAux==null) {
            oLog.Escribir("clsPrincipal.handlerAux==null");
        } else {
            ActPrincipal.handlerAux.sendMessage(msg);
            oLog.Escribir("EnviarMensajeAMenuInicio fin");
        }
    }

    /**
     * Queues an action for handlerRecibidorDeMensajes. The worker thread uses it, since the
     * handler runs the action on its own thread.
     */
    private void EnviarMensajeGUI(String sMensaje) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }

    /**
     * Same, but delivered after lDelay milliseconds; it is used to fit the camera once the queued
     * markers are drawn.
     */
    private void EnviarMensajeGUIDelayed(String sMensaje, long lDelay) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessageDelayed(msg, lDelay);
    }


    /**
     * Carries text in sAux, such as a progress message or a device id.
     */
    public void EnviarMensajeGUI(String sMensaje, String sAux) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putString("sAux", sAux);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }


    /**
     * Carries a number in iAux, such as the slot for CrearMarcadorEnUI or the zoom limit.
     */
    private void EnviarMensajeGUI(String sMensaje, int iAux) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putInt("iAux", iAux);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }

    private void EnviarMensajeGUI(String sMensaje, int iAux, String sAux, int iAux2) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putInt("iAux", iAux);
        bundle.putString("sAux", sAux);
        bundle.putInt("iAux2", iAux2);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }

    /**
     * Adds 0.5 before truncating. For example, 15 dp at density 2.0 gives 30.5, so 30 px, and at
     * density 2.625 it gives 39.875, so 39 px.
     */
    private int ConvertirDPenPX(int dp)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) ((dp * displayMetrics.density) + 0.5);
    }

    /**
     * Posts the toast to the main looper, so worker threads such as the loader can call it.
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
     * Shows a message with an OK button that only closes it; runOnUiThread lets any thread call
     * this.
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
                Dialog oDialog = builder.create();
                oDialog.show();
            }
        });
    }

}
