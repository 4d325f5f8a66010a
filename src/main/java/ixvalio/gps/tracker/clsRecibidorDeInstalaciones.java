package ixvalio.gps.tracker;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * Reacts to package broadcasts. It always runs the missed-alarm check first, then either restarts
 * the service after this app is replaced or reports power-saving data.
 */
public class clsRecibidorDeInstalaciones  extends BroadcastReceiver {

	Context oContext;
	clsPreferencias oPreferencias;
	clsLog oLog;

	@Override
	public void onReceive(Context context, Intent intent) {

		// Almacena el contexto en local
		oContext = context;

		// Lee las preferencias
		oPreferencias = new clsPreferencias(oContext);

		// Abre el log de Installations
		oLog =new clsLog(oContext,"Installations.txt");

		// Log de inicio
		oLog.Escribir("clsRecibidorDeInstalaciones.onReceive=" + intent.getAction());


		// Ejecuta la rutina de seguridad para comprobar si alguna alarma falló
		ComprobacionDeSeguridad();


		// Si se ha reinstalado esta aplicación, reinicia el servicio
		if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction()) &&
				intent.getData().getSchemeSpecificPart().equals(context.getPackageName())) {

			oLog.Escribir("Aplicación reinstalada. Reiniciando servicio");

			// Si está en modo debug avisa de la actualización
			if(oPreferencias.bModoDebug) {
				MostrarToast(oContext.getString(R.string.ActualizandoApp));
			}

			// Borrado del log
			oLog.Escribir("Eliminando logs...");
			EliminarLogs();
			oLog.Escribir("Aplicación reinstalada y logs limpios");
			oLog.Escribir(InfoExtra());

			// Notifica que la aplicación ya no se instala por primera vez (para evitar
			// reenviar primera instalación al servidor web)
			clsGlobalSharedPreferences.GuardarValor(oContext.getApplicationContext(), "bEsPrimeraVez", false);

			// Marca que ya no se están recibiendo localizaciones
			oPreferencias.RecibiendoLocalizacion(false);

			// Instala el servicio en segundo plano de nuevo
			oLog.Escribir("Reiniciando servicio");
			Intent servicio = new Intent(oContext, clsServicioDeInicio.class);
			servicio.putExtra("sComando","IniciarServicio");

			// Aquí es dónde se reinicia el servicio
			ComponentName oComponentName = oContext.startService(servicio);
			// startService returns null when the service cannot be found; the failure is logged
			// and shown to the user.
			if(oComponentName==null) {
				oLog.Escribir("Error al iniciar el servicio.");
				MostrarToast("Ixvalio Tracker:\nError starting service.");
			}

			oLog.Escribir("Fin de reinicio de servicio tras reinstalación");
		}

		// Si al recibir cualquier evento no es un evento de actualización de la app
		// registra los datos relativos al ahorro de energía
		else {
			RegistrarModoAhorroEnergia();
		}
	}

	void EliminarLogs() {

		// Borrado del log
		File oFile =new File(oContext.getExternalFilesDir(null),"Log");
		delete(oFile);
	}

	/**
	 * Recursive deletion that removes files only. Directories themselves are left in place, and
	 * listFiles returning null for an unreadable directory would throw.
	 */
	void delete(File oFichero) {

		// Si el archivo no es un directorio, lo borra
		if( oFichero.isDirectory() == false ) oFichero.delete();

		// Si es un directorio, borra todos los archivos de dentro
		else {
			for( File oArchivo: oFichero.listFiles())
				delete(oArchivo);
		}
	}

	/**
	 * Diagnostic summary written to the log after a reinstall. The version text is a fixed literal
	 * and is not read from the package.
	 */
	private String InfoExtra() {

		String sAux = "";

		sAux += "\nAlias: '" + clsGlobalSharedPreferences.ObtenerValor(oContext, "sAlias", "-not set yet-") + "'";

		// Información adicional sobre el equipo
		sAux += "\n" + clsGlobal.ObtenerDeviceId(oContext);
		sAux += "\nAndroid: " + Build.VERSION.RELEASE + "\n";
		sAux += oContext.getString(R.string.NombreDeAplicacion)
				+ ": 1.27\n";
		sAux += Build.BRAND + " - "
				+ Build.BOARD + " - "
				+ Build.MODEL + " - "
				+ Build.PRODUCT + " - "
				+ Build.MANUFACTURER + "\n";

		// Base de datos de almacenamiento de los paquetes de la aplicación
		PackageManager oPackageManager = oContext.getPackageManager();
		sAux += "Mrkt: " + oPackageManager.getInstallerPackageName(oContext.getPackageName());

		// Tiempo de espera entre procesos de localización
		sAux += "\nInterval to search for locations: " + oPreferencias.iMinutosEntrePosiciones;
		sAux += "\nMin time to wait for a valid location: " + oPreferencias.iSegundosMinimoEsperaPosicion;
		sAux += "\nMax time to wait for a valid location: " + oPreferencias.iSegundosEsperaPosicion;

		// Almacenar logs de localización
		sAux += "\nLog: " + oPreferencias.bGuardarLog;

		// Activar wifi temporalmente para buscar localización
		sAux += "\nTemporarily activate wifi: " + oPreferencias.bActivarWifiParaLocalizacion;

		// Indica si el usuario ha desactivado los proveedores de localización
		int iModo = clsGlobal.ObtenerLocationProviders(oContext);
		switch (iModo) {

			// Ambos proveedores activados y con permisos
			case 1:	sAux += "\nLocation providers: GPS + Net"; break;

			// Sólo GPS activado y con permisos
			case 2: sAux += "\nLocation providers: Only GPS"; break;

			// Sólo red WiFi activado y con permisos
			case 3: sAux += "\nLocation providers: Only Net"; break;

			// Sin permisos; continúa con el caso de ningún provider
			case 4: sAux += "\nLocation providers: No permission";

			// Ningún provider activado
			case 0: sAux += "\nLocation providers: None"; break;

			// No reconocido
			default: sAux += "\nLocation providers: Unknown"; break;
		}

        // Devuelve la información adicional
		return sAux + "\n\n";
	}

	/**
	 * A missed alarm is detected when the current time has passed the stored next-location time
	 * plus its 2-minute margin. Reporting and rescheduling then run on a separate thread so the
	 * receiver is not blocked by the network call.
	 */
	void ComprobacionDeSeguridad() {

		// Si hay círculos que comparten ubicación, compara la hora actual con la
		// hora de programación de la alarma (guardada con un margen de 2 minutos)
		if(oPreferencias.bHayCirculosCompartiendoUbicacion) {
			long lTimeEnMilis = oPreferencias.ObtenerHoraDeProximaLocalizacion();

			// Registra el error y reprograma la alarma
			if (System.currentTimeMillis() > lTimeEnMilis) {
				final clsLog oLogAlarmManager = new clsLog(oContext, "AlarmManager.txt");
				oLogAlarmManager.EscribirLineaEnBlanco();
				oLogAlarmManager.EscribirLineaEnBlanco();
				oLogAlarmManager.Escribir("El momento actual es mayor que el momento de localización");

				// Lanza un thread que notifica el error al backend y reprograma la alarma
				new Thread() {
					@Override
					public void run() {
						oLogAlarmManager.Escribir("Thread para llamar al webservice");

						// Lanza la llamada al webservice
						clsWebService oWebService = new clsWebService(oContext);
						String sDeviceId = clsGlobal.ObtenerDeviceId(oContext);
						String rc = oWebService.RegistrarErrorEnAlarmManager(sDeviceId);

						oLogAlarmManager.Escribir("oWebService.RegistrarErrorEnAlarmManager() rc = " + rc);

						// Reprograma la alarma de localización en 5 segundos
						clsGlobal.EstablecerAlarmaParaLocalizarse(oContext,System.currentTimeMillis() + 5000);
						oLogAlarmManager.Escribir("AlarmManager restablecido");
					}
				}.start();
			} else {
				// Aún no ha pasado la hora de la próxima localización
				final clsLog oLogAlarmManager = new clsLog(oContext, "AlarmManager.txt");
				oLogAlarmManager.EscribirLineaEnBlanco();
				oLogAlarmManager.Escribir("Todo ok. Next loc at " + clsGlobal.ObtenerHora(lTimeEnMilis));
			}
		}
	}

	/**
	 * Values are read on the receiver thread and passed as finals into a worker thread that
	 * uploads them. The upload result is only logged.
	 */
	void RegistrarModoAhorroEnergia() {

		oLog.Escribir("RegistrarModoAhorroEnergia 1");

		// Lee los paquetes conflictivos detectados
		String sPaquetesConflictivos = clsGlobalSharedPreferences.ObtenerValor(oContext,"sPaquetesConflictivos","");

		// Lee el modo de ahorro de energía
		final int iModoAhorro = clsGlobal.ObtenerModoAhorroEnergia(oContext);

		// Indica si la aplicación tiene una excepción para evitar los ahorros de bateria
		final int iIgnoraEstaAppLaOptimizacion = clsGlobal.IgnoraEstaAppLaOptimizacionDeBateria(oContext);

		// Obtiene el nombre de las apps conflictivas instaladas
		final String sAppsConflictivas = ObtenerNombreDeAppsConflictivasInstaladas(sPaquetesConflictivos);

		oLog.Escribir("RegistrarModoAhorroEnergia iModoAhorro=" + iModoAhorro + ", iIgnoraEstaAppLaOptimizacion=" + iIgnoraEstaAppLaOptimizacion + ", sAppsConflictivas=" + sAppsConflictivas);

		// Realiza la llamada al servidor de registro para subir los datos del modo de ahorro
		new Thread() {
			@Override
			public void run() {

				oLog.Escribir("Thread para llamar al webservice");

				// Lanza la llamada al webservice
				clsWebService oWebService = new clsWebService(oContext);
				String sDeviceId = clsGlobal.ObtenerDeviceId(oContext);
				String rc = oWebService.RegistrarModoAhorroEnergia(sDeviceId, iModoAhorro, iIgnoraEstaAppLaOptimizacion, sAppsConflictivas);

				oLog.Escribir(rc);
			}
		}.start();
	}

	/**
	 * The stored list is expected to be delimited like ";pkg1;pkg2;". A package matches only when
	 * surrounded by semicolons, so a list without leading and trailing semicolons misses its first
	 * and last entries. Empty input returns "" without querying installed packages.
	 */
	String ObtenerNombreDeAppsConflictivasInstaladas(String sAppsConflictivas) {

		// Devolverá el nombre de las apps detectadas
		String sAux ="";
		String sResultado;

		// Si no hay apps conflictivas
		if(sAppsConflictivas.length()==0) sResultado = "";

		else {

			List<PackageInfo> packs = oContext.getPackageManager().getInstalledPackages(0);
			oLog.Escribir("ObtenerNombreDeAppsConflictivasInstaladas '" + sAppsConflictivas + "'");
			for (int i = 0; i < packs.size(); i++) {
				PackageInfo oPackageInfo = packs.get(i);

				// Si contiene el nombre del paquete
				if (sAppsConflictivas.contains(";" + oPackageInfo.packageName + ";")) {
					oLog.Escribir("contains ';" + oPackageInfo.packageName + ";'");

					// Obtiene el nombre de la aplicación
					ApplicationInfo appInfo = oPackageInfo.applicationInfo;
					String sNombreApp = appInfo.loadLabel(oContext.getPackageManager()).toString();

					// Y lo añade a la lista de contenidos
					sAux += sNombreApp + ", ";
				}
			}
			oLog.Escribir("ObtenerNombreDeAppsConflictivasInstaladas '" + sAux + "'");

            // Si no ha detectado ningún nombre es porque no está instalada ninguna
            // de las apps conocidas
            if(sAux.length()==0) sResultado = "";
            else sResultado = sAux.substring(0,sAux.length() - 2);
        }

		// Devolverá el nombre de los paquetes concatenados con comas
		return sResultado;
	}

	public void MostrarToast(String sMensaje) {

		// Muestra un mensaje Toast
		Toast oToast = Toast.makeText(oContext, sMensaje, Toast.LENGTH_LONG);
		oToast.show();
	}

	public void MostrarToastCorto(String sMensaje) {

		// Muestra un mensaje Toast corto
		Toast oToast = Toast.makeText(oContext, sMensaje, Toast.LENGTH_SHORT);
		oToast.show();
	}
}
