/*
 * Builds a scrollable list of cards, one for each device in the shared list held by ActPrincipal,
 * showing photo, alias, last position, location-provider status, version warning and the circles
 * the device belongs to. onCreateView and onActivityResult both call MostrarDispositivos, which
 * clears the container and rebuilds every card through MostrarDispositivo. Each card and its photo
 * carry the device object as their tag, so the click listeners can recover it without a lookup.
 * Tapping a card opens the enlarged-image activity for a result, with shared-element transitions
 * on Lollipop and later, and the list is redrawn when that activity returns; tapping a provider
 * warning opens an explanatory dialog.
 */
package ixvalio.gps.tracker;

import android.app.ActivityOptions;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class fragMisDispositivos extends Fragment {

    /**
     * Container that receives one inflated card per device; it must be assigned in onCreateView
     * before MostrarDispositivos runs.
     */
    LinearLayout llDispositivos;
    ProgressDialog prgdlg;
    /**
     * Created in onCreateView, so the EnviarMensajeAMenuInicio overloads, which write to it, need
     * the view to have been created first.
     */
    clsLog oLog;
    private static final int ACTIVITY_RESULT_MOSTRAR_IMAGEN_DE_DISPOSITIVO =1002;
    /**
     * A single animation instance shared by every click on a provider label; it fades the label
     * from full opacity to 10%.
     */
    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1F, 0.1F);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The log is set up before MostrarDispositivos so it exists for any later message sending.
        oLog=new clsLog(getActivity(),"Main.txt");
        View v = inflater.inflate(R.layout.layout_frag_mis_dispositivos, container, false);
        ScrollView view = (ScrollView) v.findViewById(R.id.scrollView);
        llDispositivos=(LinearLayout)v.findViewById(R.id.llDispositivos);
        MostrarDispositivos();
        return v;
    }

    /**
     * Returning from the enlarged-image screen rebuilds every card, so changes made there, such as
     * a new photo or alias, show up without reopening the fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==ACTIVITY_RESULT_MOSTRAR_IMAGEN_DE_DISPOSITIVO){
            MostrarDispositivos();
        }
    }

    /**
     * Rebuilds the whole list from scratch; removeAllViews runs first so that a null or empty
     * device list leaves an empty container rather than stale cards.
     */
    void MostrarDispositivos(){
        llDispositivos.removeAllViews();
        if (ActPrincipal.cDispositivos==null){
            return;
        }
        if (ActPrincipal.cDispositivos.size()==0){
            return;
        }
        // The 1-based counter gives each card unique transition names, for example the third
        // device gets "transitionTitulo3" and "transitionFoto3".
        int iContador=0;
        for(clsDispositivo oDispositivo:ActPrincipal.cDispositivos){
            iContador++;
            // Every device is drawn as enabled here, so only the enabled branch of
            // MostrarDispositivo is reached from this loop.
            MostrarDispositivo(oDispositivo, iContador, true);
        }
    }

    /**
     * Inflates one card, adds it to llDispositivos and fills its labels; bEsDispositivoHabilitado
     * chooses between full position details and a single "not sharing its location" message.
     */
    void MostrarDispositivo(clsDispositivo oDispositivo, int iContador, boolean bEsDispositivoHabilitado){
        CircleImageView imgFoto;
        TextView lblNombre;
        TextView lblPosicion;
        TextView lblVersion;
        TextView lblLocationProviders;
        TextView lblCirculos;
        TextView lblHoraPosicion;
        LayoutInflater oLayoutInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root's XML layout parameters are dropped; the margins
        // and sizes are therefore set in code below before the card is added.
        View oDetalleDispositivo = getActivity().getLayoutInflater().inflate(R.layout.layout_detalle_dispositivo_para_misdispositivos, null);
        oDetalleDispositivo.setTag(oDispositivo); //Lo voy a necesitar para el click.
        LinearLayout.LayoutParams oLinearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins of 10, 5, 10 and 10 dp are converted to pixels so the spacing looks the same on
        // every screen density.
        oLinearLayoutParams.setMargins(ConvertirDPenPX(10), ConvertirDPenPX(5), ConvertirDPenPX(10), ConvertirDPenPX(10));
        oDetalleDispositivo.setLayoutParams(oLinearLayoutParams);
        oDetalleDispositivo.setOnClickListener(onDetalleDeDispositivo);
        llDispositivos.addView(oDetalleDispositivo);
        imgFoto=(CircleImageView)oDetalleDispositivo.findViewById(R.id.imgFoto);
        // The photo gets the same tag and listener as the card, so tapping either opens the same
        // detail screen.
        imgFoto.setTag(oDispositivo);
        imgFoto.setOnClickListener(onDetalleDeDispositivo);
        if (oDispositivo.bmpImagen==null){
            imgFoto.setImageResource(R.drawable.foto_por_defecto);
        }else {
            imgFoto.setImageBitmap(oDispositivo.bmpImagen);
        }
        lblNombre=(TextView)oDetalleDispositivo.findViewById(R.id.lblNombre);
        lblNombre.setText(oDispositivo.sAlias);
        // Transition names exist only from API 21, the level at which the click listener starts
        // building shared-element animations from them.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            lblNombre.setTransitionName("transitionTitulo" + iContador);
            imgFoto.setTransitionName("transitionFoto"+iContador);
        }
        // The current user's own device gets a localized suffix after its alias; this assumes
        // ActPrincipal.oDispositivoActual is already set.
        if (oDispositivo.sDeviceId.equals(ActPrincipal.oDispositivoActual.sDeviceId)){
            lblNombre.append(" ("+getString(R.string.Tu)+")");
        }
        lblPosicion=(TextView)oDetalleDispositivo.findViewById(R.id.lblPosicion);
        lblHoraPosicion=(TextView)oDetalleDispositivo.findViewById(R.id.lblHoraPosicion);
        lblLocationProviders=(TextView)oDetalleDispositivo.findViewById(R.id.lblLocationProviders);
        lblCirculos=(TextView)oDetalleDispositivo.findViewById(R.id.lblCirculos);
        lblVersion=(TextView)oDetalleDispositivo.findViewById(R.id.lblVersion);
        lblCirculos.setText(ObtenerCadenaConCirculosDeUnDispositivo(oDispositivo));
        if(bEsDispositivoHabilitado){
            //El dispositivo está habilitado
            if (oDispositivo.oPosicion==null){
                lblHoraPosicion.setText(getString(R.string.UltimaPosicion)+": "+getString(R.string.Desconocido));
                lblPosicion.setText("");
                lblPosicion.setVisibility(View.GONE);
            }else {
                //Si la posición tiene más de una semana, se muestra como desconocida.
                if (EsPosicionDemasiadoAntigua(oDispositivo.oPosicion.lFechaHoraPosicion)){
                    lblHoraPosicion.setText(getString(R.string.UltimaPosicion)+": "+getString(R.string.Desconocido));
                    lblPosicion.setText("");
                    lblPosicion.setVisibility(View.GONE);
                }else {
                    lblPosicion.setText(ObtenerDireccionEnUnaLinea(oDispositivo.oPosicion));
                    lblHoraPosicion.setText(clsGlobal.FormatearFechaHoraUniversalEnMinutos(getActivity(), oDispositivo.oPosicion.lFechaHoraPosicion));
                }
            }
            lblLocationProviders.setTag(oDispositivo);
            // Values -1 and 1 hide the label, 0 and 4 show red warnings, 2 shows blue, 3 shows the
            // network-only text without setting a colour, and any other value shows the raw number
            // in red.
            switch (oDispositivo.iLocationProviders){
                case -1:
                    lblLocationProviders.setVisibility(View.GONE);
                    break;
                case 1:
                    lblLocationProviders.setVisibility(View.GONE);
                    break;
                case 0:
                    lblLocationProviders.setVisibility(View.VISIBLE);
                    lblLocationProviders.setText(String.format(getString(R.string.LocationProviderNinguno), oDispositivo.sAlias) +" "+
                            getString(R.string.MasInfoConParentesis));
                    lblLocationProviders.setTextColor(Color.RED);
                    break;
                case 2:
                    lblLocationProviders.setVisibility(View.VISIBLE);
                    lblLocationProviders.setText(String.format(getString(R.string.LocationProviderSoloGps), oDispositivo.sAlias) +" "+
                            getString(R.string.MasInfoConParentesis));
                    lblLocationProviders.setTextColor(Color.BLUE);
                    break;
                case 3:
                    lblLocationProviders.setVisibility(View.VISIBLE);
                    lblLocationProviders.setText(String.format(getString(R.string.LocationProviderSoloRed), oDispositivo.sAlias)+" "+
                            getString(R.string.MasInfoConParentesis));
                    break;
                case 4:
                    lblLocationProviders.setVisibility(View.VISIBLE);
                    lblLocationProviders.setText(String.format(getString(R.string.LocationProviderSinPermiso), oDispositivo.sAlias) +" "+
                            getString(R.string.MasInfoConParentesis));
                    lblLocationProviders.setTextColor(Color.RED);
                    break;
                default:
                    lblLocationProviders.setVisibility(View.VISIBLE);
                    lblLocationProviders.setText(oDispositivo.iLocationProviders +" "+ getString(R.string.MasInfoConParentesis));
                    lblLocationProviders.setTextColor(Color.RED);
            }
            // The listener reads the device back from the tag set on this label a few lines above.
            lblLocationProviders.setOnClickListener(onlblLocationProviders);
        }else{
            //El dispositivo está deshabilitado
            lblPosicion.setText(getString(R.string.EsteDispositivoNoComparteSuUbicacionEnEsteCirculo));
            lblPosicion.setMaxLines(3);
            lblHoraPosicion.setVisibility(View.GONE);
            lblLocationProviders.setVisibility(View.GONE);
        }
        // Version 1 hides the label; 2 shows a blue update notice; 3 shows a red warning and also
        // hides the provider label; any other value leaves the label as it was inflated.
        switch(oDispositivo.iTipoDeVersion){
            case 1:
                lblVersion.setVisibility(View.GONE);
                break;
            case 2:
                lblVersion.setText(String.format(getString(R.string.VersionAntiguaEnDispositivoDebeActualizarse), oDispositivo.sAlias));
                lblVersion.setTextColor(Color.BLUE);
                break;
            case 3:
                lblVersion.setText(String.format(getString(R.string.VersionDemasiadoAntiguaNofuncionara), oDispositivo.sAlias));
                lblVersion.setTextColor(Color.RED);
                lblLocationProviders.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Builds a cutoff of now minus 7*24*60*60*1000 = 604,800,000 ms, which still fits in an int,
     * and reports true when the converted position time is earlier than that cutoff.
     */
    boolean EsPosicionDemasiadoAntigua(long lFechaHoraUniversal){
        long lFechaHoraMinima =System.currentTimeMillis() -7*24*60*60*1000; // -1 semana
        long lFechaHoraAComparar;
        lFechaHoraAComparar= clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(lFechaHoraUniversal);
        return (lFechaHoraAComparar <lFechaHoraMinima);
    }

    /**
     * Uses the stored address when it is non-empty and otherwise resolves one from latitude and
     * longitude; line breaks become ". " so the address fits on one line. sDireccion must not be
     * null.
     */
    String ObtenerDireccionEnUnaLinea(clsPosicion oPosicion){
        String sDireccion=oPosicion.sDireccion;
        if(sDireccion.isEmpty()){
            sDireccion=clsGlobal.ObtenerDireccionDePosicion(getActivity(), oPosicion.dLatitud, oPosicion.dLongitud);
        }
        return sDireccion.replace("\n", ". ");
    }

    /**
     * Collects each circle in which the device is either enabled or disabled; the contains checks
     * keep a circle that lists the device in both lists from being added twice.
     */
    String ObtenerCadenaConCirculosDeUnDispositivo(clsDispositivo oDispositivo){
        ArrayList<clsCirculo> cCirculosDeEsteDispositivo= new ArrayList<>();
        for(clsCirculo oCirculo:ActPrincipal.cCirculos) {
            if (oCirculo.cDispositivosHabilitados.contains(oDispositivo)) {
                if(!cCirculosDeEsteDispositivo.contains(oCirculo)) {
                    cCirculosDeEsteDispositivo.add(oCirculo);
                }
            }
            if (oCirculo.cDispositivosDeshabilitados.contains(oDispositivo)) {
                if(!cCirculosDeEsteDispositivo.contains(oCirculo)) {
                    cCirculosDeEsteDispositivo.add(oCirculo);
                }
            }
        }
        String rc="";
        int iContador=0;
        int iTotalCirculos=cCirculosDeEsteDispositivo.size();
        // Joins names as a natural list: for circles A, B and C the counter reaches 1 (1 < 2, add
        // ", "), then 2 (not < 2 but < 3, add " & "), then 3 (nothing), giving "A, B & C".
        for(clsCirculo oCirculo:cCirculosDeEsteDispositivo){
            iContador++;
            rc=rc+oCirculo.sCirculo;
            if(iContador<iTotalCirculos-1){
                rc=rc+", ";
            }else if(iContador<iTotalCirculos){
                rc=rc+" & ";
            }
        }
        // Exactly one circle uses the singular label; zero or several circles use the plural
        // label, so a device in no circle shows the plural label with an empty list.
        if (iContador==1) {
            return getString(R.string.Circulo)+": " + rc;
        }else{
            return getString(R.string.Circulos)+": " + rc;
        }
    }

    View.OnClickListener onDetalleDeDispositivo=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the device object set on both the card and its photo in
            // MostrarDispositivo.
            clsDispositivo oDispositivo=(clsDispositivo)v.getTag();
            // Before API 21 there are no scene transitions, so the activity is started only with
            // the device id.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // API 21
                Intent oIntent = new Intent(getActivity(), ActMostrarImagenAmpliada.class);
                oIntent.putExtra("sDeviceId", oDispositivo.sDeviceId);
                startActivityForResult(oIntent, ACTIVITY_RESULT_MOSTRAR_IMAGEN_DE_DISPOSITIVO);
            }else{
                // The tapped view is the row itself or its photo, whose parent is the row.
                View vFila = v.getId() == R.id.imgFoto ? (View) v.getParent() : v;
                // Both shared views are found inside the card so their transition names, which are
                // unique per card, can be passed on and matched by the target activity.
                TextView lblNombre = (TextView) vFila.findViewById(R.id.lblNombre);
                View imgFoto = vFila.findViewById(R.id.imgFoto);
                Intent oIntent = new Intent(getActivity(), ActMostrarImagenAmpliada.class);
                oIntent.putExtra("sDeviceId", oDispositivo.sDeviceId);
                oIntent.putExtra("lblNombreTransition", lblNombre.getTransitionName());
                oIntent.putExtra("imgFotoTransition", imgFoto.getTransitionName());
                ActivityOptions oActivityOptions = ActivityOptions.makeSceneTransitionAnimation(getActivity(),
                        Pair.create((View) lblNombre, lblNombre.getTransitionName()), Pair.create(imgFoto, imgFoto.getTransitionName()));
                // Starting for a result makes onActivityResult rebuild the list when the user
                // comes back.
                startActivityForResult(oIntent, ACTIVITY_RESULT_MOSTRAR_IMAGEN_DE_DISPOSITIVO, oActivityOptions.toBundle());
            }
        }
    };

    View.OnClickListener onlblLocationProviders=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clsDispositivo oDispositivo;
            String sMensaje="";

            // Gives brief visual feedback on the tap by running the shared fade animation.
            v.startAnimation(oAlphaAnimation);
            oDispositivo=(clsDispositivo)v.getTag();
            // Only states 0, 2, 3 and 4 produce text; those are the only states in which
            // MostrarDispositivo shows the label with its normal message and "more info" hint.
            // State 4 explains the missing permission instead of the generic provider detail.
            switch (oDispositivo.iLocationProviders){
                case 0:
                    sMensaje+=String.format(getString(R.string.LocationProviderNinguno),oDispositivo.sAlias) +"\n\n";
                    sMensaje+=String.format(getString(R.string.LocationProviderDetalle),oDispositivo.sAlias);
                    break;
                case 2:
                    sMensaje+=String.format(getString(R.string.LocationProviderSoloGps),oDispositivo.sAlias) +"\n\n";
                    sMensaje+=String.format(getString(R.string.LocationProviderDetalle),oDispositivo.sAlias);
                    break;
                case 3:
                    sMensaje+=String.format(getString(R.string.LocationProviderSoloRed),oDispositivo.sAlias) +"\n\n";
                    sMensaje+=String.format(getString(R.string.LocationProviderDetalle),oDispositivo.sAlias);
                    break;
                case 4:
                    sMensaje+=String.format(getString(R.string.LocationProviderSinPermiso),oDispositivo.sAlias) +"\n\n";
                    sMensaje+=String.format(getString(R.string.ConcedePermisoLocalizacion),oDispositivo.sAlias);
                    break;
            }
            clsGlobal.MostrarDialogoConInformacion(getActivity(),sMensaje, true);
        }
    };

    /**
     * Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before truncation; for
     * example 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px.
     */
    private int ConvertirDPenPX(int dp) {
        Resources r = getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        int px = (int) (dp * metrics.density + 0.5);
        return px;
    }

    /**
     * Posts to the main looper so it can be called from any thread; getActivity is only read when
     * the runnable runs on the UI thread.
     */
    public void MostrarToast(final String sMensajeNuevo) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast toast1 = Toast.makeText(getActivity(), sMensajeNuevo, Toast.LENGTH_LONG);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
            }
        });
    }

    /**
     * Sends an "Accion" string to the handler held by ActPrincipal; if that handler is null the
     * message is dropped and only a log line is written.
     */
    private void EnviarMensajeAMenuInicio(String sMensaje){
        oLog.Escribir("EnviarMensajeAMenuInicio 1");
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);
        if (ActPrincipal.handlerAux==null){
            oLog.Escribir("clsPrincipal.handlerAux==null");
        }else{
            ActPrincipal.handlerAux.sendMessage(msg);
            oLog.Escribir("EnviarMensajeAMenuInicio fin");
        }
    }

    /**
     * Same as the one-argument version, but it also puts sAux in the bundle so the receiver gets a
     * second value with the action.
     */
    private void EnviarMensajeAMenuInicio(String sMensaje, String sAux){
        oLog.Escribir("EnviarMensajeAMenuInicio 1");
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putString("sAux", sAux);
        msg.setData(bundle);
        if (ActPrincipal.handlerAux==null){
            oLog.Escribir("clsPrincipal.handlerAux==null");
        }else{
            ActPrincipal.handlerAux.sendMessage(msg);
            oLog.Escribir("EnviarMensajeAMenuInicio fin");
        }
    }
}
