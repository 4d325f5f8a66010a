/*
 * Shows a window sized to 80% of the screen that lists each circle in ActPrincipal.cCirculos,
 * followed by that circle's enabled devices, so the user can pick a device to find on a map. The
 * bHistorico extra chooses both which visibility flag marks a device as hidden and which map
 * fragment's static handler receives the choice. Tapping a device sends that handler a message:
 * "DarFocoADispositivo" when the device is visible there, or "PreguntarParaHacerVisible" when it
 * is hidden. The activity then closes. Tapping a circle only shows a hint.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

public class ActSeleccionarDispositivoParaBuscar extends Activity{

    /**
     * Outer container, resized in onCreate to 80% of the screen.
     */
    LinearLayout llPrincipal;
    /**
     * Holds the whole list as one flat column of circle and device rows.
     */
    LinearLayout llCirculosYDispositivos;
    boolean bHistorico; // opened from the history (extra "bHistorico"), not from the live map

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_seleccionar_dispositivo_para_buscar);

        // This is the only result ever set. The chosen device reaches the map through a handler
        // message instead.
        setResult(Activity.RESULT_CANCELED);
        bHistorico = getIntent().getBooleanExtra("bHistorico", false);

        llPrincipal = (LinearLayout)findViewById(R.id.llPrincipal);
        llCirculosYDispositivos = (LinearLayout)findViewById(R.id.llCirculosYDispositivos);

        try {
            // Assumes llPrincipal sits in a FrameLayout. Any exception here is only toasted and
            // the layout keeps its size. For example, a 1080 x 1920 px screen gives 864 x 1536 px.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) llPrincipal.getLayoutParams();
            lp.width = (int) (clsGlobal.ObtenerAnchoDePantalla(this)  * 0.8);
            lp.height =(int) (clsGlobal.ObtenerAltoDePantalla(this) * 0.8);
            llPrincipal.setLayoutParams(lp);
        } catch (Exception ex) {
            MostrarToast(ex.toString());
        }

        // With no circles there is nothing to list, so the activity closes.
        if (ActPrincipal.cCirculos==null) {
            finish();
        } else
            MostrarDispositivosParaBuscar();

    }

    /**
     * Rebuilds the list. Each circle adds a header row, then one row for each of its
     * cDispositivosHabilitados, indented 30dp. Each set of layout params is created once and
     * reused by every row of that kind.
     */
    private void MostrarDispositivosParaBuscar()
    {
        llCirculosYDispositivos.removeAllViews();

        LinearLayout.LayoutParams lpoLinearLayoutCirculo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpoLinearLayoutCirculo.setMargins(0,ConvertirDPenPX(20),0,ConvertirDPenPX(8));

        LinearLayout.LayoutParams lpoLinearLayoutDispositivo = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpoLinearLayoutDispositivo.setMargins(ConvertirDPenPX(30),0,0,0);

        LinearLayout.LayoutParams lpImageIcono = new LinearLayout.LayoutParams(ConvertirDPenPX(20), ConvertirDPenPX(20));
        lpImageIcono.setMargins(0,0,ConvertirDPenPX(5),0);

        // 40dp square photo with a 5dp gap before the text.
        LinearLayout.LayoutParams lpImageImagen = new LinearLayout.LayoutParams(ConvertirDPenPX(40), ConvertirDPenPX(40));
        lpImageImagen.setMargins(ConvertirDPenPX(1),ConvertirDPenPX(1),ConvertirDPenPX(5),0);

        // Weight 1 lets the name take the width left over after the photo.
        LinearLayout.LayoutParams lpTextView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

        for(clsCirculo oCirculo : ActPrincipal.cCirculos) {
            final LinearLayout oLinearLayoutCirculo = new LinearLayout(this);
            llCirculosYDispositivos.addView(oLinearLayoutCirculo);
            // Etiqueta1 holds the circle and Etiqueta2 the device. A null device marks a circle
            // header.
            oLinearLayoutCirculo.setTag(R.id.Etiqueta1, oCirculo);
            oLinearLayoutCirculo.setTag(R.id.Etiqueta2, null);
            oLinearLayoutCirculo.setLayoutParams(lpoLinearLayoutCirculo);
            oLinearLayoutCirculo.setGravity(Gravity.CENTER);
            oLinearLayoutCirculo.setOrientation(LinearLayout.HORIZONTAL);
            // Header rows use their own listener, so the device handler never reads their null
            // device tag.
            oLinearLayoutCirculo.setOnClickListener(onclickLinearLayoutCirculo);

            CircleImageView oCircleImageView;

            //////// TARJETA NOMBRE
            //************// IMG FOTO
            oCircleImageView = new CircleImageView(this);
            oLinearLayoutCirculo.addView(oCircleImageView);
            oCircleImageView.setLayoutParams(lpImageImagen);

            if (oCirculo.bmpImagen != null) {
                oCircleImageView.setImageBitmap(oCirculo.bmpImagen);
            } else {
                oCircleImageView.setImageResource(R.drawable.foto_por_defecto);
            }

            //************// TEXT NOMBRE CIRCULO
            TextView oTextView = new TextView(this);
            oLinearLayoutCirculo.addView(oTextView);
            oTextView.setLayoutParams(lpTextView);
            // Circle names use the large style and device names the medium one, which sets headers
            // apart from device rows.
            oTextView.setTextAppearance(this, android.R.style.TextAppearance_Large_Inverse);
            oTextView.setText(oCirculo.sCirculo);

            //////// DISPOSITIVOS
            for (clsDispositivo oDispositivo : oCirculo.cDispositivosHabilitados) {
                final LinearLayout oLinearLayoutDispositivo = new LinearLayout(this);
                llCirculosYDispositivos.addView(oLinearLayoutDispositivo);
                oLinearLayoutDispositivo.setTag(R.id.Etiqueta1, oCirculo);
                oLinearLayoutDispositivo.setTag(R.id.Etiqueta2, oDispositivo);
                oLinearLayoutDispositivo.setLayoutParams(lpoLinearLayoutDispositivo);
                oLinearLayoutDispositivo.setGravity(Gravity.CENTER);
                oLinearLayoutDispositivo.setOrientation(LinearLayout.HORIZONTAL);
                oLinearLayoutDispositivo.setOnClickListener(onclickLinearLayoutDispositivo);

                //************// IMG FOTO
                oCircleImageView = new CircleImageView(this);
                oLinearLayoutDispositivo.addView(oCircleImageView);
                oCircleImageView.setLayoutParams(lpImageImagen);

                if (oDispositivo.bmpImagen != null) {
                    oCircleImageView.setImageBitmap(oDispositivo.bmpImagen);
                } else {
                    oCircleImageView.setImageResource(R.drawable.foto_por_defecto);
                }

                //************// TEXT NOMBRE DISPOSITIVO
                TextView oTextView1 = new TextView(this);
                oLinearLayoutDispositivo.addView(oTextView1);
                oTextView1.setLayoutParams(lpTextView);
                oTextView1.setTextAppearance(this, android.R.style.TextAppearance_Medium_Inverse);
                oTextView1.setText(oDispositivo.sAlias);

                // Devices hidden on the screen that opened this list are still listed, but grey and
                // with a suffix, so they can still be chosen.
                if(!(bHistorico ? oDispositivo.bMostrarEnHistorico : oDispositivo.bMostrarEnMapa)){
                    oTextView1.append(" ("+getString(R.string.NoVisible)+")");
                    oTextView1.setTextColor(Color.GRAY);
                }

                //FIN DISPOSITIVO
            }
        }

    }

    /**
     * A circle cannot be selected. Tapping one only asks for a device.
     */
    View.OnClickListener onclickLinearLayoutCirculo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MostrarToast(getString(R.string.SeleccioneUnDispositvoNoUnCirculo));
        }
    };

    /**
     * Reads the device from the row's tag and applies the same visibility test as the list, using
     * bHistorico. For example, in history mode a device with bMostrarEnHistorico false produces
     * "PreguntarParaHacerVisible" with its sDeviceId. Either way the activity finishes right after
     * sending.
     */
    View.OnClickListener onclickLinearLayoutDispositivo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            clsCirculo oCirculoSeleccionado = (clsCirculo) v.getTag(R.id.Etiqueta1);
            clsDispositivo oDispositivoSeleccionado = (clsDispositivo) v.getTag(R.id.Etiqueta2);

            if(!(bHistorico ? oDispositivoSeleccionado.bMostrarEnHistorico : oDispositivoSeleccionado.bMostrarEnMapa)){
                EnviarMensajeAMapa("PreguntarParaHacerVisible", oDispositivoSeleccionado.sDeviceId);
                finish();
            } else {
                EnviarMensajeAMapa("DarFocoADispositivo", oDispositivoSeleccionado.sDeviceId);
                finish();
            }
        }
    };

    /**
     * Packs the action under "Accion" and the device id under "sAux" in the message's data bundle,
     * then hands it to the live map's handler or the history map's handler.
     */
    private void EnviarMensajeAMapa(String sMensaje, String Subaccion)
    {
        final Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putString("sAux", Subaccion);
        msg.setData(bundle);
        // The handler is a static field that is only set while the map exists. Without it nothing
        // is sent and only a toast appears. Opened from the history, the history map gets it.
        android.os.Handler handlerMapa = bHistorico ? fragMapaHistorico.handlerAux : fragMapa.handlerAux;
        if(handlerMapa!=null)
            handlerMapa.sendMessage(msg);
        else
            MostrarToast("fragMapa.handlerAux == null");

    }

    /**
     * Rounds dp times density to the nearest pixel. For example, 30dp at density 2.625 gives 78.75
     * + 0.5, which truncates to 79 px.
     */
    private int ConvertirDPenPX(int dp){
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = (int) (dp * (metrics.density) + 0.5);
        return px;
    }

    /**
     * Long toast centred on the screen, built on the application context.
     */
    public void MostrarToast(String strMensaje)
    {
        Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_LONG);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }

    public void MostrarToastCorto(String strMensaje)
    {
        Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_SHORT);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }

    /**
     * Posts the toast through runOnUiThread so it can be called from a background task.
     */
    public void MostrarToastDesdeTarea(final String strMensaje)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActSeleccionarDispositivoParaBuscar.this , strMensaje, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a modal message with a single OK button that only closes it.
     */
    public void MessageBox(final String strMensaje)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(strMensaje);
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        Dialog d = builder.create();
        d.show();
    }
}
