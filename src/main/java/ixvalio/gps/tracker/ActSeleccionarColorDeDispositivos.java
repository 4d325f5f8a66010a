/*
 * Lets the user pick the route color of each device listed in ActPrincipal.cDispositivos.
 * MostrarDispositivos builds one row per device, showing its photo, its alias and a route marker
 * redrawn in the device's current color. Tapping a row stores that device in the static
 * oDispositivoSeleccionado and opens ActColorPicker for a result. When the picker returns
 * RESULT_OK, onActivityResult copies the chosen color onto the device, writes it to tbDispositivos
 * and rebuilds the list.
 */
package ixvalio.gps.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.Explode;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

public class ActSeleccionarColorDeDispositivos extends Activity {

    LinearLayout llDispositivos;
    /**
     * Static, so every instance of this activity shares it. The row click sets it and
     * onActivityResult reads it once the picker replies.
     */
    static clsDispositivo oDispositivoSeleccionado;
    /**
     * Request code that onActivityResult checks to recognise the color picker's reply.
     */
    private final static int            ACTIVITY_RESULT_SELECCIONAR_COLOR       = 1001;

    /**
     * Tap feedback that fades a row from full opacity to 0.1. One instance is shared by all rows.
     */
    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1, 0.1f);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so transitions are enabled
        // ahead of the content being set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            HabilitarTransiciones();
        }
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_seleccionar_colores_de_dispositivos);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.PrimaryDarkColor));
        }

        // No other call in this class sets a result, so the caller always receives
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        llDispositivos = (LinearLayout)findViewById(R.id.llDispositivos);

        // Without the device list from the main activity there is nothing to show, so the activity
        // closes at once.
        if (ActPrincipal.cDispositivos==null) {
            finish();
        } else
            MostrarDispositivos();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void HabilitarTransiciones() {

        // A failure is only shown as a toast, and the activity goes on without transitions.
        try {
            //permitir transiciones entre activities
            this.getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);

            //El explode hace q se ekiparen nuestras listas al centro, usando el plegando a partir del center
            this.getWindow().setEnterTransition(new Explode());
            this.getWindow().setExitTransition(new Explode());

        } catch (Exception ex) {
            MostrarToast(ex.toString());
        }
    }

    /**
     * For each device, loads the blue route marker, swaps Color.BLUE for the device's
     * iColorDeRecorrido, converts the result to a bitmap and stores it on the device. Any earlier
     * marker is replaced. From Lollipop on, the theme-aware getDrawable overload is used.
     */
    void CrearMarcadoresDeRecorrido()
    {
        Drawable dDibuix;
        for (clsDispositivo oDispositivo:ActPrincipal.cDispositivos)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dDibuix = getResources().getDrawable(R.drawable.v5_marcador_azul_recorrido,getTheme());
            } else {
                dDibuix = getResources().getDrawable(R.drawable.v5_marcador_azul_recorrido);
            }
            //reemplazar colores
            Bitmap bmp = clsGlobal.ConvertirDrawableToBitmap(clsGlobalBitmap.ReemplazarColor(dDibuix,Color.BLUE,oDispositivo.iColorDeRecorrido));
            oDispositivo.bmpMarcadorDeRecorrido = bmp;
        }
    }


    /**
     * Clears and refills the list, both at creation and after each saved color. The markers are
     * rebuilt first so the rows show the newest colors. Each device adds two views: its row and a
     * separator.
     */
    private void MostrarDispositivos()
    {
        int iContador=0;
        CrearMarcadoresDeRecorrido();
        llDispositivos.removeAllViews();
        for(clsDispositivo oDispositivo : ActPrincipal.cDispositivos)
        {
            iContador++;

            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View oDetalleDispositivo = getLayoutInflater ().inflate(R.layout.layout_detalle_dispositivo_para_seleccionar_color, null);
            // The row's tag carries its device, so the single shared click listener knows which
            // row was tapped.
            oDetalleDispositivo.setTag(oDispositivo);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
            );

            oDetalleDispositivo.setOnClickListener(onDetalleDeDispositivo);
            llDispositivos.addView(oDetalleDispositivo);

            CircleImageView imgFoto = (CircleImageView) oDetalleDispositivo.findViewById(R.id.imgFoto);
            if (oDispositivo.bmpImagen == null)
                imgFoto.setImageResource(R.drawable.foto_por_defecto);
            else
                imgFoto.setImageBitmap(oDispositivo.bmpImagen);


            ImageView imgColor = (ImageView) oDetalleDispositivo.findViewById(R.id.imgColor);
            imgColor.setImageBitmap(oDispositivo.bmpMarcadorDeRecorrido);

            TextView lblNombre = (TextView) oDetalleDispositivo.findViewById(R.id.lblNombre);
            lblNombre.setText(oDispositivo.sAlias);

            //SEPARADOR
            LinearLayout llSeparador = new LinearLayout(this);
            // The separator is 1dp tall, inset 20dp on the left and 25dp on the right, in black at
            // alpha 0x22 (34 of 255), which gives a faint line.
            llSeparador.setBackgroundColor(0x22000000);
            LinearLayout.LayoutParams oLinearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ConvertirDPenPX(1));
            oLinearLayoutParams.setMargins(ConvertirDPenPX(20), 0, ConvertirDPenPX(25), 0);
            llSeparador.setLayoutParams(oLinearLayoutParams);
            llDispositivos.addView(llSeparador);


        }

    }


    View.OnClickListener onDetalleDeDispositivo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.startAnimation(oAlphaAnimation);

            oDispositivoSeleccionado = (clsDispositivo) v.getTag();

            Intent oIntent = new Intent(ActSeleccionarColorDeDispositivos.this,ActColorPicker.class);
            // The current color is passed under "iColor", and the reply is read back under the
            // same key.
            oIntent.putExtra("iColor",oDispositivoSeleccionado.iColorDeRecorrido);
            ActSeleccionarColorDeDispositivos.this.startActivityForResult(oIntent, ACTIVITY_RESULT_SELECCIONAR_COLOR);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both checks must pass. A cancelled picker or any other request code leaves the device
        // and the database untouched.
        if(resultCode==RESULT_OK && requestCode== ACTIVITY_RESULT_SELECCIONAR_COLOR)
        {
            if(oDispositivoSeleccionado==null)
                MostrarToast("Not selected device");
            else
            {
                // If the reply lacks "iColor", the color becomes 0.
                oDispositivoSeleccionado.iColorDeRecorrido=data.getIntExtra("iColor",0);
                GuardarConfiguracionDeColor(oDispositivoSeleccionado);
                MostrarDispositivos();
            }
        }
    }

    /**
     * Opens the database, runs an UPDATE on this device's row, shows the last error as a toast if
     * the update fails, then closes. The color is written as a signed int, so opaque red
     * 0xFFFF0000 appears in the SQL as -65536. An id such as O'B is written as 'O''B'.
     */
    void GuardarConfiguracionDeColor(clsDispositivo oDispositivo)
    {
        clsBaseDeDatos db = new clsBaseDeDatos(this);
        // las comillas simples se duplican para no romper el literal SQL
        String sSQL = "UPDATE tbDispositivos SET iColorDeRecorrido=" + oDispositivo.iColorDeRecorrido
                + " WHERE sDeviceId='" + String.valueOf(oDispositivo.sDeviceId).replace("'", "''")+"'";

        if(!db.EjecutarSQL(sSQL))
        {
            MostrarToast(db.sUltimoError);
        }

        // Closed whether or not the update succeeded.
        db.Cerrar();
    }


    /**
     * Multiplies by the screen density and adds 0.5 before truncating, which rounds to the nearest
     * pixel. For example, 25dp at density 1.5 gives 37.5 + 0.5 = 38 px.
     */
    private int ConvertirDPenPX(int dp){
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = (int) (dp * (metrics.density) + 0.5);
        return px;
    }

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
     * Wraps the toast in runOnUiThread so code running off the main thread can call it.
     */
    public void MostrarToastDesdeTarea(final String strMensaje)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActSeleccionarColorDeDispositivos.this , strMensaje, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows a modal message whose OK button only closes the dialog.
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
