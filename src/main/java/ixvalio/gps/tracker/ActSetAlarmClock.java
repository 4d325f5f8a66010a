/*
 * Runs without a layout and finishes within onCreate. It schedules the next location alarm, then
 * starts a location fix if the conditions allow. The wait in seconds comes from the
 * "iSegundosDeProximaEspera" extra, or from the preferences in minutes when that is absent or
 * zero. The alarm and its saved time are set before any check, so scheduling continues even when
 * no fix is taken. The checks then run in order: circles sharing location, airplane mode, location
 * permission. Only when all three pass is clsServicioDePosicionamientoPlayServices started.
 * Missing permission is instead reported to the web service on a background thread.
 */
package ixvalio.gps.tracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

public class ActSetAlarmClock extends Activity {
	clsLog oLog;
	clsLog oLogDetalle;
	clsPreferencias oPreferencias;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stays cancelled on every path.
		setResult(RESULT_CANCELED);
		
		// Abrir el log
		oLog = new clsLog(this, "SetAlarmClock.txt");
		oLog.Escribir("ActSetAlarmClock.onCreate()");		

		// Leer las preferencias
		oPreferencias = new clsPreferencias(this);
		
		// Abrir un log para almacenar los datos de la posición
		oLogDetalle = new clsLog(this,"PositionDetails.txt");

		// Leer los argumentos que se pasaron al invocar esta actividad
		int iSegundosDeProximaEspera = -1;
		// Without extras the value stays -1. getInt returns 0 for a missing key. The check below
		// treats both as "use the preference".
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			iSegundosDeProximaEspera = bundle.getInt("iSegundosDeProximaEspera");
		}
		oLog.Escribir("iSegundosDeProximaEspera=" +iSegundosDeProximaEspera);
		
		// Si el parámetro no es valido, entonces se toma el valor de las preferencias
		if (iSegundosDeProximaEspera == -1 || iSegundosDeProximaEspera == 0)
			iSegundosDeProximaEspera = oPreferencias.iMinutosEntrePosiciones * 60;
		oLog.Escribir("iSegundosDeProximaEspera=" +iSegundosDeProximaEspera);

		// Establecer la alarma para la tarea de localizarse
		long lHoraEnMilis = System.currentTimeMillis() + iSegundosDeProximaEspera * 1000L;
		clsGlobal.EstablecerAlarmaParaLocalizarse(this, lHoraEnMilis);
		// sError is cleared first, so a toast appears only for an error raised by this save.
		oPreferencias.sError = "";
		oPreferencias.GuardarHoraDeProximaLocalizacion(lHoraEnMilis);		
		if (oPreferencias.sError.length() > 0)
			MostrarToast(oPreferencias.sError);		
		oLog.Escribir("Next alarm at " + clsGlobal.ObtenerHora(lHoraEnMilis));
		
		// Localizarse
		if (!oPreferencias.bHayCirculosCompartiendoUbicacion){
			// Only the first condition that matches is handled. Each earlier branch skips the fix
			// for this cycle, while the next alarm stays set.
			oLog.Escribir("No hay ningún círculo que comparta su ubicación");
		} else if (clsGlobal.isAirplaneModeOn(this)) {	
			oLog.Escribir("Modo avión activado.");
			if (oPreferencias.bModoDebug) MostrarToast("Airplane mode ON. No location available");
		} else if (!clsGlobalPermisos.TienePermisoDeLocalizacion(this)){
			// The code clsGlobal.iLocationProvider_NO_PERMISSION is sent to the server so the
			// missing permission is recorded there.
			oLog.Escribir("No tiene permiso para localizarse!!!");
			MostrarToast(getString(R.string.NoTienePermisoParaLocalizarse));
			// Localización no posible
			int iLocationProviders = clsGlobal.iLocationProvider_NO_PERMISSION;
			// Invocar el webService para informar del cambio en los location providers
			RegistrarCambioEnLocationProviders(iLocationProviders);
		} else {
			oLog.Escribir("Iniciando el servicio de posicionamiento (modo PlayServices");
			// Iniciar el servicio de posicionamiento
			Intent servicio = new Intent(this, clsServicioDePosicionamientoPlayServices.class);
			// startService returns null when the service cannot be found. That is logged and shown
			// to the user.
			if (startService(servicio) == null){
				oLog.Escribir("Error al iniciar el servicio.");
				MostrarToast("Ixvalio Tracker Locator:\nError starting location service.");
				MostrarToast("Ixvalio Tracker Locator:\nError starting location service.");
			}
			oLog.Escribir("End");
			// These blank lines in the log are written only on the branch that starts the service.
			oLog.EscribirLineaEnBlanco();
			oLog.EscribirLineaEnBlanco();
		}
		// Salir de la actividad
		finish();
	}
			
	private void RegistrarCambioEnLocationProviders(final int iLocationProviders) {
		// The web-service call runs on a new thread, so onCreate does not wait for it. The thread
		// keeps running after finish() and uses this activity as its context.
		Thread thread=new Thread(){
			public void run(){
				oLog.Escribir("Thread para llamar al webservice");
				// Instanciar el webService
				clsWebService oWebService = new clsWebService(ActSetAlarmClock.this);
				String sDeviceId = clsGlobal.ObtenerDeviceId(ActSetAlarmClock.this);
				long lFechaHoraUniversal = clsGlobal.ObtenerFechaHoraUniversal(System.currentTimeMillis());
				// Utilizar el objeto WebService para registrar el cambio
				String rc = oWebService.RegistrarCambioDeEstado(sDeviceId, lFechaHoraUniversal, "locationprovider", iLocationProviders, "");
				oLog.Escribir("oWebService.RegistrarCambioDeEstado() rc = "+rc);					
			}
		};
		thread.start();
	}
	
    public void MostrarToast(final String sMensajeNuevo) {
        // Posting through a main-looper Handler lets this be called from any thread. The toast
        // shows once the main thread processes it.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
          public void run() {
        		Toast toast1 = Toast.makeText(ActSetAlarmClock.this, sMensajeNuevo, Toast.LENGTH_LONG);
        	    toast1.setGravity(Gravity.CENTER, 0, 0);
        	    toast1.show();
          }
       });
    }
    
    /**
     * Short toast at the system's default position, using the application context.
     */
    public void MostrarToastCorto(String strMensaje) {
    	Toast toast1 = Toast.makeText(getApplicationContext(), strMensaje, Toast.LENGTH_SHORT);
        toast1.show();
    }
    
    // Hilo secundario
    public void MostrarToastDesdeTarea(final String strMensaje) {
    	// Runs on the UI thread, so the worker thread can show a message.
    	runOnUiThread(new Runnable() {
    	      @Override
    	      public void run()
    	      {
    	    	  Toast.makeText(ActSetAlarmClock.this, strMensaje, Toast.LENGTH_SHORT).show();
    	      }
    	    }); 
    	   }
    
   /**
    * The OK button's listener is empty; pressing it only closes the dialog.
    */
   public void MessageBox(String strMensaje) {
	    	AlertDialog.Builder builder=new AlertDialog.Builder(this);
	    	builder.setMessage(strMensaje);
	    	builder.setPositiveButton(getString(android.R.string.ok), new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
	    	});
	    	AlertDialog d=builder.create();
	    	d.show();
   }
}
