/*
 * Password gate. Aceptar compares the typed text with
 * ActPrincipal.oPreferencias.sPasswordParaEntrarEnApp. On a match it finishes with RESULT_OK; on a
 * mismatch it shows a toast and stays open for another try. Salir or the back button finish with
 * the RESULT_CANCELED set in onCreate.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ActPedirPassword extends Activity 
{	
	/**
	 * Appends to the "Main.txt" log; only the button pressed is logged, never the typed text.
	 */
	clsLog		oLog;
	
	EditText 	txtPassword;
	Button  	butAceptar;       
	Button  	butSalir;       
	
	private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1F, 0.1F);
	
	    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    	super.onCreate(savedInstanceState);
	    setContentView(R.layout.layout_pedir_password);
	    setResult(Activity.RESULT_CANCELED);				//----- Valor de retorno si se vuelve a atras pulsando el boton back
	    
	    oLog=new clsLog(this, "Main.txt");
	    oLog.Escribir("ActPedirContraseña.onCreate()");
	    
	    
	    txtPassword=(EditText)findViewById(R.id.txtPassword);
	    
    	butAceptar = (Button) findViewById(R.id.butAceptar) ;
        butAceptar.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View view) 
            {
        		oLog.Escribir("Ok");
        		String sPassword=txtPassword.getText().toString();
        		
        		// Exact, case-sensitive comparison with no trimming, so "abc " does not match
        		// "abc".
        		if(sPassword.equals(ActPrincipal.oPreferencias.sPasswordParaEntrarEnApp)==true)
        		{
        			// The result is set before finish so that the caller receives OK.
        			setResult(Activity.RESULT_OK);
        			finish();
        		}
        		else
        		{ MostrarToast(getString(R.string.PasswordNoValida)); }
            }
        });

	    butSalir = (Button) findViewById(R.id.butSalir) ;
	    butSalir.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View view) 
	        {
	        	oLog.Escribir("Cancelar");
	        	finish();
	        }
	    });	    	                	
	}	

	//================ METODOS ========================================================================
    public void MostrarToast(final String sMensajeNuevo)
    {
		// A main-looper handler lets this be called from any thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {	public void run() {
											Toast toast1 = Toast.makeText(ActPedirPassword.this, sMensajeNuevo, Toast.LENGTH_LONG);  //(con Toast.LENGTH_LONG consigo que se muestre más tiempo)
											toast1.setGravity(Gravity.CENTER, 0, 0);
											toast1.show(); } });		
    }    

    /**
     * Same as MostrarToast, but with the short duration.
     */
    public void MostrarToastCorto(final String  sMensajeNuevo)
    {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {	public void run() {
											Toast toast1 = Toast.makeText(ActPedirPassword.this, sMensajeNuevo, Toast.LENGTH_SHORT);
											toast1.setGravity(Gravity.CENTER, 0, 0);
											toast1.show(); } });		
    }
    
    public void MostrarToastDesdeTarea(final String strMensaje)
    {
    	runOnUiThread(new Runnable() {
    						public void run() {
    						// Uses runOnUiThread instead of a Handler; it runs immediately when
    						// already on the UI thread.
    						Toast.makeText(ActPedirPassword.this, strMensaje, Toast.LENGTH_SHORT).show();  } });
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
