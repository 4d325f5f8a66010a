/*
 * Lets the user join an existing circle by name and password, sending the request through
 * clsWebService on a background thread. The worker reports progress, failure and completion as
 * "Accion" messages to handlerRecibidorDeMensajes, which runs on the UI thread, manages the
 * ProgressDialog, re-enables rotation and finishes with RESULT_OK on "Salir". Local validation
 * only rejects empty fields; every other check is left to the server reply. Steps of the join are
 * logged to Main.txt.
 */
package ixvalio.gps.tracker;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.transition.Explode;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ActCirculoUnirse extends Activity
{
    clsLog oLog;
    EditText txtCirculo, txtPassword;
    Button butContinuar, butCancelar;
    /**
     * Created by UnirseACirculo and nulled by the handler after cancelling, which is why the
     * handler checks it for null.
     */
    ProgressDialog prgdlg;
    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0F, 0.1F);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enables Explode transitions on both enter and exit, before setContentView, which
        // Window.requestFeature requires.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            HabilitarTransiciones();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_circulo_unirse);
        
        // Stays RESULT_CANCELED unless the handler receives "Salir".
        setResult(Activity.RESULT_CANCELED);
        
        this.oLog = new clsLog(this, "Main.txt");
        this.oLog.Escribir("ActCirculoUnirse.onCreate()");
        
        txtCirculo                      = ((EditText)findViewById(R.id.txtCirculo));
        txtPassword                     = ((EditText)findViewById(R.id.txtPassword));

        butContinuar                    = ((Button)findViewById(R.id.butContinuar));
        butContinuar.setOnClickListener(onbutContinuar);

        butCancelar                     = ((Button)findViewById(R.id.butCancelar));
        butCancelar.setOnClickListener(onbutCancelar);
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void HabilitarTransiciones()
    {
        try
        {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setEnterTransition(new Explode());
            getWindow().setExitTransition(new Explode());
        }
        catch (Exception e)
        {
            this.MostrarToast(e.toString());
        }
    }
    
    /**
     * Hides the keyboard for both input fields; any error is only logged.
     */
    void OcultarTeclado()
    {
        try
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(txtCirculo.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);
        }
        catch (Exception e)
        {
            this.oLog.Escribir("OcultarTeclado: " + e.toString());
        }
    }

    View.OnClickListener onbutContinuar = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Trimmed first, so a field holding only spaces fails the emptiness check below.
            String sNombreDeCirculo = txtCirculo.getText().toString().trim();
            String sPassword = txtPassword.getText().toString().trim();
            
            // Only emptiness is checked here, name first. For example, both fields blank shows
            // only NombreVacio.
            if (sNombreDeCirculo.length() == 0)
                ActCirculoUnirse.this.MostrarToast(getString(R.string.NombreVacio));
            else if (sPassword.length() == 0)
                ActCirculoUnirse.this.MostrarToast(getString(R.string.PasswordVacio));
            else
            {
                ActCirculoUnirse.this.OcultarTeclado();
                String sDeviceId = clsGlobal.ObtenerDeviceId(ActCirculoUnirse.this);
                
                ActCirculoUnirse.this.UnirseACirculo(sNombreDeCirculo, sPassword, sDeviceId);
            }
        }
    };

    View.OnClickListener onbutCancelar = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ActCirculoUnirse.this.finish();
        }
    };
    
    void UnirseACirculo(final String sCirculo, final String sPassword, final String sDeviceId)
    {
        this.oLog.Escribir("UnirseACirculo 1");
        // The dialog is shown and rotation locked on the UI thread before the worker starts. The
        // dialog is cancelable, but the request keeps running after it is dismissed.
        prgdlg = ProgressDialog.show(this, "", getString(R.string.PorFavorEspere));
        prgdlg.setCancelable(true);
        clsGlobal.BloquearRotacion(this);
        this.oLog.Escribir("UnirseACirculo 2");
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                ActCirculoUnirse.this.oLog.Escribir("En tarea 1");
                // From here on the code runs off the UI thread, so dialog text changes go through
                // EnviarMensajeGUI.
                ActCirculoUnirse.this.EnviarMensajeGUI("ProgressDialog", getString(R.string.UniendoseACirculo));
                String sDeviceId = clsGlobal.ObtenerDeviceId(ActCirculoUnirse.this);
                clsWebService oWebService = new clsWebService(ActCirculoUnirse.this);
                String rc = oWebService.UnirseACirculo(sCirculo, sPassword, sDeviceId);
                // The raw server reply is logged before it is interpreted, which lets the log show
                // the exact response.
                ActCirculoUnirse.this.oLog.Escribir("rc='" + rc + "'");
                // A reply starting with "001" is treated as success. Otherwise the worker waits 4
                // s with the dialog still visible, converts the reply with clsGlobal.ObtenerError,
                // cancels the dialog and shows a short toast. The activity stays open for another
                // attempt.
                if (!rc.startsWith("001"))
                {
                    clsGlobal.Sleep(4000);
                    String sError = clsGlobal.ObtenerError(ActCirculoUnirse.this, rc);
                    ActCirculoUnirse.this.EnviarMensajeGUI("CancelarProgressDialog");
                    
                    ActCirculoUnirse.this.MostrarToastDesdeTarea(sError);
                }
                else
                {
                    // Success path: wait 1 s, then queue cancel and exit. They run in that order
                    // because both go through the same handler queue.
                    clsGlobal.Sleep(1000);
                    ActCirculoUnirse.this.EnviarMensajeGUI("CancelarProgressDialog");
                    
                    ActCirculoUnirse.this.EnviarMensajeGUI("Salir");
                }
            }
        };
        t.start();
        this.oLog.Escribir("UnirseACirculo fin");
    }

    /**
     * Built as a field of the activity, so it binds to the UI thread's Looper. It dispatches on
     * the "Accion" text, ignoring case; unknown actions are ignored.
     */
    private Handler handlerRecibidorDeMensajes = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Bundle bundle = msg.getData();
            String sAux = bundle.getString("Accion");
            if (sAux.equalsIgnoreCase("ProgressDialog"))
            {
                if (ActCirculoUnirse.this.prgdlg != null)
                    ActCirculoUnirse.this.prgdlg.setMessage(bundle.getString("sAux"));
            }    
            else if (sAux.equalsIgnoreCase("CancelarProgressDialog"))
            {
                if (ActCirculoUnirse.this.prgdlg != null)
                {
                    // Cancelling and then nulling makes a repeated cancel message harmless.
                    // Rotation is unlocked even if the dialog was already gone.
                    ActCirculoUnirse.this.prgdlg.cancel();
                    ActCirculoUnirse.this.prgdlg = null;
                }
                clsGlobal.PermitirRotacion(ActCirculoUnirse.this);
            }
            else if (sAux.equalsIgnoreCase("ProgressDialog"))
            {
                if (ActCirculoUnirse.this.prgdlg != null)
                    ActCirculoUnirse.this.prgdlg.setMessage(bundle.getString("sAux"));
            }
            else if (sAux.equalsIgnoreCase("Salir"))
            {
                // RESULT_OK is set only after the server accepted the join, right before closing.
                setResult(RESULT_OK);
                ActCirculoUnirse.this.finish();
            }
        }
    };
    
    /**
     * For actions without text. Each call creates a new Message and Bundle and queues it, so
     * actions keep the order they were sent.
     */
    private void EnviarMensajeGUI(String sMensaje)
    {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        msg.setData(bundle);
        
        handlerRecibidorDeMensajes.sendMessage(msg);    
    }
    
    /**
     * Also carries "sAux", the text the "ProgressDialog" branch places in the dialog.
     */
    private void EnviarMensajeGUI(String sMensaje, String sAux)
    {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("Accion", sMensaje);
        bundle.putString("sAux", sAux);
        msg.setData(bundle);
        
        handlerRecibidorDeMensajes.sendMessage(msg);
    }
    
    /**
     * Long, centred toast; callers must be on the UI thread.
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
     * Posts a short toast through runOnUiThread so the worker thread can show errors.
     */
    public void MostrarToastDesdeTarea(final String strMensaje)
    {
        runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                Toast toast1 = Toast.makeText(ActCirculoUnirse.this, strMensaje, Toast.LENGTH_SHORT);
                toast1.setGravity(Gravity.CENTER, 0, 0); 
                toast1.show();
            }
        });
    }
    /**
     * The OK listener is empty, so the button only dismisses the dialog. It must be called on the
     * UI thread.
     */
    public void MessageBox(String strMensaje)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(strMensaje);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {       
            }
        });
        Dialog d = builder.create();
        d.show();
    }
}
