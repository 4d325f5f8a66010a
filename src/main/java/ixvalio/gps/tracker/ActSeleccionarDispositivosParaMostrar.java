/*
 * Builds a flat list from ActPrincipal.cCirculos with one row per circle, each followed by one
 * indented row per enabled device. Each row stores its circle, and device rows also their device,
 * in view tags, so the two shared click listeners know which objects to change. Every tap changes
 * flags on those shared objects through PonerVisible, rebuilds the whole list so every icon
 * reflects the new state, and then writes the flags of every device in ActPrincipal.cDispositivos
 * back to tbDispositivos. EstaVisible and PonerVisible pick the map or history flag from
 * bHistorico, so that field must be read in onCreate before the list is first built.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Dialog-style activity listing each circle with its enabled devices, where tapping a row toggles
 * whether that device, or every device of the circle, is shown on the map (on the history,
 * bMostrarEnHistorico, when the history opens it with "bHistorico"). Changes are written to the
 * database on every tap, and the result stays RESULT_CANCELED.
 */
public class ActSeleccionarDispositivosParaMostrar extends Activity {

    /**
     * The three states ObtenerTipoDeDispositivosVisibles can report for a circle; they choose the
     * circle's eye icon and what a tap on the circle row does.
     */
    public static final int iTODOS_VISIBLES = 1;
    public static final int iTODOS_OCULTOS = 2;
    public static final int iHAY_VISIBLES_Y_OCULTOS = 3;

    LinearLayout llPrincipal;
    LinearLayout llCirculosYDispositivos;
    /**
     * Set once in onCreate from the extra; false, the default, means the map flags are shown and
     * changed.
     */
    boolean bHistorico;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);    //Esconder la barra de titulo
        setContentView(R.layout.layout_seleccionar_dispositivos);
        // The result is set to cancelled here and never changed, so the caller always gets
        // RESULT_CANCELED; the choices are carried by the shared device objects and the database
        // instead.
        setResult(RESULT_CANCELED);
        // Read before the list is built, because EstaVisible and PonerVisible already depend on it
        // for the first rows.
        bHistorico = getIntent().getBooleanExtra("bHistorico", false);

        llPrincipal = (LinearLayout) findViewById(R.id.llPrincipal);
        llCirculosYDispositivos = (LinearLayout) findViewById(R.id.llCirculosYDispositivos);

        try {
            // The cast expects the parent to be a FrameLayout; if it or the screen-size lookup
            // throws, the exception text is toasted and the layout keeps its XML size. Example: on
            // a 1080 x 1920 screen the panel becomes 864 x 1536.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) llPrincipal.getLayoutParams();
            lp.width = (int) (clsGlobal.ObtenerAnchoDePantalla(this) * 0.80);
            lp.height = (int) (clsGlobal.ObtenerAltoDePantalla(this) * 0.80);
            llPrincipal.setLayoutParams(lp);
        } catch (Exception ex) {
            MostrarToast(ex.toString());
        }

        // A null circle list closes the activity at once; an empty list still opens it, with no
        // rows.
        if ((ActPrincipal.cCirculos == null)) {
            finish();
        } else {
            MostrarDispositivosParaMostrar();
        }

    }

    /*-----------------------------------------------------------------------------------------------
    private: MostrarDispositivosParaMostrar
    Añadir linearlayouts con círculos y dispositivos habilitados
  -----------------------------------------------------------------------------------------------*/
    private void MostrarDispositivosParaMostrar() {

        // The list is rebuilt from nothing on every call, including after each tap; without
        // clearing, every row would be added again below the old ones.
        llCirculosYDispositivos.removeAllViews();

        LinearLayout.LayoutParams lpoLinearLayoutCirculo;
        LinearLayout.LayoutParams lpoLinearLayoutDispositivo;
        LinearLayout.LayoutParams lpImageIcono;
        LinearLayout.LayoutParams lpImageImagen;
        LinearLayout.LayoutParams lpTextView;
        CircleImageView oCircleImageView;

        //LinearLayouts
        lpoLinearLayoutCirculo = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Each LayoutParams object is made once per rebuild and shared by every view of its kind;
        // circle rows get 20dp of space above and 8dp below.
        lpoLinearLayoutCirculo.setMargins(0, ConvertirDPenPX(20), 0, ConvertirDPenPX(8));

        lpoLinearLayoutDispositivo = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Device rows are indented 35dp so they read as children of the circle row above them.
        lpoLinearLayoutDispositivo.setMargins(ConvertirDPenPX(35), 0, 0, 0);

        //ImageView
        lpImageIcono = new LinearLayout.LayoutParams(
                ConvertirDPenPX(20),
                ConvertirDPenPX(20));
        lpImageIcono.setMargins(0, 0, ConvertirDPenPX(5), 0);

        // The photo is 40dp square against the 20dp eye icon, with a 5dp gap before the text.
        lpImageImagen = new LinearLayout.LayoutParams(
                ConvertirDPenPX(40),
                ConvertirDPenPX(40));
        lpImageImagen.setMargins(
                ConvertirDPenPX(1),
                ConvertirDPenPX(1),
                ConvertirDPenPX(5),
                0);

        //TextView
        lpTextView = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f);

        LinearLayout oLinearLayoutCirculo;
        LinearLayout oLinearLayoutDispositivo;
        ImageView oImageView;
        TextView oTextView;

        // Circles follow list order, and all rows go into the same flat container. Position alone
        // does not say which circle a device row belongs to, so the tags carry that link.
        for (clsCirculo oCirculo : ActPrincipal.cCirculos) {

            //Añadir LinearLayout del círculo
            oLinearLayoutCirculo = new LinearLayout(this);
            llCirculosYDispositivos.addView(oLinearLayoutCirculo);
            oLinearLayoutCirculo.setTag(R.id.Etiqueta1, oCirculo);
            // A null Etiqueta2 marks a circle row; the circle listener reads only Etiqueta1.
            oLinearLayoutCirculo.setTag(R.id.Etiqueta2, null);
            oLinearLayoutCirculo.setLayoutParams(lpoLinearLayoutCirculo);
            oLinearLayoutCirculo.setGravity(Gravity.CENTER);
            oLinearLayoutCirculo.setOrientation(LinearLayout.HORIZONTAL);
            oLinearLayoutCirculo.setOnClickListener(onclickLinearLayoutCirculo);

            /* Imagen de visible/invisible */
            oImageView = new ImageView(this);
            oLinearLayoutCirculo.addView(oImageView);
            oImageView.setLayoutParams(lpImageIcono);

            // Example: a circle whose two enabled devices are one shown and one hidden gets the
            // gray icon; a circle with no enabled devices gets the hidden icon.
            int iTipoDeDispositivosVisibles = ObtenerTipoDeDispositivosVisibles(oCirculo);

            switch (iTipoDeDispositivosVisibles) {
                case iTODOS_OCULTOS:
                    oImageView.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                    break;

                case iTODOS_VISIBLES:
                    oImageView.setImageResource(R.drawable.ic_visibility_black_24dp);
                    break;

                case iHAY_VISIBLES_Y_OCULTOS:
                    oImageView.setImageResource(R.drawable.ic_visibility_gray_24dp);
                    break;
            }

            /* Imagen */
            oCircleImageView = new CircleImageView(this);
            oLinearLayoutCirculo.addView(oCircleImageView);
            oCircleImageView.setLayoutParams(lpImageImagen);
            // Without a bitmap the default photo is used, so every row has an image of the same
            // size.
            if (oCirculo.bmpImagen != null)
                oCircleImageView.setImageBitmap(oCirculo.bmpImagen);
                //Sino poner por defecto
            else
                oCircleImageView.setImageResource(R.drawable.foto_por_defecto);

            /* Texto */
            oTextView = new TextView(this);
            oLinearLayoutCirculo.addView(oTextView);
            // The weight of 1 in lpTextView lets the name take all the width left after the two
            // images.
            oTextView.setLayoutParams(lpTextView);
            oTextView.setTextAppearance(this, android.R.style.TextAppearance_Large_Inverse);
            oTextView.setText(oCirculo.sCirculo);

            //Añadir LinearLayout de cada dispositivo (debajo del LinearLayout del círculo)
            for (clsDispositivo oDispositivo : oCirculo.cDispositivosHabilitados) {

                //Añadir LinearLayout del dispositivo
                oLinearLayoutDispositivo = new LinearLayout(this);
                // Device rows are added to the same container right after their circle row, which
                // places them under it.
                llCirculosYDispositivos.addView(oLinearLayoutDispositivo);
                oLinearLayoutDispositivo.setTag(R.id.Etiqueta1, oCirculo);
                // Both tags are set; the device listener uses Etiqueta2 to change that exact
                // device object.
                oLinearLayoutDispositivo.setTag(R.id.Etiqueta2, oDispositivo);
                oLinearLayoutDispositivo.setLayoutParams(lpoLinearLayoutDispositivo);
                oLinearLayoutDispositivo.setGravity(Gravity.CENTER);
                oLinearLayoutDispositivo.setOrientation(LinearLayout.HORIZONTAL);
                oLinearLayoutDispositivo.setOnClickListener(onclickLinearLayoutDispositivo);

                /* Imagen de visible/invisible */
                oImageView = new ImageView(this);
                oLinearLayoutDispositivo.addView(oImageView);
                oImageView.setLayoutParams(lpImageIcono);


                // The icon follows the flag for the current mode: bMostrarEnHistorico from the
                // history, bMostrarEnMapa otherwise.
                if (EstaVisible(oDispositivo)) {
                    oImageView.setImageResource(R.drawable.ic_visibility_black_24dp);
                } else {
                    oImageView.setImageResource(R.drawable.ic_visibility_off_black_24dp);
                }

                /* Imagen del dispositivo */
                oCircleImageView = new CircleImageView(this);
                oLinearLayoutDispositivo.addView(oCircleImageView);
                oCircleImageView.setLayoutParams(lpImageImagen);
                if (oDispositivo.bmpImagen != null)
                    oCircleImageView.setImageBitmap(oDispositivo.bmpImagen);
                    //Sino poner por defecto
                else
                    oCircleImageView.setImageResource(R.drawable.foto_por_defecto);

                /* Texto */
                oTextView = new TextView(this);
                oLinearLayoutDispositivo.addView(oTextView);
                oTextView.setLayoutParams(lpTextView);
                oTextView.setTextAppearance(this, android.R.style.TextAppearance_Medium_Inverse);
                oTextView.setText(oDispositivo.sAlias);

            }
        }
    }

    /*------------------------------------------------------------------
    private :ObtenerTipoDeDispositivosVisibles
    Determina tipo de dispositivos visibles/no visibles mostrados
    ------------------------------------------------------------------*/
    private int ObtenerTipoDeDispositivosVisibles(clsCirculo oCirculo) {
        // One pass over the enabled devices records whether at least one is shown and whether at
        // least one is hidden; the pair then picks the state.
        boolean bHayVisibles;
        boolean bHayOcultos;
        //Sin dispositivos se considera que todos están ocultos
        int iTipo = iTODOS_OCULTOS;

        //Obtener estadísticas
        bHayVisibles = false;
        bHayOcultos = false;
        for (clsDispositivo oDispositivo : oCirculo.cDispositivosHabilitados) {
            if (EstaVisible(oDispositivo))
                bHayVisibles = true;
            else
                bHayOcultos = true;
        }

        // Example: flags true, false, true set both markers and give iHAY_VISIBLES_Y_OCULTOS;
        // flags true, true give iTODOS_VISIBLES.
        if (bHayVisibles && bHayOcultos) {
            return iHAY_VISIBLES_Y_OCULTOS;
        } else {
            if (bHayVisibles && !bHayOcultos) {
                return iTODOS_VISIBLES;
            } else {
                if (!bHayVisibles && bHayOcultos) {
                    return iTODOS_OCULTOS;
                }
            }
        }

        // Only an empty device list gets here, because each device sets one of the two markers.
        return iTipo;
    }

    /***********************************************************************************************
     OnCLickLinearLayoutCirculo
     ***********************************************************************************************/
    View.OnClickListener onclickLinearLayoutCirculo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            /** Si un circulo esta visible, lo oculta, y si no, lo muestra */

            //Obtener el círculo que se debá cambiar
            clsCirculo oCirculo = (clsCirculo) v.getTag(R.id.Etiqueta1);

            /* Segun sea, lo pongo invisible o visible */
            int iTipoDeDispositivosVisibles = ObtenerTipoDeDispositivosVisibles(oCirculo);

            // Only a fully visible circle is hidden; a mixed or fully hidden circle becomes fully
            // visible. Repeated taps on a mixed circle therefore go to all shown, then all hidden.
            // An empty circle is left as it is.
            switch (iTipoDeDispositivosVisibles) {
                case iTODOS_OCULTOS:
                    //se pasan a visibles todos
                    for (clsDispositivo oDispositivo : oCirculo.cDispositivosHabilitados)
                        PonerVisible(oDispositivo, true);
                    break;

                case iTODOS_VISIBLES:
                    //se pasan a invisibles todos
                    for (clsDispositivo oDispositivo : oCirculo.cDispositivosHabilitados)
                        PonerVisible(oDispositivo, false);
                    break;

                case iHAY_VISIBLES_Y_OCULTOS:
                    //se pasan a visibles todos
                    for (clsDispositivo oDispositivo : oCirculo.cDispositivosHabilitados)
                        PonerVisible(oDispositivo, true);
                    break;
            }

            //Volver a mostrar la lista
            MostrarDispositivosParaMostrar();

            //Grabar en la base de datos
            ActualizarDispositivosEnBD();
        }
    };

    /*************************************************************************************************
     OnCLickLinearLayoutDispositivo
     *************************************************************************************************/
    View.OnClickListener onclickLinearLayoutDispositivo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            /** Si un dispositivo esta visible, lo oculta, y si no, lo muestra */

            //Obtener el dispositivo que se debe cambiar de estado
            clsCirculo oCirculo = (clsCirculo) v.getTag(R.id.Etiqueta1);
            // Only the device tag is needed to toggle; the same object is shared with
            // ActPrincipal's lists, so the change is seen there too.
            clsDispositivo oDispositivo = (clsDispositivo) v.getTag(R.id.Etiqueta2);

            // Flips the flag for the current mode; the rebuild that follows also recomputes the
            // circle's three-state icon.
            PonerVisible(oDispositivo, !EstaVisible(oDispositivo));

            //Volver a mostrar la lista
            MostrarDispositivosParaMostrar();

            //Grabar en la base de datos
            ActualizarDispositivosEnBD();
        }
    };

    /*-----------------------------------------------------------------------------------------------
    void: ActualizarDispositivosEnBD
    Salvar el campo bMostrarEnMapa (bMostrarEnHistorico desde el histórico) en la base de datos
  -----------------------------------------------------------------------------------------------*/
    void ActualizarDispositivosEnBD() {
        String sSQL;

        // One database helper serves the whole loop and is closed after the last device.
        clsBaseDeDatos db = new clsBaseDeDatos(this);

        // Every device in ActPrincipal.cDispositivos is written, not only the tapped ones, so each
        // tap rewrites the flag of all loaded devices.
        for (clsDispositivo oDispositivo : ActPrincipal.cDispositivos) {
            // From the history only bMostrarEnHistorico is written, with bound parameters;
            // continue skips the map statement for that device.
            if (bHistorico) {
                db.getWritableDatabase().execSQL("UPDATE tbDispositivos SET bMostrarEnHistorico=? WHERE sDeviceId=?", new Object[] { oDispositivo.bMostrarEnHistorico ? 1 : 0, oDispositivo.sDeviceId });
                continue;
            }

            //Escapar comillas simples del identificador
            String sDeviceId = String.valueOf(oDispositivo.sDeviceId).replace("'", "''");
            // In map mode bMostrarEnMapa is stored as 1 or 0 and the statement is run through the
            // helper's EjecutarSQL.
            sSQL = "UPDATE tbDispositivos SET bMostrarEnMapa=" + (oDispositivo.bMostrarEnMapa ? 1 : 0) + " WHERE sDeviceId='" + sDeviceId + "'";
            db.EjecutarSQL(sSQL);

        }

        db.Cerrar();
    }


    /** The flag this list shows and changes: the history's when the history opened it. */
    boolean EstaVisible(clsDispositivo oDispositivo) {
        return bHistorico ? oDispositivo.bMostrarEnHistorico : oDispositivo.bMostrarEnMapa;
    }

    /**
     * Writes the same flag that EstaVisible reads, in memory only; ActualizarDispositivosEnBD
     * stores it.
     */
    void PonerVisible(clsDispositivo oDispositivo, boolean bVisible) {
        if (bHistorico) {
            oDispositivo.bMostrarEnHistorico = bVisible;
        } else {
            oDispositivo.bMostrarEnMapa = bVisible;
        }
    }

    /*----------------------------------------------------------
  función privada ConvertirDPenPX
  Pasar de DP (Density Pixels) a PX.
  ----------------------------------------------------------*/
    private int ConvertirDPenPX(int dp) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel: 35dp at density 1.5 is 52.5 +
        // 0.5 = 53px, and 20dp at density 2.0 is 40.5, giving 40px.
        int px = (int) (dp * displayMetrics.density + 0.5);
        return px;
    }


    /*-----------------------------------------------------------------------------------------------
    función pública: MostrarToast
    Mostrar un mensaje durante un período de tiempo largo
  -----------------------------------------------------------------------------------------------*/
    public void MostrarToast(String strMensaje) {
        // A long toast centered on screen, made with the application context.
        Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_LONG);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }

    /**
     * Same as MostrarToast, but shown for the short duration.
     */
    public void MostrarToastCorto(String strMensaje) {
        Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_SHORT);
        toast1.setGravity(Gravity.CENTER, 0, 0);
        toast1.show();
    }

    /*-----------------------------------------------------------------------------------------------
    función pública: MostrarToastDesdeTarea
    Ejecuta un toast desde tarea
  -----------------------------------------------------------------------------------------------*/
    public void MostrarToastDesdeTarea(final String strMensaje) {
        // Posting to the UI thread lets background threads call this; this toast uses the activity
        // context and the default position.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(ActSeleccionarDispositivosParaMostrar.this, strMensaje, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /*-----------------------------------------------------------------------------------------------
    function public: MessageBox
  -----------------------------------------------------------------------------------------------*/
    public void MessageBox(String strMessage)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(strMessage);
        // The OK listener does nothing; the dialog still closes on the click, as AlertDialog
        // buttons do.
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                    }
                }
        );
        Dialog d = builder.create();
        d.show();

    }

    /*-----------------------------------------------------------------------------------------------
  función privada: Animar
  Cambia la imagen en un imgageView, pero antes se se hacen cambios con las animaciones,
  si estan habilitadas.
  ------------------------------------------------------------------------------------------------*/
    private void Animar(final ImageView oImageView, final int iImagen) {

        if (!ActPrincipal.oPreferencias.bMostrarAnimaciones) {
            oImageView.setImageResource(iImagen);
        } else {

            Animation FadeOut = new AlphaAnimation(1, 0.2f);
            FadeOut.setDuration(150);
            FadeOut.setFillAfter(true);
            FadeOut.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                    oImageView.setImageResource(iImagen);

                    Animation FadeIn = new AlphaAnimation(0.2f, 1);
                    FadeIn.setDuration(300);
                    FadeIn.setFillAfter(true);
                    oImageView.startAnimation(FadeIn);
                }
            });

            oImageView.startAnimation(FadeOut);
        }


    }

}
