/*
 * Shows the license agreement and the cookie-consent details before the main screen can be used.
 * onCreate wires the views so that the agreement text and the cookie panel start hidden, and each
 * toggle label opens its own panel while closing the other. Accepting stores the "bEula" flag as
 * true through clsGlobalSharedPreferences and relaunches ActPrincipal via ReiniciarApp. Quitting
 * only finishes the activity. The toast and dialog helpers give feedback, and clsLog writes the
 * accept and quit choices to Main.txt.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ActMostrarEula extends Activity {

    TextView lblDescripcion;
    TextView lblEula;
    TextView lblMostrarEula;
    TextView lblMostrarConsentimientoDeCookies;
    TextView lblTexto;
    TextView lblVerDetallesCookies;
    Button butAceptar;
    Button butSalir;
    LinearLayout llConsentimientoDeCookies;

    clsLog oLog;

    /**
     * A single instance fading from full to 10% opacity, shared by every tappable label as click
     * feedback.
     */
    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0F, 0.1F);


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.layout_mostrar_eula);

        // Set first and never changed here, so a caller using startActivityForResult gets cancel
        // however this screen closes, including after accepting.
        setResult(Activity.RESULT_CANCELED);

        oLog = new clsLog(this, "Main.txt");
        oLog.Escribir("clsMostrarEula.onCreate()");

        // Txt Descripcion
        this.lblDescripcion = (TextView) findViewById(R.id.lblDescripcion);
        this.lblDescripcion.setText(R.string.Descripcion);

        // Txt Mostrar Eula
        this.lblMostrarEula = (TextView) findViewById(R.id.lblMostrarEula);

        // Txt eula
        this.lblEula = (TextView) findViewById(R.id.lblEula);
        // Hidden at start. The label toggle below shows or hides it.
        this.lblEula.setVisibility(View.GONE);

        // Txt Mostrar Consentimiento De Cookies
        lblMostrarConsentimientoDeCookies = (TextView) findViewById(R.id.lblMostrarConsentimientoDeCookies);

        // Layout
        llConsentimientoDeCookies = (LinearLayout) findViewById(R.id.llConsentimientoDeCookies);
        llConsentimientoDeCookies.setVisibility(View.GONE);

        // Txt Ver detalles
        lblVerDetallesCookies = (TextView) findViewById(R.id.lblVerDetallesCookies);
        // OR-ing keeps the label's existing paint flags and adds only the underline, so it reads
        // as a link.
        lblVerDetallesCookies.setPaintFlags(lblVerDetallesCookies.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        lblVerDetallesCookies.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(oAlphaAnimation);
                MostrarToast(getString(R.string.Cargando));
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The address comes from a string resource. If no app can handle ACTION_VIEW,
                    // startActivity throws, and the error is shown in a dialog instead of
                    // crashing.
                    intent.setData(Uri.parse( getString(R.string.LinkConsentimientoCookies)));
                    startActivity(intent);
                } catch(Exception ex) {
                    MessageBox("Error openning browser:\n" + ex.toString());
                }
            }
        });

        // Boton Aceptar
        this.butAceptar = (Button) this.findViewById(R.id.butAceptar);
        this.butAceptar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                oLog.Escribir("Acepta eula");
                // Written with the application context so the flag persists beyond this activity,
                // which ReiniciarApp then closes.
                clsGlobalSharedPreferences.GuardarValor(getApplicationContext(), "bEula", true);
                oLog.Escribir("Reinciando");
                ReiniciarApp();
            }
        });

        // Boton Salir
        this.butSalir = (Button) this.findViewById(R.id.butSalir);
        this.butSalir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                oLog.Escribir("NO acepta eula. Salimos");
                // No preference is written, so "bEula" keeps whatever value it already had.
                finish();
            }
        });

        // Boton mostrar eula
        this.lblMostrarEula.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(oAlphaAnimation);
                if (lblEula.getVisibility() == View.VISIBLE) {
                    lblEula.setVisibility(View.GONE);
                } else {
                    lblEula.setVisibility(View.VISIBLE);
                    // Opening the agreement closes the cookie panel, so at most one of the two is
                    // visible.
                    llConsentimientoDeCookies.setVisibility(View.GONE);
                }
            }
        });

        // Boton mostrar consentimiento de cookies
        this.lblMostrarConsentimientoDeCookies.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(oAlphaAnimation);
                if (llConsentimientoDeCookies.getVisibility() == View.VISIBLE) {
                    llConsentimientoDeCookies.setVisibility(View.GONE);
                } else {
                    llConsentimientoDeCookies.setVisibility(View.VISIBLE);
                    // Mirror of the agreement toggle: opening this panel hides the agreement text.
                    lblEula.setVisibility(View.GONE);
                }
            }
        });
    }

    // Reinciciar application
    private void ReiniciarApp() {
        oLog.Escribir("Reiniciando...");
        // finish only schedules closing, so the startActivity call below still runs with this
        // activity as context.
        finish();
        try {
            Intent intent = new Intent(this, ActPrincipal.class);
            // With CLEAR_TOP, any activities above an existing ActPrincipal in the task are
            // removed. NEW_TASK is added on top of that.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex) {
            oLog.Escribir(ex.toString());
            MostrarToast("ReiniciarApp: " +  ex.toString());
        }
    }

    // Toast largo
    public void MostrarToast(String strMensaje) {
        // Uses the application context, so the toast does not depend on this activity staying
        // alive.
        Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_LONG);
        toast1.show();
    }


    // Toast corto
    public void MostrarToastCorto(String strMensaje) {
        Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_SHORT);
        toast1.show();
    }

    // Toast desde tarea
    public void MostrarToastDesdeTarea(final String strMensaje) {

        // Toasts must be created on the UI thread, so a background task can post the message
        // through this method.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ActMostrarEula.this, strMensaje, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Ventana
    public void MessageBox(String strMensaje) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setMessage(strMensaje);
        // The listener is empty, so OK only dismisses the dialog.
        builder1.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        Dialog d = builder1.create();
        d.show();
    }


}
