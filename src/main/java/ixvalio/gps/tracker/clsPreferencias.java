package ixvalio.gps.tracker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;

/**
 * Settings held in the single row iKey=1 of tbPreferencias, plus the next-location time kept in
 * tbSeguridad. Each method opens and closes its own database connection, so instances hold no open
 * handle between calls.
 */
public class clsPreferencias {

	public int iVersionAndroid;
	public int iVersionApp;
	public boolean bGuardarLog      = false;
	public boolean bModoAlarmClock  = false;
	public boolean bModoDebug       = true;
	/**
	 * Fallback values: they stay in force whenever ReleerDatos finds no row or the query fails,
	 * because only a successful read overwrites them.
	 */
	public int iMetrosPrecisionMinima = 750;
	public boolean bActivarWifiParaLocalizacion = true;
	public boolean bMostrarUnidadesEnKilometros = true;
	public int iTiempoDeEsperaDesconexionWifi = 30;
	public boolean bActivarGpsSiNoEstaActivado = true;
	public boolean bActivarDatosSiNoEstaActivado = false;
	public String sRegId;
	int heartbeatMinutes = 15;
	/**
	 * Epoch milliseconds when location reception was last marked as active; 0 means not receiving.
	 */
	public long lRecibiendoLocalizacion = 0l;
	public boolean bMostrarAnimaciones = true;
	public int iMinutosEsperaSincronizarPerimetros = 5;
	public boolean bHayCirculosCompartiendoUbicacion = true;
    public boolean bOcultarAvisosPocoImportantes = false;
	public int iMaxMinutosParaMostrar = 120;
	public String sError;

	// Intervalos de búsqueda. El primer dato hace referencia a cada cuanto tiempo
	// el servicio lanza la localización. Los siguientes son los tiempos de espera
	// para obtener una posición válida y entre intervalos.

	public int iMinutosEntrePosiciones;
	public int iSegundosEsperaPosicion;
	public int iSegundosMinimoEsperaPosicion;
	public int iSegundosEsperaPosicionContinua;
	public int iSegundosMinimosEntreIntervalos;
    public int iDistanciaMinima = 50;
    public String sPasswordParaEntrarEnApp;
	public String sPasswordParaEntrarEnAjustes;
	public String sAlertasTonoPorDefecto = "";
	public int iAlertasVibracionPorDefecto = 1;

	private Context Contexto;

	/**
	 * Loads the stored row right away, so a new instance reflects the database rather than the
	 * field defaults.
	 */
	clsPreferencias(Context oContexto) {

		Contexto = oContexto;
		ReleerDatos();
	}

	/**
	 * Static so it can be read without building a full settings object. It returns false below SDK
	 * 21, and also when the query fails or the row is missing.
	 */
	public static boolean ObtenerModoAlarmClock(Context oContexto) {

		// Valor que devovlerá la función
		boolean bResultado = false;

		// Sólo tiene sentido en dispositivos de 5.0 o superior (SDK>=21)
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {

			// Abre la BD
			clsBaseDeDatos oBaseDeDatos = new clsBaseDeDatos(oContexto);
			Cursor oCursor;

			// Consulta el valor
			String sSQL = "SELECT bModoAlarmClock FROM tbPreferencias WHERE iKey=1";

			// Pide ejecución
			oCursor = oBaseDeDatos.ObtenerQuery(sSQL);

			// Si hubo error al pedir el valor del check
			if(oCursor==null) oBaseDeDatos.close();

			// Si no hay datos, cierra el cursor y la BD
			else if(oCursor.moveToFirst()==false) {
				oCursor.close();
				oBaseDeDatos.close();
			} else { // Hay datos

				// Obtiene el dato solicitado
				bResultado = (oCursor.getInt(0)==1);

				// Cierra la BD
				oCursor.close();
				oBaseDeDatos.close();
			}
		}

		// Devuelve el valor solicitado
		return bResultado;
	}

	/**
	 * Overwrites the fields only when row iKey=1 exists. On a failed query or an empty table every
	 * field keeps its previous value, including the initializer defaults for a fresh instance.
	 */
	public void ReleerDatos() {

		// Objeto para conexión a base de datos
		clsBaseDeDatos db = new clsBaseDeDatos(Contexto);
		Cursor oCursor;

		// Acutaliza la versión de Android
		iVersionAndroid = Build.VERSION.SDK_INT;

		// Obtiene la versión de la aplicación
		try {
			iVersionApp = Contexto.getPackageManager().getPackageInfo(Contexto.getPackageName(),0).versionCode;
		}
		catch(PackageManager.NameNotFoundException ex) {
			// -1 marks that the package could not be looked up; any real versionCode will differ
			// from it.
			iVersionApp = -1;
		}

		// Consulta las preferencias
		String sSQL = "SELECT * FROM tbPreferencias WHERE iKey=1";

		// Pide ejecución
		oCursor = db.ObtenerQuery(sSQL);

		// Si hubo error en la consulta
		if(oCursor==null) {
			db.Cerrar();
		}
		// Si no hay datos, cierra el cursor y la BD
		else if(oCursor.moveToFirst()==false) {
			oCursor.close();
			db.Cerrar();
		} else {

			// Guarda y cierra la bd

			bGuardarLog = oCursor.getInt(oCursor.getColumnIndex("bGuardarLog"))==1;
			bModoAlarmClock = oCursor.getInt(oCursor.getColumnIndex("bModoAlarmClock"))==1;
			iMinutosEntrePosiciones = oCursor.getInt(oCursor.getColumnIndex("iMinutosEntrePosiciones"));
			iSegundosEsperaPosicion = oCursor.getInt(oCursor.getColumnIndex("iSegundosEsperaPosicion"));
			iSegundosMinimoEsperaPosicion = oCursor.getInt(oCursor.getColumnIndex("iSegundosMinimoEsperaPosicion"));
			iSegundosEsperaPosicionContinua = oCursor.getInt(oCursor.getColumnIndex("iSegundosEsperaPosicionContinua"));
			iSegundosMinimosEntreIntervalos = oCursor.getInt(oCursor.getColumnIndex("iSegundosMinimosEntreIntervalos"));
			bActivarWifiParaLocalizacion = oCursor.getInt(oCursor.getColumnIndex("bActivarWifiParaLocalizacion"))==1;
			lRecibiendoLocalizacion = oCursor.getLong(oCursor.getColumnIndex("lRecibiendoLocalizacion"));
			bModoDebug = oCursor.getInt(oCursor.getColumnIndex("bModoDebug"))==1;
			bMostrarUnidadesEnKilometros = oCursor.getInt(oCursor.getColumnIndex("bMostrarUnidadesEnKilometros"))==1;
			sPasswordParaEntrarEnApp = oCursor.getString(oCursor.getColumnIndex("sPasswordParaEntrarEnApp"));
			sPasswordParaEntrarEnAjustes = oCursor.getString(oCursor.getColumnIndex("sPasswordParaEntrarEnAjustes"));
			bHayCirculosCompartiendoUbicacion = oCursor.getInt(oCursor.getColumnIndex("bHayCirculosCompartiendoUbicacion"))==1;
			sAlertasTonoPorDefecto = oCursor.getString(oCursor.getColumnIndex("sAlertasTonoPorDefecto"));
			iAlertasVibracionPorDefecto = oCursor.getInt(oCursor.getColumnIndex("iAlertasVibracionPorDefecto"));
            bOcultarAvisosPocoImportantes = oCursor.getInt(oCursor.getColumnIndex("bOultarAvisosPocoImportantes"))==1;

			oCursor.close();
			db.Cerrar();
		}
	}

	/**
	 * Writes every persisted field back to row iKey=1 and returns true on success. On failure the
	 * database message is kept in sError. Values are concatenated into the SQL, so the text fields
	 * are escaped first.
	 */
	public boolean Salvar() {

		boolean bResultado = false;

		// Escapa los apóstrofos de los textos
		// A password never stored (null) is saved as empty, which also means no password.
		String sPasswordParaEntrarEnAppSinApostrofe = (sPasswordParaEntrarEnApp == null ? "" : sPasswordParaEntrarEnApp).replace("'","''");
		String sPasswordParaEntrarEnAjustesSinApostrofe = (sPasswordParaEntrarEnAjustes == null ? "" : sPasswordParaEntrarEnAjustes).replace("'","''");
		String sAlertasTonoPorDefectoSinApostrofe = sAlertasTonoPorDefecto.replace("'","''");
		String sSQL = "UPDATE tbPreferencias SET "  +
				"bGuardarLog="                      + (bGuardarLog ? "1" : "0") +
				", bModoAlarmClock="                + (bModoAlarmClock ? "1" : "0") +
				", iMinutosEntrePosiciones="        + iMinutosEntrePosiciones +
				", iSegundosEsperaPosicion="        + iSegundosEsperaPosicion +
				", iSegundosMinimoEsperaPosicion="  + iSegundosMinimoEsperaPosicion +
				", iSegundosEsperaPosicionContinua=" + iSegundosEsperaPosicionContinua +
				", iSegundosMinimosEntreIntervalos=" + iSegundosMinimosEntreIntervalos +
				", bActivarWifiParaLocalizacion="   + (bActivarWifiParaLocalizacion ? "1" : "0") +
				", bModoDebug="                     + (bModoDebug ? "1" : "0") +
				", bMostrarUnidadesEnKilometros="   + (bMostrarUnidadesEnKilometros ? "1" : "0") +
				", sPasswordParaEntrarEnApp='"      + sPasswordParaEntrarEnAppSinApostrofe + "'" +
				", sPasswordParaEntrarEnAjustes='"  + sPasswordParaEntrarEnAjustesSinApostrofe + "'" +
				", bHayCirculosCompartiendoUbicacion=" + (bHayCirculosCompartiendoUbicacion ? "1" : "0") +
				", sAlertasTonoPorDefecto='"  		+ sAlertasTonoPorDefectoSinApostrofe + "'" +
				", iAlertasVibracionPorDefecto="   	+ (iAlertasVibracionPorDefecto) +
                ", bOultarAvisosPocoImportantes="   + (bOcultarAvisosPocoImportantes ? "1" : "0") +
				" WHERE iKey=1";

		// Objeto para conexión a base de datos
		clsBaseDeDatos db = new clsBaseDeDatos(Contexto);

		// Ejecuta el update
		if(db.EjecutarSQL(sSQL)==false) {
			sError = db.sUltimoError;
			db.Cerrar();
		}
		// Si no hay errores, cierra la BD y devuelve TRUE
		else {
			db.Cerrar();
			bResultado = true;
		}

		// Devuelve el resultado
		return bResultado;
	}

	/**
	 * Stores either 0 or the current time, in memory and in the database. A failed update only
	 * sets sError; the in-memory value has already changed.
	 */
	void RecibiendoLocalizacion(boolean bRecibiendoLocalizacion) {

		// Si se pide registrar que no se está recibiendo ninguna localización ponga el tiempo a 0
		if(bRecibiendoLocalizacion==false) lRecibiendoLocalizacion = 0;
		// Si se pide fijar, guarda la hora actual
		else lRecibiendoLocalizacion = System.currentTimeMillis();

		// Componee el SQL
		String sSQL = "UPDATE tbPreferencias SET lRecibiendoLocalizacion=" +
				lRecibiendoLocalizacion + " WHERE iKey=1";

		// Objeto para conexión a base de datos
		clsBaseDeDatos db = new clsBaseDeDatos(Contexto);

		// Ejecuta el update
		if(db.EjecutarSQL(sSQL)==false) {
			sError = db.sUltimoError;
		}

		// cierra la BD
		db.Cerrar();
	}



	// Guardar y obtener hora de próxima localización
	void GuardarHoraDeProximaLocalizacion(long lHoraEnMilis) {

		// Añade 2 minutos a la hora a guardar
		lHoraEnMilis += 120000;

		// Compone el SQL de update
		String sSQL = "UPDATE tbSeguridad SET lProximaLocalizacion=" +
					  lHoraEnMilis + " WHERE iKey=1";

		// Objeto para conexión a base de datos
		clsBaseDeDatos db = new clsBaseDeDatos(Contexto);

		// Ejecuta el update
		if(db.EjecutarSQL(sSQL)==false) {
			sError = db.sUltimoError;
		}

		// cierra la BD
		db.Cerrar();
	}

    /**
     * Returns Long.MAX_VALUE when there is no row or the query fails, so callers comparing it with
     * the current time never see the alarm as overdue.
     */
    long ObtenerHoraDeProximaLocalizacion() {

		// Valor por defecto. Una fecha en el futuro como "Long.MAX_VALUE"
		long lHoraProximaLocalizacion = Long.MAX_VALUE;

		// Objeto para conexión a base de datos
		clsBaseDeDatos db = new clsBaseDeDatos(Contexto);

		// Consulta la hora de la próxima localización
		String sSQL = "SELECT * FROM tbSeguridad WHERE iKey=1";
		Cursor oCursor = db.ObtenerQuery(sSQL);

		// Si hubo error en la consulta
		if(oCursor==null) {
			db.Cerrar();
		}
		// Si no hay datos, cierra el cursor y la BD
		else if(oCursor.moveToFirst()==false) {
			oCursor.close();
			db.Cerrar();
		} else {
			// Guarda la hora indicada
			lHoraProximaLocalizacion = oCursor.getLong(oCursor.getColumnIndex("lProximaLocalizacion"));
			// Cierra el cursor y la base de datos
			oCursor.close();
			db.Cerrar();
		}

		// Devuelve el resultado
		return lHoraProximaLocalizacion;
    }

}
