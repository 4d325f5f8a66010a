/*
 * Shows and edits one circle that is looked up by the integer extra "iId": its name, password,
 * picture, whether this device shares its location in it, and the list of member devices. Each
 * edit that reaches the server shows a progress dialog, locks rotation and runs the web-service
 * call on a background thread. A reply starting with "001" updates the local circle and device
 * lists; any other reply is turned into an error toast. Worker threads never touch views directly:
 * they post named actions to handlerRecibidorDeMensajes, which redraws, closes the dialog or
 * finishes the screen on the UI thread, and they notify the main screen through
 * ActPrincipal.handlerAux.
 */
package ixvalio.gps.tracker;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.transition.Explode;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

public class ActConfiguracionDeCirculo extends ActionBarActivity {

    /**
     * The progress dialog of whichever server operation is running; each operation replaces it,
     * and the "CancelarProgressDialog" action cancels it and sets it back to null so later
     * progress messages are ignored.
     */
    ProgressDialog prgdlg;
    clsLog oLog;
    /**
     * The circle being edited, resolved in onCreate from ActPrincipal by id; every listener and
     * worker thread below reads and mutates this one object.
     */
    clsCirculo oCirculo;
    /**
     * Static reference to the live instance, assigned in onCreate so that other screens can reach
     * it.
     */
    public static ActConfiguracionDeCirculo Me;
    /**
     * Request code for the device-detail screen; onActivityResult matches it to redraw the device
     * list when that screen returns.
     */
    private final static int ACTIVITY_RESULT_MOSTRAR_IMAGEN_DE_DISPOSITIVO =1002;

    CollapsingToolbarLayout oCollapsingToolbarLayout;
    TextView lblNombre;
    TextView lblCompartirLocalizacion;
    ImageView imgCambiarNombreDeCirculo;
    ImageView imgCabecera;
    ImageView imgCambiarFoto;
    ImageView imgCambiarPassword;
    CircleImageView imgFoto;
    LinearLayout llDispositivos;
    FloatingActionButton fabSalirDelCirculo;
    CheckBox chkCompartirLocalizacion;
    /**
     * Shared tap feedback that fades a pressed icon from full opacity to 10%, reused by every icon
     * listener.
     */
    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0F, 0.1F);

    /**
     * Sets up the screen only when the circle is found; with a missing or unknown id it logs,
     * shows a toast and finishes without touching any view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){

        // Window transitions have to be requested before setContentView adds content, so this runs
        // first, and only on Lollipop and later where Explode exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            HabilitarTransiciones();
        super.onCreate(savedInstanceState);

        Me=this;
        setContentView(R.layout.layout_circulo_configurar);
        // The caller always gets RESULT_OK, even when the screen closes at once because the circle
        // was not found.
        setResult(RESULT_OK);

        oLog= new clsLog(this, "Main.txt");
        oLog.Escribir("ActConfiguracionDeCirculo.onCreate()");

        Intent oIntent= getIntent();
        if (oIntent !=null){
            // A missing extra gives -1, which is handed to BuscarCirculo like any other id.
            int iId= oIntent.getIntExtra("iId",-1);
            oCirculo= ActPrincipal.BuscarCirculo(iId);
        }
        if (oCirculo==null){
            oLog.Escribir("oCirculo == null");
            MostrarToast(getString(R.string.PareceQueNoHayMemoria));
            finish();
        }else {
            Toolbar toolbar = (Toolbar) findViewById(R.id.anim_toolbar);
            setSupportActionBar(toolbar);
            oCollapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
            oCollapsingToolbarLayout.setTitle(oCirculo.sCirculo);
            imgCabecera = (ImageView) findViewById(R.id.imgCabecera);
            // Without a circle picture the header shows the default image inset by 200 px on each
            // side; RefrescarImagenDeCirculo removes that padding once a real picture arrives.
            if (oCirculo.bmpImagen != null)
                imgCabecera.setImageBitmap(oCirculo.bmpImagen);
            else {
                imgCabecera.setImageResource(R.drawable.foto_por_defecto);
                imgCabecera.setPadding(200, 200, 200, 200);
            }
            imgCabecera.setOnClickListener(onMostrarImagenDeCirculoDesdeCabecera);
            fabSalirDelCirculo = (FloatingActionButton) findViewById(R.id.fabSalirDelCirculo);

            AppBarLayout oAppBarLayout= (AppBarLayout) findViewById(R.id.appbar);

            // The app bar takes a third of the screen height in portrait and half in landscape;
            // for example 1920 px tall in portrait gives 640 px, and 1080 px tall in landscape
            // gives 540 px.
            int nh=0;
            if(!clsGlobal.EstaElDispositivoEnApaisado(this))
                nh=getResources().getDisplayMetrics().heightPixels/3;
            else
                nh=getResources().getDisplayMetrics().heightPixels/2;
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) oAppBarLayout.getLayoutParams();
            lp.height=nh;
            oAppBarLayout.setLayoutParams(lp);

            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            oCollapsingToolbarLayout.setContentScrimColor(0xFF539EBB);
            oCollapsingToolbarLayout.setStatusBarScrimColor(0xFF1A6B82);

            lblNombre = (TextView) findViewById(R.id.lblNombre);
            imgCambiarNombreDeCirculo = (ImageView) findViewById(R.id.imgCambiarNombreDeCirculo);
            imgCambiarPassword = (ImageView) findViewById(R.id.imgCambiarPassword);
            imgCambiarFoto = (ImageView) findViewById(R.id.imgCambiarFoto);
            imgFoto = (CircleImageView) findViewById(R.id.imgFoto);
            llDispositivos = (LinearLayout) findViewById(R.id.llDispositivos);
            chkCompartirLocalizacion = (CheckBox) findViewById(R.id.chkCompartirLocalizacion);
            lblCompartirLocalizacion = (TextView) findViewById(R.id.lblCompartirLocalizacion);

            imgCambiarNombreDeCirculo.setOnClickListener(onimgCambiarNombreDeCirculo);
            imgCambiarPassword.setOnClickListener(onimgCambiarPassword);
            imgCambiarFoto.setOnClickListener(onMostrarImagenDeCirculo);
            imgFoto.setOnClickListener(onMostrarImagenDeCirculo);
            fabSalirDelCirculo.setOnClickListener(onfabSalirDelCirculo);
            chkCompartirLocalizacion.setOnClickListener(onchkCompartirLocalizacion);

            lblNombre.setText(oCirculo.sCirculo);
            if (oCirculo.bmpImagen != null)
                imgFoto.setImageBitmap(oCirculo.bmpImagen);
            else
                imgFoto.setImageResource(R.drawable.foto_por_defecto);
            // The checkbox starts from the circle's enabled-device list, matched by device id, not
            // from any stored preference.
            if (EsDispositivoHabilitado(ActPrincipal.oDispositivoActual)) {
                chkCompartirLocalizacion.setChecked(true);
                lblCompartirLocalizacion.setText(getString(R.string.CompartirLocalizacionSI));
            } else {
                chkCompartirLocalizacion.setChecked(false);
                lblCompartirLocalizacion.setText(getString(R.string.CompartirLocalizacionNO));
            }
            MostrarDispositivos();


        }
    }

    /**
     * Linear scan of the circle's enabled devices comparing sDeviceId strings, so two different
     * device objects with the same id count as a match; oDispositivo must not be null because its
     * id is read for each entry.
     */
    boolean EsDispositivoHabilitado(clsDispositivo oDispositivo){
        boolean bEncontrado=false;
        for (clsDispositivo oDispositivoAux: oCirculo.cDispositivosHabilitados) {
            if (oDispositivoAux.sDeviceId.equals( oDispositivo.sDeviceId)){
                bEncontrado=true;
                break;
            }
        }
        return bEncontrado;
    }

    /**
     * Asks for activity transitions and sets Explode for entering and leaving; a failure is
     * reported as a toast with the exception text and the screen goes on without transitions.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void HabilitarTransiciones(){
        try {
            getWindow().requestFeature(android.view.Window.FEATURE_ACTIVITY_TRANSITIONS);
            getWindow().setEnterTransition(new Explode());
            getWindow().setExitTransition(new Explode());
        }catch (Exception e){
            MostrarToast(e.toString());
        }
    }

    /**
     * Only the device-detail request code triggers a full redraw; the result code and data are not
     * read.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_RESULT_MOSTRAR_IMAGEN_DE_DISPOSITIVO) {
            //La imagen podrá haber sido cambiada o se podría haber cambiado el alias
            MostrarDispositivos();
        }
    }

    /**
     * Called once the circle picture has changed; clearing the padding undoes the inset used for
     * the default image so the new bitmap fills the header.
     */
    public void RefrescarImagenDeCirculo(){
        imgCabecera.setPadding(0, 0, 0, 0); // set only for the default picture
        imgCabecera.setImageBitmap(oCirculo.bmpImagen);
        imgFoto.setImageBitmap(oCirculo.bmpImagen);
    }

    /**
     * Opens the circle picture screen from the header; the circle is handed over through a static
     * field on the target activity, which has to be set before startActivity.
     */
    View.OnClickListener onMostrarImagenDeCirculoDesdeCabecera=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ActMostrarImagenDeCirculo.oCirculo=oCirculo;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Intent oIntent = new Intent(ActConfiguracionDeCirculo.this, ActMostrarImagenDeCirculo.class);
                startActivity(oIntent);
            } else {
                Intent oIntent = new Intent(ActConfiguracionDeCirculo.this, ActMostrarImagenDeCirculo.class);
                // The header is paired with the shared-element name "imgCabecera" and the circle
                // name label with "lblNombre"; the target screen has to use the same names for the
                // animation to link them.
                ActivityOptions oActivityOptions= ActivityOptions.makeSceneTransitionAnimation(ActConfiguracionDeCirculo.this
                        , Pair.create((View) lblNombre, "lblNombre")
                        , Pair.create((View) imgCabecera, "imgCabecera")
                );
                startActivity(oIntent, oActivityOptions.toBundle());

            }

        }
    };

    /**
     * Same as the header listener, used by the change-photo icon and the round avatar.
     */
    View.OnClickListener onMostrarImagenDeCirculo=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            ActMostrarImagenDeCirculo.oCirculo=oCirculo;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Intent oIntent = new Intent(ActConfiguracionDeCirculo.this, ActMostrarImagenDeCirculo.class);
                startActivity(oIntent);
            } else {
                Intent oIntent = new Intent(ActConfiguracionDeCirculo.this, ActMostrarImagenDeCirculo.class);
                ActivityOptions oActivityOptions= ActivityOptions.makeSceneTransitionAnimation(ActConfiguracionDeCirculo.this
                        , Pair.create((View) lblNombre, "lblNombre")
                        , Pair.create((View) imgFoto, "imgCabecera")
                );
                startActivity(oIntent, oActivityOptions.toBundle());

            }

        }
    };

    /**
     * Runs for a device photo in the list; the photo's tag holds its clsDispositivo, and only the
     * device id is passed to the detail screen.
     */
    View.OnClickListener onDetalleDeDispositivo=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clsDispositivo oDispositivo= (clsDispositivo) v.getTag();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Intent oIntent = new Intent(ActConfiguracionDeCirculo.this, ActMostrarImagenAmpliada.class);
                oIntent.putExtra("sDeviceId", oDispositivo.sDeviceId);
                startActivityForResult(oIntent, ACTIVITY_RESULT_MOSTRAR_IMAGEN_DE_DISPOSITIVO);
            } else {
                // The name label is looked up in the clicked photo's own row through its parent,
                // so it is that device's label and not the circle name field.
                TextView lblNombre = (TextView) ((View) v.getParent()).findViewById(R.id.lblNombre);
                Intent oIntent = new Intent(ActConfiguracionDeCirculo.this, ActMostrarImagenAmpliada.class);
                oIntent.putExtra("sDeviceId", oDispositivo.sDeviceId);
                // The per-row transition names (for example "transitionTitulo3" and
                // "transitionFoto3" for the third row) are sent as extras so the detail screen can
                // give its views matching names.
                oIntent.putExtra("lblNombreTransition",lblNombre.getTransitionName());
                oIntent.putExtra("imgFotoTransition",v.getTransitionName());
                ActivityOptions oActivityOptions = ActivityOptions.makeSceneTransitionAnimation(ActConfiguracionDeCirculo.this,
                        Pair.create((View) lblNombre, lblNombre.getTransitionName()), Pair.create(v, v.getTransitionName()));
                startActivityForResult(oIntent, ACTIVITY_RESULT_MOSTRAR_IMAGEN_DE_DISPOSITIVO, oActivityOptions.toBundle());
            }
        }
    };

    View.OnClickListener onimgCambiarNombreDeCirculo=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the text prompt with the current circle name as the default value; the
            // "sNombre" tag tells the OK handler in InputBox which validation and server call to
            // run.
            v.startAnimation(oAlphaAnimation);
            InputBox(getString(R.string.EscribeNuevoNombreParaCirculo), InputType.TYPE_CLASS_TEXT
                    , "sNombre", oCirculo.sCirculo);
        }
    };

    View.OnClickListener onimgCambiarPassword=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(oAlphaAnimation);
            // The password prompt starts empty and is routed by the "sPassword" tag.
            InputBox(getString(R.string.EscribeNuevaPasswordParaCirculo), InputType.TYPE_CLASS_TEXT
                    , "sPassword", "");
        }
    };

     View.OnClickListener onimgEliminar=new View.OnClickListener() {
         @Override
         public void onClick(View v) {
             v.startAnimation(oAlphaAnimation);
             // The delete icon carries its row's device in its tag; nothing is removed until the
             // user confirms.
             clsDispositivo oDispositivo = (clsDispositivo) v.getTag();
             PreguntarParaEliminarDispositivo(oDispositivo);
         }
     };

    View.OnClickListener onfabSalirDelCirculo=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PreguntarParaSalirDelCirculo();
        }
    };

    /**
     * By the time onClick runs the checkbox has already toggled, so the label is updated at once
     * and the new state is captured in a final variable for the worker thread.
     */
    View.OnClickListener onchkCompartirLocalizacion=new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (chkCompartirLocalizacion.isChecked())
                lblCompartirLocalizacion.setText(getString(R.string.CompartirLocalizacionSI));
            else
                lblCompartirLocalizacion.setText(getString(R.string.CompartirLocalizacionNO));

            final boolean bHabilitar=chkCompartirLocalizacion.isChecked();

            prgdlg = ProgressDialog.show(ActConfiguracionDeCirculo.this, "", getString(R.string.PorFavorEspere));
            clsGlobal.BloquearRotacion(ActConfiguracionDeCirculo.this);
            Thread oThread = new Thread() {
                @Override
                public void run() {
                    clsGlobal.Sleep(100);
                    EnviarMensajeGUI("ProgressDialog", getString(R.string.ActualizandoDatos));
                    clsWebService oWebService =
                            new clsWebService(ActConfiguracionDeCirculo.this);
                    // Asks the server to enable or disable this device's location sharing in this
                    // circle; a reply beginning with "001" is treated as success.
                    String rc = oWebService.HabilitarDispositivoEnCirculo(ActPrincipal.oDispositivoActual.sDeviceId, oCirculo.iId, bHabilitar);
                    oLog.Escribir(rc);
                    if (rc.startsWith("001")) {

                        clsGlobal.Sleep(3000);

                        MostrarToast(getString(R.string.DatosActualizados));

                        // The current device is moved between the enabled and disabled lists; the
                        // contains checks keep a repeat tap from adding it twice.
                        if (bHabilitar) {
                            if (!oCirculo.cDispositivosHabilitados.contains(ActPrincipal.oDispositivoActual))
                                oCirculo.cDispositivosHabilitados.add(ActPrincipal.oDispositivoActual);
                            oCirculo.cDispositivosDeshabilitados.remove(ActPrincipal.oDispositivoActual);
                        } else {
                            oCirculo.cDispositivosHabilitados.remove(ActPrincipal.oDispositivoActual);
                            if (!oCirculo.cDispositivosDeshabilitados.contains(ActPrincipal.oDispositivoActual))
                                oCirculo.cDispositivosDeshabilitados.add(ActPrincipal.oDispositivoActual);
                        }

                        boolean bHayCirculosCompartiendoUbicacion = false;
                        // The loop variable shadows the field, so inside this loop oCirculo means
                        // each of the app's circles in turn; the scan stops at the first circle
                        // where this device is enabled.
                        for (clsCirculo oCirculo : ActPrincipal.cCirculos) {
                            if (oCirculo.cDispositivosHabilitados.contains(ActPrincipal.oDispositivoActual)) {
                                oLog.Escribir("Hay círculos que comparten ubicación");
                                bHayCirculosCompartiendoUbicacion = true;
                                break;
                            }
                        }


                        // Preferences are written only when the "any circle sharing" flag actually
                        // changes; for example, going from sharing in no circle to sharing in one
                        // both saves true and schedules a location alarm, while turning sharing
                        // off in the last circle only saves false.
                        if (bHayCirculosCompartiendoUbicacion != ActPrincipal.oPreferencias.bHayCirculosCompartiendoUbicacion) {
                            if (bHayCirculosCompartiendoUbicacion && !ActPrincipal.oPreferencias.bHayCirculosCompartiendoUbicacion) {
                                //Antes no compartía ninguno y ahora comparte alguno, así que lanzamos la alarma de posicionamiento para dentro de poco
                                oLog.Escribir("Antes no compartía ninguno y ahora comparte alguno, así que lanzamos la alarma de posicionamiento para dentro de poco");
                                CrearAlarmaPosicionamiento();
                            }

                            ActPrincipal.oPreferencias.bHayCirculosCompartiendoUbicacion= bHayCirculosCompartiendoUbicacion;
                            ActPrincipal.oPreferencias.Salvar();

                        }

                        // Redraw first, then close the dialog; both are queued on the same
                        // handler, so they run in that order on the UI thread.
                        EnviarMensajeGUI("MostrarDispositivos");
                        EnviarMensajeGUI("CancelarProgressDialog");
                        clsGlobal.PermitirRotacion(ActConfiguracionDeCirculo.this);
                    } else {
                        String sError = clsGlobal.ObtenerError(ActConfiguracionDeCirculo.this, rc);
                        MostrarToast(sError);
                        // The server did not change the sharing, so the checkbox and label go back.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                chkCompartirLocalizacion.setChecked(!bHabilitar);
                                lblCompartirLocalizacion.setText(getString(bHabilitar ? R.string.CompartirLocalizacionNO : R.string.CompartirLocalizacionSI));
                            }
                        });
                        EnviarMensajeGUI("CancelarProgressDialog");
                        clsGlobal.PermitirRotacion(ActConfiguracionDeCirculo.this);
                    }
                }
            };
            oThread.start();
        }
    };

    /**
     * Shown on tap of a device's location-provider warning; codes 0, 2 and 3 add the detail text
     * and code 4 adds the grant-permission text, while any other code leaves the message empty.
     */
    View.OnClickListener onlblLocationProviders=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(oAlphaAnimation);
            clsDispositivo oDispositivo=(clsDispositivo) v.getTag();
            String sTxt="";
            switch (oDispositivo.iLocationProviders){
                case 0:
                    sTxt= String.format(getString(R.string.LocationProviderNinguno), oDispositivo.sAlias)+ "\n\n";
                    sTxt+=String.format(getString(R.string.LocationProviderDetalle),oDispositivo.sAlias);
                    break;
                case 2:
                    sTxt= String.format(getString(R.string.LocationProviderSoloGps), oDispositivo.sAlias)+ "\n\n";
                    sTxt+=String.format(getString(R.string.LocationProviderDetalle),oDispositivo.sAlias);
                    break;
                case 3:
                    sTxt= String.format(getString(R.string.LocationProviderSoloRed), oDispositivo.sAlias)+ "\n\n";
                    sTxt+=String.format(getString(R.string.LocationProviderDetalle),oDispositivo.sAlias);
                    break;
                case 4:
                    sTxt= String.format(getString(R.string.LocationProviderSinPermiso), oDispositivo.sAlias)+ "\n\n";
                    sTxt+=String.format(getString(R.string.ConcedePermisoLocalizacion),oDispositivo.sAlias);
                    break;
            }
            clsGlobal.MostrarDialogoConInformacion(ActConfiguracionDeCirculo.this, sTxt, true);



        }
    };

    /**
     * Built with no looper argument while the activity is created, so it runs on the UI thread and
     * is the one place worker threads reach views; each message carries its action in the "Accion"
     * bundle key.
     */
    private Handler handlerRecibidorDeMensajes = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            String sAux = bundle.getString("Accion");
            // Updates the dialog text from the "sAux" key; the null check drops progress messages
            // that arrive after the dialog was closed.
            if (sAux.equalsIgnoreCase("ProgressDialog")) {
                if (prgdlg != null) prgdlg.setMessage(bundle.getString("sAux"));
            }  else if (sAux.equalsIgnoreCase("CancelarProgressDialog")) {
                if (prgdlg != null) {
                    prgdlg.cancel();
                    prgdlg = null;
                }
                // Rotation is released here as well as in the worker threads, so closing the
                // dialog always unlocks it.
                clsGlobal.PermitirRotacion( ActConfiguracionDeCirculo.this);
            }
            else if (sAux.equalsIgnoreCase("MostrarNombre")) {
                lblNombre.setText(oCirculo.sCirculo);
                oCollapsingToolbarLayout.setTitle(oCirculo.sCirculo);
            }
            else if (sAux.equalsIgnoreCase("Salir")) {
                // Sent by SalirDelCirculo after the dialog has been closed, so the screen finishes
                // without an open dialog.
                finish();
            }
            else if (sAux.equalsIgnoreCase("MostrarDispositivos")) {
                MostrarDispositivos();
            }
            else
                MostrarToast("Another command '" + sAux + "'");
        }
    };

    /**
     * Rebuilds the list from scratch; enabled devices come first, then disabled ones, and the
     * counter keeps running across both lists so each row's transition names stay unique, for
     * example two enabled and one disabled device get 1, 2 and 3.
     */
    private void MostrarDispositivos(){
        String sDeviceId = ActPrincipal.sDeviceId;
        llDispositivos.removeAllViews();
        int iContador=0;
        for(clsDispositivo oDispositivo:oCirculo.cDispositivosHabilitados) {
            MostrarDispositivo(oDispositivo, ++iContador,true );
        }
        for(clsDispositivo oDispositivo:oCirculo.cDispositivosDeshabilitados) {
            MostrarDispositivo(oDispositivo, ++iContador,false );
        }
    }

    /**
     * Inflates one device row, appends it to the list and fills it from the device; the row, its
     * photo, its provider label and its delete icon all carry the device as their tag so the
     * listeners can get it back.
     */
    void MostrarDispositivo(clsDispositivo oDispositivo, int iContador, boolean bEsDispositivoHabilitado){
        LayoutInflater oLayoutInflater=
                (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and then added with addView, so the row gets the list's
        // default layout parameters.
        View oDetalleDispositivo=getLayoutInflater().inflate(R.layout.layout_detalle_dispositivo,null);
        oDetalleDispositivo.setTag(oDispositivo);
        LinearLayout.LayoutParams oLinearLayoutParams =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        llDispositivos.addView(oDetalleDispositivo);

        CircleImageView imgFoto = (CircleImageView) oDetalleDispositivo.findViewById(R.id.imgFoto);
        imgFoto.setTag(oDispositivo);
        imgFoto.setOnClickListener(onDetalleDeDispositivo);

        if (oDispositivo.bmpImagen ==null)
            imgFoto.setImageResource(R.drawable.foto_por_defecto);
        else
            imgFoto.setImageBitmap(oDispositivo.bmpImagen);
        TextView lblNombre=(TextView) oDetalleDispositivo.findViewById(R.id.lblNombre);
        lblNombre.setText(oDispositivo.sAlias);
        // Transition names exist only from Lollipop on; the suffix is the row's position passed in
        // by MostrarDispositivos.
        if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lblNombre.setTransitionName("transitionTitulo"+iContador);
            imgFoto.setTransitionName("transitionFoto"+iContador);
        }

        // The current device is recognised by device id and its name gets the localized "(you)"
        // suffix.
        if (oDispositivo.sDeviceId.equals(ActPrincipal.oDispositivoActual.sDeviceId))
            lblNombre.append(" ("+getString(R.string.Tu)+")");

        TextView lblPosicion=(TextView) oDetalleDispositivo.findViewById(R.id.lblPosicion);
        TextView lblHoraPosicion=(TextView) oDetalleDispositivo.findViewById(R.id.lblHoraPosicion);
        TextView lblLocationProviders=(TextView) oDetalleDispositivo.findViewById(R.id.lblLocationProviders);
        TextView lblVersion=(TextView) oDetalleDispositivo.findViewById(R.id.lblVersion);
        ImageView imgEliminar=(ImageView) oDetalleDispositivo.findViewById(R.id.imgEliminar);

        // Only devices that share their location in this circle show a position, a time and a
        // provider warning; the others get a single line saying they do not share here.
        if (bEsDispositivoHabilitado) {
            if (oDispositivo.oPosicion != null) {
                // A position is shown only when it exists and is not older than seven days;
                // otherwise the time line reads "last position: unknown" and the address line is
                // hidden.
                if (!EsPosicionDemasiadoAntigua(oDispositivo.oPosicion.lFechaHoraPosicion)) {
                    lblPosicion.setText(ObtenerDireccionEnUnaLinea(oDispositivo.oPosicion));
                    lblHoraPosicion.setText(clsGlobal.FormatearFechaHoraUniversalEnMinutos(this, oDispositivo.oPosicion.lFechaHoraPosicion));
                } else {
                    lblHoraPosicion.setText(getString(R.string.UltimaPosicion) + ": " + getString(R.string.Desconocido));
                    lblPosicion.setText("");
                    lblPosicion.setVisibility(View.GONE);
                }
            } else {
                lblHoraPosicion.setText(getString(R.string.UltimaPosicion) + ": " + getString(R.string.Desconocido));
                lblPosicion.setText("");
                lblPosicion.setVisibility(View.GONE);
            }


            lblLocationProviders.setTag(oDispositivo);
            // Codes -1 and 1 hide the label; 0 and 4 show their own text in red, 2 in blue, 3 in
            // the layout's default colour, and any other value shows the raw number in red; the
            // known codes append the "more info" hint that leads to onlblLocationProviders.
            switch (oDispositivo.iLocationProviders){
                case -1:
                    lblLocationProviders.setVisibility(View.GONE);
                    break;
                case 0:
                    lblLocationProviders.setVisibility(View.VISIBLE);
                    lblLocationProviders.setText(String.format(getString(R.string.LocationProviderNinguno),oDispositivo.sAlias)+" "+getString(R.string.MasInfoConParentesis));
                    lblLocationProviders.setTextColor(Color.RED);
                    break;
                case 1:
                    lblLocationProviders.setVisibility(View.GONE);
                    break;
                case 2:
                    lblLocationProviders.setVisibility(View.VISIBLE);
                    lblLocationProviders.setText(String.format(getString(R.string.LocationProviderSoloGps),oDispositivo.sAlias)+" "+getString(R.string.MasInfoConParentesis));
                    lblLocationProviders.setTextColor(Color.BLUE);
                    break;
                case 3:
                    lblLocationProviders.setVisibility(View.VISIBLE);
                    lblLocationProviders.setText(String.format(getString(R.string.LocationProviderSoloRed),oDispositivo.sAlias)+" "+getString(R.string.MasInfoConParentesis));
                    break;
                case 4:
                    lblLocationProviders.setVisibility(View.VISIBLE);
                    lblLocationProviders.setText(String.format(getString(R.string.LocationProviderSinPermiso),oDispositivo.sAlias)+" "+getString(R.string.MasInfoConParentesis));
                    lblLocationProviders.setTextColor(Color.RED);
                    break;
                default:
                    lblLocationProviders.setVisibility(View.VISIBLE);
                    lblLocationProviders.setText(oDispositivo.iLocationProviders+" "+getString(R.string.MasInfoConParentesis));
                    lblLocationProviders.setTextColor(Color.RED);
                    break;
            }
            lblLocationProviders.setOnClickListener(onlblLocationProviders);
        }
        else {
            lblPosicion.setText(getString(R.string.EsteDispositivoNoComparteSuUbicacionEnEsteCirculo));
            lblPosicion.setMaxLines(3);
            lblHoraPosicion.setVisibility(View.GONE);
            lblLocationProviders.setVisibility(View.GONE);
        }

        // Version type 1 hides the notice, 2 shows an update warning in blue, and 3 shows a "too
        // old" warning in red and also hides the provider label; any other value leaves the
        // version label as the layout defines it.
        switch (oDispositivo.iTipoDeVersion){
            case 1:
                lblVersion.setVisibility(View.GONE);
                break;
            case 2:
                lblVersion.setText(String.format(getString(R.string.VersionAntiguaEnDispositivoDebeActualizarse),oDispositivo.sAlias));
                lblVersion.setTextColor(Color.BLUE);
                break;
            case 3:
                lblVersion.setText(String.format(getString(R.string.VersionDemasiadoAntiguaNofuncionara),oDispositivo.sAlias));
                lblVersion.setTextColor(Color.RED);
                lblLocationProviders.setVisibility(View.GONE);
                break;
        }
        imgEliminar.setTag(oDispositivo);
        imgEliminar.setOnClickListener(onimgEliminar);

        // After each row a 1 dp line in translucent black is added, inset 20 dp on the left and 25
        // dp on the right.
        LinearLayout llSeparador=new LinearLayout(this);
        llSeparador.setBackgroundColor(0x22000000);
        oLinearLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ConvertirDPenPX(1));
        oLinearLayoutParams.setMargins(ConvertirDPenPX(20),0,ConvertirDPenPX(25),0);
        llSeparador.setLayoutParams(oLinearLayoutParams);
        llDispositivos.addView(llSeparador);
    }

    // Una posición de más de 7 días se considera demasiado antigua
    boolean EsPosicionDemasiadoAntigua(long lFechaHoraUniversal){
        // 7*24*60*60*1000 is 604,800,000 ms, which still fits in an int; the stored universal
        // date-time is first converted to epoch milliseconds by clsGlobal before comparing, and a
        // time exactly at the limit does not count as too old.
        long lFechaHoraMinima=System.currentTimeMillis()-7*24*60*60*1000;
        long lFechaHoraAComparar=clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(lFechaHoraUniversal);
        return lFechaHoraAComparar<lFechaHoraMinima;
    }

    /**
     * Uses the stored address, and only when it is empty asks clsGlobal to resolve one from
     * latitude and longitude; line breaks become ". ", so "Calle 1\nMadrid" shows as "Calle 1.
     * Madrid".
     */
    String ObtenerDireccionEnUnaLinea(clsPosicion oPosicion){

        String sDireccion=oPosicion.sDireccion;
        if (sDireccion.isEmpty())
            sDireccion=clsGlobal.ObtenerDireccionDePosicion(this, oPosicion.dLatitud, oPosicion.dLongitud);
        return  sDireccion.replace("\n",". ");
    }

    /**
     * Shows a one-field prompt whose EditText tag decides, when OK is pressed, which validation
     * and server call follow; Cancel just closes it.
     */
    void   InputBox (String sTitulo, int iTipo, final String sTag, String sValorPorDefecto) {
        final EditText oEditText = new EditText(this);
        oEditText.setTag(sTag);
        oEditText.setInputType(iTipo);
        oEditText.setText(sValorPorDefecto);

        AlertDialog.Builder oBuilder = new AlertDialog.Builder(this);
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
                String sAux;
                // Names are trimmed, then checked for validity and for odd characters; on either
                // failure the prompt reopens with the typed text so the user can correct it
                // instead of losing it.
                if (oEditText.getTag().equals("sNombre")) {
                    sAux=oEditText.getText().toString().trim();
                    if (!clsCirculo.EsNombreValido(sAux)){
                        MostrarToast(getString(R.string.NombreNoValido));
                        InputBox(getString(R.string.EscribeNuevoNombreParaCirculo), InputType.TYPE_CLASS_TEXT
                                , "sNombre", sAux);
                    }
                    else if (clsGlobal.ContieneCaracteresExtraños(sAux)) {
                        MostrarToast(getString(R.string.ElimineLosCaracteresExtrañosDelNombre));
                        InputBox(getString(R.string.EscribeNuevoNombreParaCirculo), InputType.TYPE_CLASS_TEXT
                                , "sNombre", sAux);
                    }
                    else
                        CambiarNombre(sAux);
                }
                else if (oEditText.getTag().equals("sPassword")) {
                    // Passwords are not trimmed, so leading and trailing spaces are sent as typed.
                    sAux=oEditText.getText().toString();
                    if (!clsCirculo.EsPasswordValida(sAux)){
                        MostrarToast(getString(R.string.PasswordNoValida));
                        InputBox(getString(R.string.EscribeNuevaPasswordParaCirculo), InputType.TYPE_CLASS_TEXT
                                , "sPassword", sAux);
                    }
                    else
                        CambiarPassword(sAux);
                }
                else {
                    MostrarToast("Tag not found in InputBox");
                }
            }
        });
        oBuilder.show();
    }

    /**
     * Renames the circle on the server from a background thread, with the progress dialog and
     * rotation lock held until a reply arrives.
     */
    void CambiarNombre(final String sNombre) {

        prgdlg = ProgressDialog.show(this, "", getString(R.string.PorFavorEspere));
        clsGlobal.BloquearRotacion(this);
        Thread oThreadActualizarDatos = new Thread() {
            @Override
            public void run() {
                clsGlobal.Sleep(100);
                EnviarMensajeGUI("ProgressDialog", getString(R.string.ActualizandoDatos));
                clsWebService oWebService= new clsWebService(ActConfiguracionDeCirculo.this);
                 // Only the server gets the encoded name; on success the local circle keeps the
                 // plain text the user typed.
                 String sNombreUnicodeEncoded=clsGlobal.EncodeText(sNombre);
                String rc = oWebService.RenombrarCirculo(ActPrincipal.oDispositivoActual.sDeviceId, oCirculo.iId, sNombreUnicodeEncoded);
                oLog.Escribir(rc);

                if (!rc.startsWith("001")) {
                    String sError = clsGlobal.ObtenerError(ActConfiguracionDeCirculo.this, rc);
                    MostrarToast(sError);
                    EnviarMensajeGUI("CancelarProgressDialog");
                    clsGlobal.PermitirRotacion(ActConfiguracionDeCirculo.this);


                } else {

                    // The local name changes only after the server accepts it; then this screen's
                    // label and title are redrawn and the main screen is told to redraw its circle
                    // list.
                    oCirculo.sCirculo=sNombre;
                    EnviarMensajeGUI("MostrarNombre");
                    EnviarMensajeAMenuInicio("MostrarCirculos");

                    clsGlobal.Sleep(1000);

                    MostrarToast(getString(R.string.DatosActualizados));
                    EnviarMensajeGUI("CancelarProgressDialog");
                    clsGlobal.PermitirRotacion(ActConfiguracionDeCirculo.this);

                }
            }
        };
        oThreadActualizarDatos.start();
        oLog.Escribir("onActivityResult cropped fin");
    }

    /**
     * Same flow as CambiarNombre, but on success nothing is stored locally; only a confirmation
     * toast is shown.
     */
    void CambiarPassword(final String sPassword) {

        prgdlg = ProgressDialog.show(this, "", getString(R.string.PorFavorEspere));
        clsGlobal.BloquearRotacion(this);
        Thread oThreadActualizarDatos = new Thread() {
            @Override
            public void run() {
                clsGlobal.Sleep(100);
                EnviarMensajeGUI("ProgressDialog", getString(R.string.ActualizandoDatos));
                clsWebService oWebService= new clsWebService(ActConfiguracionDeCirculo.this);
                String rc = oWebService.CambiarPasswordDeCirculo(ActPrincipal.oDispositivoActual.sDeviceId, oCirculo.iId, sPassword);
                oLog.Escribir(rc);

                if (!rc.startsWith("001")) {
                    String sError = clsGlobal.ObtenerError(ActConfiguracionDeCirculo.this, rc);
                    MostrarToast(sError);
                    EnviarMensajeGUI("CancelarProgressDialog");
                    clsGlobal.PermitirRotacion(ActConfiguracionDeCirculo.this);


                } else {
                    MostrarToast(getString(R.string.DatosActualizados));
                    EnviarMensajeGUI("CancelarProgressDialog");
                    clsGlobal.PermitirRotacion(ActConfiguracionDeCirculo.this);

                }
            }
        };
        oThreadActualizarDatos.start();
        oLog.Escribir("onActivityResult cropped fin");
    }


    /**
     * Schedules the next location run 10 s from now (10 * 1000 = 10,000 ms) through clsGlobal and
     * saves that same time in the preferences.
     */
    void CrearAlarmaPosicionamiento(){
        long lHoraEnMilis = System.currentTimeMillis() + 10 * 1000;
        clsGlobal.EstablecerAlarmaParaLocalizarse( ActConfiguracionDeCirculo.this, lHoraEnMilis);
        ActPrincipal.oPreferencias.GuardarHoraDeProximaLocalizacion( lHoraEnMilis);
        oLog.Escribir("Next alarm at " + clsGlobal.ObtenerHora(lHoraEnMilis));
    }

    /**
     * Confirmation step in front of SalirDelCirculo; Cancel only closes the dialog.
     */
    void PreguntarParaSalirDelCirculo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.EstasSeguroDeSalirDelCirculo);

        builder.setPositiveButton(getString(R.string.Salir), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SalirDelCirculo();
            }
        });

        builder.setNegativeButton(getString(R.string.Cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        Dialog d = builder.create();
        d.show();
    }


    /**
     * Leaves the circle on the server; on success the circle is dropped from
     * ActPrincipal.cCirculos, the main screen is told to redraw, and the screen finishes through
     * the "Salir" action, queued after the dialog is closed.
     */
    void SalirDelCirculo() {

        prgdlg = ProgressDialog.show(this, "", getString(R.string.PorFavorEspere));
        clsGlobal.BloquearRotacion(this);
        Thread oThreadActualizarDatos = new Thread() {
            @Override
            public void run() {
                clsGlobal.Sleep(100);
                EnviarMensajeGUI("ProgressDialog", getString(R.string.ActualizandoDatos));
                clsWebService oWebService= new clsWebService(ActConfiguracionDeCirculo.this);
                String rc = oWebService.SalirDeCirculo(ActPrincipal.oDispositivoActual.sDeviceId, oCirculo.iId);
                oLog.Escribir(rc);

                if (!rc.startsWith("001")) {
                    String sError = clsGlobal.ObtenerError(ActConfiguracionDeCirculo.this, rc);
                    MostrarToast(sError);
                    EnviarMensajeGUI("CancelarProgressDialog");
                    clsGlobal.PermitirRotacion(ActConfiguracionDeCirculo.this);

                } else {
                    ActPrincipal.cCirculos.remove(oCirculo);
                    EnviarMensajeAMenuInicio("MostrarCirculos");
                    MostrarToast(getString(R.string.CirculoEliminado));
                    EnviarMensajeGUI("CancelarProgressDialog");
                    clsGlobal.PermitirRotacion(ActConfiguracionDeCirculo.this);
                    EnviarMensajeGUI("Salir");
                }
            }
        };
        oThreadActualizarDatos.start();
        oLog.Escribir("onActivityResult cropped fin");
    }

    /**
     * Confirmation step in front of QuitarDispositivoDelCirculo; the message names the device by
     * alias.
     */
    void PreguntarParaEliminarDispositivo(final clsDispositivo oDispositivo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String s=String.format(getString(R.string.EstaSeguroDeQuitarDispositivoDelCirculo), oDispositivo.sAlias);
        builder.setMessage(s);

        builder.setPositiveButton(getString(R.string.Quitar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                QuitarDispositivoDelCirculo(oDispositivo);
            }
        });

        builder.setNegativeButton(getString(R.string.Cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        Dialog d = builder.create();
        d.show();
    }

    void QuitarDispositivoDelCirculo(final clsDispositivo oDispositivo) {

        // Device ids are compared, so removing your own row leads to the leave-circle confirmation
        // instead of a remove call.
        if (oDispositivo.sDeviceId.equals(ActPrincipal.oDispositivoActual.sDeviceId)) {
            //si éste dispositivo se quita así mismo del círculo, en realidad que está saliendo del círculo
            PreguntarParaSalirDelCirculo();

        }
        else {
            prgdlg = ProgressDialog.show(this, "", getString(R.string.PorFavorEspere));
            clsGlobal.BloquearRotacion(this);
            Thread oThreadActualizarDatos = new Thread() {
                @Override
                public void run() {
                    clsGlobal.Sleep(100);
                    EnviarMensajeGUI("ProgressDialog", getString(R.string.ActualizandoDatos));
                    clsWebService oWebService= new clsWebService(ActConfiguracionDeCirculo.this);
                    // The request carries both the current device's id, as the one asking, and the
                    // id of the device to remove.
                    String rc = oWebService.QuitarDispositivoDeCirculo(ActPrincipal.oDispositivoActual.sDeviceId, oCirculo.iId, oDispositivo.sDeviceId);
                    oLog.Escribir(rc);

                    if (!rc.startsWith("001")) {
                        String sError = clsGlobal.ObtenerError(ActConfiguracionDeCirculo.this, rc);
                        MostrarToast(sError);
                        EnviarMensajeGUI("CancelarProgressDialog");
                        clsGlobal.PermitirRotacion(ActConfiguracionDeCirculo.this);

                    } else {
                        // The device is removed from both lists because the caller does not say
                        // which of them holds it; the list is redrawn last.
                        oCirculo.cDispositivosHabilitados.remove(oDispositivo);
                        oCirculo.cDispositivosDeshabilitados.remove(oDispositivo);

                        String s=String.format(getString(R.string.DispositivoQuitado), oDispositivo.sAlias);
                        MostrarToast(s);
                        EnviarMensajeGUI("CancelarProgressDialog");
                        clsGlobal.PermitirRotacion(ActConfiguracionDeCirculo.this);
                        EnviarMensajeGUI("MostrarDispositivos");

                    }
                }
            };
            oThreadActualizarDatos.start();
        }
    }

    /**
     * Posts an action to the main screen's static handler; when that handler is null the message
     * is dropped and only a log line records it.
     */
    private void EnviarMensajeAMenuInicio(String sMensaje) {

        oLog.Escribir("EnviarMensajeAMenuInicio 1");

        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);
        if (ActPrincipal.handlerAux == null) oLog.Escribir("clsPrincipal.handlerAux==null");
        else {
            ActPrincipal.handlerAux.sendMessage(msg);
            oLog.Escribir("EnviarMensajeAMenuInicio fin");
        }

    }
    /**
     * Queues an action for handlerRecibidorDeMensajes; safe to call from worker threads because
     * the handler runs it on the UI thread.
     */
    private void EnviarMensajeGUI(String sMensaje) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }

    /**
     * Same as above with a text argument under the "sAux" key, which the "ProgressDialog" action
     * uses as the new dialog message.
     */
    private void EnviarMensajeGUI(String sMensaje, String sAux) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putString("sAux",sAux);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }

    /**
     * Variant that stores an integer argument under the "iAux" key.
     */
    private void EnviarMensajeGUI(String sMensaje, int iAux) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putInt("iAux",iAux);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessage(msg);
    }



    /**
     * Like the text variant, but the action is delivered only after lDelay milliseconds.
     */
    private void EnviarMensajeGUIDelayed(String sMensaje, String sAux, long lDelay) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putString("sAux",sAux);
        msg.setData(bundle);
        handlerRecibidorDeMensajes.sendMessageDelayed(msg, lDelay);
    }

    /**
     * Posts to the main looper, so worker threads can call it; shows a long toast centred on the
     * screen.
     */
    public void MostrarToast(final String sMensajeNuevo){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ActConfiguracionDeCirculo.this, sMensajeNuevo, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Same as MostrarToast with the short duration.
     */
    public void MostrarToastCorto(final String sMensajeNuevo){
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(ActConfiguracionDeCirculo.this, sMensajeNuevo, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
        });

    }

    /**
     * Uses runOnUiThread, which runs at once when already on the UI thread and otherwise posts;
     * the toast keeps the default position.
     */
    public void MostrarToastDesdeTarea(final String strMensaje){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ActConfiguracionDeCirculo.this, strMensaje, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Plain informational dialog built with the framework AlertDialog; its OK button does nothing
     * beyond the dismissal the dialog performs by itself.
     */
    public void MessageBox(final String strMensaje){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(strMensaje);

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        Dialog d = builder.create();
        d.show();
    }

    //Conversión de DP a PX
    private int ConvertirDPenPX(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Adding 0.5 before the int cast rounds to the nearest pixel; for example 20 dp at density
        // 2.0 gives 40.5 and then 40 px, and 1 dp at density 1.5 gives 2.0 and then 2 px.
        int px = (int) (dp*displayMetrics.density+ 0.5);
        return px;
    }
}
