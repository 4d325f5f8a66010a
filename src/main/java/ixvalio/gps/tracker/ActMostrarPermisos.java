/*
 * Explains the need for storage permission and offers three ways out: Aceptar asks the system for
 * write permission through clsGlobalPermisos, the settings label opens this app's system details
 * page, and Salir closes the screen. No path sets RESULT_OK, so the caller always receives
 * RESULT_CANCELED from this activity. Both permission paths end the process. After the system
 * permission dialog answers, onRequestPermissionsResult calls clsGlobal.ReiniciarApp with
 * ActPrincipal and then kills the process. After opening settings, a background thread kills it
 * three seconds later.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class ActMostrarPermisos extends Activity 
{	
	/**
	 * Built in onCreate on the log file "Main.txt", the same file name the other activities here
	 * log to.
	 */
	clsLog			oLog;

	TextView 		lblTexto;
	Button  		butAceptar;        
	Button  		butSalir;        
	TextView 		lblAbrirPermisos;
	
	
	/**
	 * Fades from full to 10% opacity and is played on the settings label when it is tapped, as
	 * touch feedback.
	 */
	private AlphaAnimation oAlphaAnimation = new AlphaAnimation(1F, 0.1F);
	
	    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    	super.onCreate(savedInstanceState);
	    setContentView(R.layout.layout_mostrar_permisos);
	    setResult(Activity.RESULT_CANCELED);				//----- Valor de retorno si se vuelve a atras pulsando el boton back
	    
	    oLog=new clsLog(this, "Main.txt");
	    oLog.Escribir("ActMostrarPermisos.onCreate()");
	    
	    
	    
	    
	    lblAbrirPermisos=(TextView) findViewById(R.id.lblAbrirPermisos);
	    lblAbrirPermisos.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View view) 
	        {
	        	view.startAnimation(oAlphaAnimation);	        	
	        	try
		    	{
			   	 	//----------------------------------------------------------------------		Implementamos la pagina con los permisos
			   	 	Intent	oIntent = new Intent();
			   	 	
			   	 	oIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			   	 	
			   	 	// A "package" URI carrying this app's package name selects whose details page
			   	 	// the settings screen opens.
			   	 	Uri oUri = Uri.fromParts("package", getPackageName(), null); 
			   	 	oIntent.setData(oUri);
			   	 	
			   	 	startActivity(oIntent);
			   	 //----------------------------------------------------------------------
			   	 	
			   	 	MostrarToast(getString(R.string.PincheEnPermisos));
			   	 	
			   	 	// The activity finishes at once, before the process itself is ended by the
			   	 	// thread below.
			   	 	finish();
			   	 	
			   	 	
			   	 	// Sleeping three seconds on a separate thread keeps the UI thread free so the
			   	 	// settings page can open; the whole process is then killed, whatever the user
			   	 	// does in settings.
			   	 	Thread t = new Thread() 
				   	{
				          public void run() 
				          {
				        	  clsGlobal.Sleep(3000);
				        	  
				        	  
				        	  int iPid = android.os.Process.myPid();
					          android.os.Process.killProcess(iPid);             	  
				          }
				    };
				    t.start();
	    	
				    
						
			   	 	
	    		}
	    		catch(Exception e)
	    		{
	    			// If starting settings fails, the error is logged and shown, and nothing is
	    			// finished or killed, so the screen stays usable.
	    			oLog.Escribir(e.toString());
	    			MostrarToast(e.toString());
	    		}	               
	        	
	        }
	    });
	    
	    
	    
	    
	    
	    butAceptar = (Button) findViewById(R.id.butAceptar) ;
	    butAceptar.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View view) 
	        {
	        	// The request is made only when write permission is missing; with it already
	        	// granted the tap does nothing.
	        	if(clsGlobalPermisos.TienePermisoDeEscritura(ActMostrarPermisos.this)==false)
	        	{
	        		clsGlobalPermisos.PedirPermisoParaEscritura(ActMostrarPermisos.this);
	        	}
	        }
	    });

	    butSalir = (Button) findViewById(R.id.butSalir) ;
	    butSalir.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View view) 
	        {
	        	// Leaves the RESULT_CANCELED set in onCreate as the result.
	        	oLog.Escribir("NO acepta permisos. Salimos");
	        	finish();
	        }
	    });	                	
	}	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) 
	{
	    // Runs for any request code and whether the permission was granted or denied; the restart
	    // and kill follow in every case.
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	//------------------------------------------------------------------------------      	           
	   	clsGlobal.ReiniciarApp(this,ActPrincipal.class);
	   	int iPid = android.os.Process.myPid();
		android.os.Process.killProcess(iPid);             	  
	}
	//================ METODOS ========================================================================
    public void MostrarToast(final String sMensajeNuevo)
    {
		// Posting to the main looper lets this be called from any thread, since a toast needs a
		// looper thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {	public void run() {
											Toast toast1 = Toast.makeText(ActMostrarPermisos.this, sMensajeNuevo, Toast.LENGTH_LONG);  //(con Toast.LENGTH_LONG consigo que se muestre más tiempo)
											toast1.setGravity(Gravity.CENTER, 0, 0);
											toast1.show(); } });		
    }    

    /**
     * Unlike MostrarToast this shows at once, so it must be called on the UI thread; it uses the
     * application context and the default position.
     */
    public void MostrarToastCorto(String strMensaje)
    {
    	Toast toast1;
    	
    	toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_SHORT);
    	toast1.show();
    }
    
    public void MostrarToastDesdeTarea(final String strMensaje)
    {
    	// runOnUiThread runs the toast at once when already on the UI thread, otherwise queues it
    	// there.
    	runOnUiThread(new Runnable() {
    						public void run() {
    						Toast.makeText(ActMostrarPermisos.this, strMensaje, Toast.LENGTH_SHORT).show();  } });
    }

	
	
    public void MessageBox(String strMensaje)
    {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(strMensaje);
    	// The OK listener is empty: the button only closes the dialog.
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
