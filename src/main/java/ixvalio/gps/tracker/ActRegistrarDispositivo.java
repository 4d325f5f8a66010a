/*
 * Registers this device with the web service under a user-chosen alias and the device's primary
 * account, then opens ActCrearOUnirseAGrupo. The Aceptar handler validates the alias on the UI
 * thread and calls RegistrarDispositivo. That method shows a progress dialog, disables the button,
 * locks rotation and runs the network call on a background thread. The thread changes the UI only
 * through runOnUiThread toasts and through Messages posted to handlerRecibidorDeMensajes, each
 * with an "Accion" key and optionally "sAux". On success it also asks ActPrincipal.handlerAux to
 * start a service, and when the group screen returns this activity finishes with RESULT_OK.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class ActRegistrarDispositivo extends Activity 
{	
	/**
	 * Request code onActivityResult uses to recognise the return from the group screen.
	 */
	private static final int ACTIVITY_RESULT_AÑADIR_O_UNIRSE_A_CIRCULO = 1001;

	clsLog		oLog;
	/**
	 * Holds the open progress dialog, or null when none is shown; it is set in
	 * RegistrarDispositivo and cleared by the CancelarProgressDialog action.
	 */
	ProgressDialog 	prgdlg;
    

    TextView 	lblCuenta;
    EditText 	txtAlias;
    Button  	butAceptar;            	

    private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1F, 0.1F);
    

    
    
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.layout_registrar_dispositivo);
	    setResult(Activity.RESULT_CANCELED);				//----- Valor de retorno si se vuelve a atras pulsando el boton back

	    oLog=new clsLog(this, "Main.txt");
	    oLog.Escribir("ActRegistrarDispositivo.onCreate()");
	    
	    txtAlias = (EditText) findViewById(R.id.txtAlias);
	    lblCuenta = (TextView) findViewById(R.id.lblCuenta);
	    
	    //-----------------------------------------------------------------
	    String sCuenta = clsGlobal.ObtenerCuentaPrincipalDelDispositivo(this);
		// The account is placed into the format placeholder of the string resource.
		sCuenta= String.format(getString(R.string.CuentaAsociadaADispositivo), sCuenta);
	
		lblCuenta.setText(sCuenta);
		
		
	    	
    	butAceptar = (Button) findViewById(R.id.butAceptar) ;
        butAceptar.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
            	// The trimmed alias passes three checks in order: empty,
            	// clsDispositivo.EsAliasValido, then clsGlobal.ContieneCaracteresExtraños. The
            	// first that fails shows its toast, and registration does not start.
            	String sAlias=txtAlias.getText().toString();
            	sAlias=sAlias.trim();
            	
            	if(sAlias.length()==0)
            	{
            		MostrarToast(getString(R.string.AliasVacio));
            	}
            	else if(clsDispositivo.EsAliasValido(sAlias)==false)
            	{ MostrarToast(getString(R.string.NombreNoValido)); }
            	else if(clsGlobal.ContieneCaracteresExtraños(sAlias)==true)
            	{ MostrarToast(getString(R.string.ElimineLosCaracteresExtrañosDelNombre)); }
            	else
            	{
            		//----------------------------------------------------------------
                    OcultarTeclado();

            		//---- Obtengo la cuenta principal de ésta máquina
            		String sCuenta=clsGlobal.ObtenerCuentaPrincipalDelDispositivo(ActRegistrarDispositivo.this);
            		
            		// The account is read again at tap time rather than taken from the label text.
            		RegistrarDispositivo(sAlias, sCuenta);
	    		}
            }
        }); 	    
	}	

	
	void OcultarTeclado()
	{
	    try
	    {
	        // Any failure while hiding the keyboard is only logged, so registration still goes
	        // ahead.
	        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(txtAlias.getWindowToken(), 0);
	    }
	    catch(Exception e)
	    { oLog.Escribir("OcultarTeclado: " + e.toString()); }
	}		


	
	void RegistrarDispositivo(final String sAlias, final String sCuenta )
	{
    	// Cancelable, so the user can dismiss it while the background thread keeps running;
    	// Aceptar stays off until the thread ends, so a second registration cannot start.
    	prgdlg=ProgressDialog.show(ActRegistrarDispositivo.this, "",getString(R.string.PorFavorEspere));
    	prgdlg.setCancelable(true);
    	butAceptar.setEnabled(false);
    	
    	// Rotation stays locked until CancelarProgressDialog, so the activity is not recreated
    	// while the thread still reports to this instance's dialog and button.
    	clsGlobal.BloquearRotacion(ActRegistrarDispositivo.this);    	
    	
		Thread t = new Thread() 
	    {
	          public void run() 
	          {
        		String sError;
        		
        		// The background thread never touches views; each UI change is a message to
        		// handlerRecibidorDeMensajes, which handles it on the UI thread.
        		EnviarMensajeGUI("ProgressDialog", getString(R.string.RegistrandoDispositivo));        		
        		
        		String sDeviceId=clsGlobal.ObtenerDeviceId(ActRegistrarDispositivo.this);
        		clsWebService oWebService=new clsWebService(ActRegistrarDispositivo.this);
        		
        		// Only the alias goes through clsGlobal.EncodeText; the device id and account are
        		// sent as they are.
        		String sAliasUnicodeEncoded = clsGlobal.EncodeText(sAlias);
        		String rc = oWebService.RegistrarDispositivo(sDeviceId, sAliasUnicodeEncoded, sCuenta);
        		// A reply starting with "001" counts as success; any other reply is turned into a
        		// user message by clsGlobal.ObtenerError.
        		if(rc.startsWith("001")==false)
        		{            			
            		sError=clsGlobal.ObtenerError(ActRegistrarDispositivo.this, rc);
            		
            		// Closing the dialog also re-enables Aceptar and rotation, so the user can try
            		// again after the error toast.
            		EnviarMensajeGUI("CancelarProgressDialog");
            		MostrarToastDesdeTarea(sError);            		
            	} 
        		else
        		{
			    	EnviarMensajeGUI("ProgressDialog", getString(R.string.RegistrandoDispositivo2));
			    	
			    	//------- Pedimos a la pantalla principal que inicie el servicio de inicio
			    	EnviarMensajeAMenuInicio("IniciarServicioDeInicio");
			    	
			    	// Fixed waits of 7000 and 4000 ms keep the dialog up for at least eleven
			    	// seconds after a successful reply, before the group screen opens.
			    	clsGlobal.Sleep(7000);
			    	        		
	        		EnviarMensajeGUI("ProgressDialog", getString(R.string.DispositivoRegistradoConExito));
			    	clsGlobal.Sleep(4000);
			    	
			    	
			    	
		    		
		    		//----- Ahora iniciamos la pantalla para añadir o unirse a un círculo
		    		EnviarMensajeGUI("CrearOUnirseAGrupo");
		    	    
		    		//---- Cerramos el diálogo de progreso ---------------
		    		EnviarMensajeGUI("CancelarProgressDialog");    	    
        		}
	          }  //---- public void run()  
	    };
	    t.start();
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	private void EnviarMensajeAMenuInicio(String sMensaje)
    {
    	oLog.Escribir("EnviarMensajeAMenuInicio 1");

    	// The action name goes in a Bundle under "Accion", the key ActPrincipal's handler reads.
    	Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("Accion", sMensaje);
        msg.setData(b);
    	
        // handlerAux is a static field of ActPrincipal. When it is null the request is only
        // logged, and registration continues without it.
        if(ActPrincipal.handlerAux==null)
        	{ oLog.Escribir("clsPrincipal.handlerAux==null"); }
        else
        {
        	ActPrincipal.handlerAux.sendMessage(msg);
        	oLog.Escribir("EnviarMensajeAMenuInicio fin");
        }
    }	
	
	
    private void EnviarMensajeGUI(String sMensaje)
    {
    	Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("Accion", sMensaje);
        msg.setData(b);
        
        // The handler was built with the no-argument constructor while the activity was created on
        // the main thread, so handleMessage runs there.
        handlerRecibidorDeMensajes.sendMessage(msg);
    }
    //-------------------------------------
    private void EnviarMensajeGUI(String sMensaje, String sAux)
    {
    	Message msg = new Message();
        Bundle b = new Bundle();
        b.putString("Accion", sMensaje);
        // sAux carries the text that the ProgressDialog action shows.
        b.putString("sAux", sAux);        
        msg.setData(b);
        
        handlerRecibidorDeMensajes.sendMessage(msg);
    }        
    
    //------------------------------------------------------------------------------
    private Handler handlerRecibidorDeMensajes = new Handler()
    {
        // Messages sent from one thread arrive in send order. On success, the group screen is
        // therefore started before the dialog closes and the button is re-enabled.
        public void handleMessage(Message msg) 
        {
            Bundle bundle = msg.getData();
            String sAux;

            // Aqui se realiza el proceso a realizar cuando se recibe un mensaje ...
            sAux=bundle.getString("Accion");			//---- Obtenemos la acci[on a realizar
            // Actions are matched ignoring case; an unknown action does nothing.
            if(sAux.equalsIgnoreCase("ProgressDialog")==true)
            {
            		// The null check covers a dialog already closed by CancelarProgressDialog.
            		if(prgdlg!=null)
            			{ prgdlg.setMessage(bundle.getString("sAux")); }            		
            }            		
          else if(sAux.equalsIgnoreCase("CancelarProgressDialog")==true)
            {
            		if(prgdlg!=null)
            		{ prgdlg.cancel(); prgdlg=null;	}
            		butAceptar.setEnabled(true);
            		
                	clsGlobal.PermitirRotacion(ActRegistrarDispositivo.this);            		
            } 
            else if(sAux.equalsIgnoreCase("ProgressDialog")==true)
            {
	        		if(prgdlg!=null)
	        			{ prgdlg.setMessage(bundle.getString("sAux")); }            		
            }            		
            else if(sAux.equalsIgnoreCase("CrearOUnirseAGrupo")==true)
            {
	        		// Started for a result so onActivityResult can close this screen when the
	        		// group screen returns.
	        		Intent oIntent = new Intent(ActRegistrarDispositivo.this, ActCrearOUnirseAGrupo.class);
	        		startActivityForResult(oIntent,ACTIVITY_RESULT_AÑADIR_O_UNIRSE_A_CIRCULO);            		
            }
            else if(sAux.equalsIgnoreCase("TerminarActividad")==true)
            {
	        		finish();        		
            }
        }
    };	
    //-----------------------------------------------------------------------------------------------------------------
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any result code makes this activity finish with RESULT_OK, including a cancel from the
        // group screen's back button. Other request codes are ignored.
        if(requestCode==ACTIVITY_RESULT_AÑADIR_O_UNIRSE_A_CIRCULO)
        {
        	oLog.Escribir("ActRegistrarDispositivo.onActivityResult AñadirOUnirse");
        		
			setResult(Activity.RESULT_OK);
			finish();        	  
        }
    }	    
    
	//=================================================================
    
    
    
    public void MostrarToast(String strMensaje)
    {
    	Toast toast1;
    	
    	// Shows immediately using the application context, so it must be called on the UI thread,
    	// as the Aceptar checks are.
    	toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_LONG);
    	toast1.setGravity(Gravity.CENTER, 0, 0);
    	toast1.show();
    }    

    public void MostrarToastCorto(String strMensaje)
    {
    	Toast toast1;
    	
    	toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_SHORT);
    	toast1.setGravity(Gravity.CENTER, 0, 0);
    	toast1.show();
    }
    
    public void MostrarToastDesdeTarea(final String strMensaje)
    {
    	runOnUiThread(new Runnable() {
    						public void run() {
    						Toast toast1;
	    				    	// Called from the registration thread; runOnUiThread moves the
	    				    	// toast onto the UI thread.
	    				    	toast1 = Toast.makeText(ActRegistrarDispositivo.this, strMensaje, Toast.LENGTH_SHORT);
	    				    	toast1.setGravity(Gravity.CENTER, 0, 0);
	    				    	toast1.show();
    						  } });
    }
	
	
    public void MessageBox(String strMensaje)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(strMensaje);
    	// The listener is empty: OK just dismisses the dialog.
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
