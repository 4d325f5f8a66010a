/*
 * Collects a circle name and password, validates them locally, and registers the circle through
 * clsWebService on a background thread. The worker never touches views directly. It posts "Accion"
 * messages to handlerRecibidorDeMensajes, which updates or cancels the ProgressDialog on the UI
 * thread, re-enables rotation, and on "Salir" finishes with RESULT_OK. The result starts as
 * RESULT_CANCELED, so Back, Cancel and a failed request all return cancelled. Rotation stays
 * locked from the start of the request until the dialog is cancelled.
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
import android.transition.Slide;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ActCirculoCrear extends Activity
{
    clsLog oLog;
    EditText txtCirculo, txtPassword;
    Button butContinuar, butCancelar;
    /**
     * Set by RegistrarCirculo and set back to null by the handler when it is cancelled. The
     * handler's null checks let progress or cancel messages arrive after the dialog is gone
     * without error.
     */
    ProgressDialog prgdlg;
    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1.0F, 0.1F);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before setContentView because Window.requestFeature is only accepted before content
        // is added. On older API levels the window keeps its default animations.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            HabilitarTransiciones();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_circulo_crear);
        
        // Only the "Salir" handler branch replaces this with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        
        this.oLog = new clsLog(this, "Main.txt");
        this.oLog.Escribir("ActCirculoCrear.onCreate()");
        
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
        // A failure to set up transitions is shown as a long toast instead of aborting onCreate.
        try
        {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setEnterTransition(new Slide());
            getWindow().setExitTransition(new Explode());
        }
        catch (Exception e)
        {
            this.MostrarToast(e.toString());
        }
    }
    
    void OcultarTeclado()
    {
        try
        {
            // Hides the keyboard for the windows of both fields. Any exception here is only logged
            // to Main.txt, so registration proceeds anyway.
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
            // Both inputs are trimmed, so surrounding spaces never reach the server and a name
            // made only of spaces counts as empty.
            String sNombreDeCirculo = txtCirculo.getText().toString().trim();
            String sPassword = txtPassword.getText().toString().trim();
            
            // Checks run in this order and only the first failure shows a toast. For example, an
            // empty name reports NombreVacio without looking at the password. For each field, the
            // format rule from clsCirculo is checked before the clsGlobal strange-character check.
            if (sNombreDeCirculo.length() == 0)
                ActCirculoCrear.this.MostrarToast(getString(R.string.NombreVacio));
            else if (!clsCirculo.EsNombreValido(sNombreDeCirculo))
                ActCirculoCrear.this.MostrarToast(getString(R.string.NombreNoValido));
            else if (clsGlobal.ContieneCaracteresExtraños(sNombreDeCirculo))
                ActCirculoCrear.this.MostrarToast(getString(R.string.ElimineLosCaracteresExtrañosDelNombre));
            else if (!clsCirculo.EsPasswordValida(sPassword))
                ActCirculoCrear.this.MostrarToast(getString(R.string.PasswordNoValida));
            else if (clsGlobal.ContieneCaracteresExtraños(sPassword))
                ActCirculoCrear.this.MostrarToast(getString(R.string.ElimineLosCaracteresExtrañosDePassword));
            else
            {
                ActCirculoCrear.this.OcultarTeclado();
                String sDeviceId = clsGlobal.ObtenerDeviceId(ActCirculoCrear.this);
                
                ActCirculoCrear.this.RegistrarCirculo(sNombreDeCirculo, sPassword, sDeviceId);
            }
        }
    };

    View.OnClickListener onbutCancelar = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            ActCirculoCrear.this.finish();
        }
    };
    
    void RegistrarCirculo(final String sCirculo, final String sPassword, final String sDeviceId)
    {
        // The dialog and the rotation lock are set up on the UI thread before the worker starts.
        // The dialog is cancelable, but dismissing it does not stop the thread, which still sends
        // its later messages.
        prgdlg = ProgressDialog.show(this, "", getString(R.string.PorFavorEspere));
        prgdlg.setCancelable(true);
        clsGlobal.BloquearRotacion(this);
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                // This runs off the UI thread, so every dialog change goes through
                // EnviarMensajeGUI and the handler.
                ActCirculoCrear.this.EnviarMensajeGUI("ProgressDialog", getString(R.string.RegistrandoCirculo));
                String sDeviceId = clsGlobal.ObtenerDeviceId(ActCirculoCrear.this);
                clsWebService oWebService = new clsWebService(ActCirculoCrear.this);
                String rc = oWebService.RegistrarCirculo(sCirculo, sPassword, sDeviceId);
                // A reply starting with "001" is treated as success. On any other reply,
                // clsGlobal.ObtenerError turns it into a message, the dialog is cancelled and
                // rotation unlocked, and a short toast is shown while the activity stays open for
                // another attempt.
                if (!rc.startsWith("001"))
                {
                    String sError = clsGlobal.ObtenerError(ActCirculoCrear.this, rc);
                    ActCirculoCrear.this.EnviarMensajeGUI("CancelarProgressDialog");
                    
                    ActCirculoCrear.this.MostrarToastDesdeTarea(sError);
                }
                else
                {
                    // Success path: wait 1 s, cancel the dialog, show the information dialog, wait
                    // another 1 s, then send "Salir". Because all three messages go through the
                    // same handler queue, the cancel is always processed before the exit.
                    clsGlobal.Sleep(1000);
                    ActCirculoCrear.this.EnviarMensajeGUI("CancelarProgressDialog");
                    // CirculoCreado receives the circle name as its first format argument and the
                    // password as its second.
                    String sMensaje = String.format(getString(R.string.CirculoCreado), sCirculo, sPassword);
                    clsGlobal.MostrarDialogoConInformacion(ActCirculoCrear.this, sMensaje, true);
                    
                    clsGlobal.Sleep(1000);
                    ActCirculoCrear.this.EnviarMensajeGUI("Salir");
                }
            }
        };
        t.start();
    }
    
    /**
     * A Handler created without a Looper binds to the thread that builds it. Since this field is
     * initialised with the activity, that is the UI thread. It dispatches on the "Accion" text,
     * ignoring case, and ignores actions it does not recognise.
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
                if (ActCirculoCrear.this.prgdlg != null)
                    ActCirculoCrear.this.prgdlg.setMessage(bundle.getString("sAux"));
            }    
            else if (sAux.equalsIgnoreCase("CancelarProgressDialog"))
            {
                if (ActCirculoCrear.this.prgdlg != null)
                {
                    // Cancelling and then nulling the field makes a repeated cancel message
                    // harmless. Rotation is re-enabled even when the dialog was already gone.
                    ActCirculoCrear.this.prgdlg.cancel();
                    ActCirculoCrear.this.prgdlg = null;
                }
                clsGlobal.PermitirRotacion(ActCirculoCrear.this);
            }
            else if (sAux.equalsIgnoreCase("ProgressDialog"))
            {
                if (ActCirculoCrear.this.prgdlg != null)
                    ActCirculoCrear.this.prgdlg.setMessage(bundle.getString("sAux"));
            }
            else if (sAux.equalsIgnoreCase("Salir"))
            {
                // RESULT_OK is set only here, right before finishing, so the caller sees success
                // only after the server accepted the circle.
                setResult(RESULT_OK);
                ActCirculoCrear.this.finish();
            }
        }
    };
    
    /**
     * Use this for actions without text. Each call builds a fresh Message and Bundle, and
     * sendMessage queues it, so actions run in the order they were sent.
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
     * Adds the "sAux" text, which the "ProgressDialog" branch shows as the new dialog message.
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
     * Long, centred toast. It must be called on the UI thread; worker code uses
     * MostrarToastDesdeTarea instead.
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
     * Wraps the toast in runOnUiThread so the worker thread can report errors. It uses a short
     * duration, unlike MostrarToast.
     */
    public void MostrarToastDesdeTarea(final String strMensaje)
    {
        runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                Toast toast1 = Toast.makeText(ActCirculoCrear.this, strMensaje, Toast.LENGTH_SHORT);
                toast1.setGravity(Gravity.CENTER, 0, 0); 
                toast1.show();
            }
        });
    }
    /**
     * The OK button has an empty listener, so tapping it only dismisses the dialog. It must be
     * called on the UI thread.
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
