/*
 * Wraps the app's SQLite database through SQLiteOpenHelper: the constructor opens one writable
 * connection, retrying on failure, and keeps it in db for the helpers that run statements, queries
 * and transactions. Opening the database runs onCreate on a fresh install, which builds the
 * current schema and seeds tbPreferencias and tbSeguridad with one row each under key 1. On an
 * older install it runs onUpgrade instead, which walks the schema forward one release step at a
 * time. The helpers record failures in sUltimoError instead of throwing, and callers read it
 * through ObtenerError after a false, null or -1 result. After Cerrar, each database helper finds
 * db null and reports an error.
 */
package ixvalio.gps.tracker;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

public class clsBaseDeDatos  extends SQLiteOpenHelper {
	
	/**
	 * Passed to the superclass as the schema version. The highest step in onUpgrade is 30,
	 * matching this value, so a schema change needs a higher number here, a new step in onUpgrade
	 * and the same change in onCreate.
	 */
	static int iVersion = 30;
	
   /**
    * Stays null if every open attempt in the constructor fails, and is set back to null by Cerrar.
    * Each database helper checks this before use.
    */
   private SQLiteDatabase db = null;
   /**
    * Holds the text of the latest failure. It is overwritten on each new failure and is only reset
    * in the constructor.
    */
   public String sUltimoError = "";
   /**
    * Read by onCreate and onUpgrade for logging, the country check and the default notification
    * tone.
    */
   private Context Contexto = null;
   /**
    * Created only inside onCreate and onUpgrade, so HayQueUsarKilometros, which writes to it, must
    * only run after one of those has set it.
    */
   clsLog oLog = null;
 
	/**
	 * getWritableDatabase may run onCreate or onUpgrade, so the schema is current before the
	 * constructor returns. Up to 10 attempts are made, with a 500 ms pause after each failure, so
	 * waiting lasts about 5 seconds at most. If every attempt fails, db stays null and
	 * sUltimoError keeps the last exception text.
	 */
	public clsBaseDeDatos(Context _contexto) {
   
		super(_contexto, "dbIxvalioGpsTracker", null, iVersion);
		
		// Must be assigned before getWritableDatabase below, because onCreate and onUpgrade run
		// inside that call and read Contexto.
		Contexto = _contexto;
         
		sUltimoError = "";
		int iContadorDeIntentos;
         
		//Se reintenta abrir la base de datos hasta 10 veces, esperando medio segundo entre intentos
		for (iContadorDeIntentos=1; iContadorDeIntentos<=10; iContadorDeIntentos++) {
			try {
				db = getWritableDatabase();
				// A successful open skips the pause below, so the pause only follows a failed
				// attempt.
				break;
			} catch (Exception ex) {
				sUltimoError = ex.toString();
			}
			clsGlobal.Sleep(500);
		}
	}
	
	/**
	 * Runs only when no database file exists yet, and builds every table in its latest form, so
	 * none of the onUpgrade steps apply to a fresh install.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		//Cuando esto se ejecuta es porque no hay ninguna versión de la base de datos creada
		
		oLog = new clsLog(Contexto, true);
				
		oLog.Escribir("Creando base de datos");
		oLog.Escribir("Creando tabla tbPreferencias");
		db.execSQL("CREATE TABLE tbPreferencias " +
					 "(iKey INTEGER, " +
					 "bGuardarLog INTEGER, " +
					 "bModoAlarmClock INTEGER, " +
					 "iMinutosEntrePosiciones INTEGER, " +
					 "iSegundosEsperaPosicion INTEGER, " +
					 "iSegundosMinimoEsperaPosicion INTEGER, " +
					 "iSegundosEsperaPosicionContinua INTEGER, " +
					 "iSegundosMinimosEntreIntervalos INTEGER, " +
					 "bActivarWifiParaLocalizacion INTEGER, " +
					 "lRecibiendoLocalizacion LONG, " +
					 "bModoDebug INTEGER, " +
					 "bMostrarUnidadesEnKilometros INTEGER, " +
					 "sPasswordParaEntrarEnApp VARCHAR(20), " +
					 "sPasswordParaEntrarEnAjustes VARCHAR(20), " +
					 "bHayCirculosCompartiendoUbicacion INTEGER, " +
					 "sAlertasTonoPorDefecto VARCHAR(200), " +
					 "iAlertasVibracionPorDefecto INTEGER, " +
					 "bOultarAvisosPocoImportantes INTEGER, " +
					 "PRIMARY KEY (iKey))");
		
		// Booleans are stored as INTEGER 0 or 1 throughout the schema.
		int iMostrarUnidadesEnKilometros = 0;
		String sAux = "";
		String sTono;
		
		if (HayQueUsarKilometros() == true) {
			iMostrarUnidadesEnKilometros =1;
		}
       
				 // The tone string goes into the quoted sAlertasTonoPorDefecto value of the INSERT
				 // below.
				 sTono = clsGlobal.ObtenerTonoDeNotificacion(Contexto);
       
				 sAux  = "INSERT INTO tbPreferencias ";
				 sAux += "(       iKey,     bGuardarLog, bModoAlarmClock, iMinutosEntrePosiciones, iSegundosEsperaPosicion, iSegundosMinimoEsperaPosicion, iSegundosEsperaPosicionContinua, iSegundosMinimosEntreIntervalos, bActivarWifiParaLocalizacion, lRecibiendoLocalizacion, bModoDebug, bMostrarUnidadesEnKilometros,     sPasswordParaEntrarEnApp, sPasswordParaEntrarEnAjustes, bHayCirculosCompartiendoUbicacion, sAlertasTonoPorDefecto, iAlertasVibracionPorDefecto, bOultarAvisosPocoImportantes) VALUES ";
				 // Values are matched to the column list by position, so both lists must change
				 // together. The defaults are: logging and alarm-clock mode off, 10 minutes
				 // between positions, waits of 100, 10, 180 and 20 seconds, Wi-Fi for location on,
				 // debug off, empty passwords, circles sharing on, and vibration on.
				 sAux += "(1,        0,           0,               10,                      100,                     10,                            180,                             20,                              1,                            0,                       0,      " + iMostrarUnidadesEnKilometros + ", '',                       '',                           1,                                 '" + sTono + "',        1,                           0)";
				 db.execSQL(sAux);
		
		
		 oLog.Escribir("Creando tabla tbPosiciones");
		 // The composite key allows one row per device per timestamp, so a second insert with the
		 // same pair is rejected.
		 db.execSQL("CREATE TABLE tbPosiciones (sDeviceId VARCHAR(16), lFechaHora LONG,  dLatitud FLOAT, dLongitud FLOAT, iPrecision INTEGER, iVelocidad INTEGER, iBateria INTEGER, sDireccion VARCHAR(50), PRIMARY KEY (sDeviceId, lFechaHora))");
		
		oLog.Escribir("Creando tabla tbDispositivos");
		db.execSQL("CREATE TABLE tbDispositivos (sDeviceId VARCHAR(16), sAlias VARCHAR(50), bMostrarEnMapa INTEGER, bMostrarEnHistorico INTEGER, bDarFocoAlRefrescarMapa INTEGER, iColorDeRecorrido INTEGER, PRIMARY KEY (sDeviceId))");
		
		oLog.Escribir("Creando tabla tbPerimetrosDelControlador...");
		// As an INTEGER PRIMARY KEY, iPerimetro aliases SQLite's rowid. An insert that omits it
		// gets the next number automatically.
		db.execSQL("CREATE TABLE tbPerimetrosDelControlador (iPerimetro INTEGER PRIMARY KEY ASC, sNombre VARCHAR(100), dLatitud DOUBLE, dLongitud DOUBLE, iRadio INTEGER, bEnUsoEnAlgunaAlarma INTEGER, bTemporal INTEGER)");
		
		oLog.Escribir("Creando tabla tbPerimetrosDelControlado...");
		db.execSQL("CREATE TABLE tbPerimetrosDelControlado (sPerimetro VARCHAR(100))");
		
		oLog.Escribir("Creando tabla tbAlertasPerimetros");
		db.execSQL("CREATE TABLE tbAlertasPerimetros (sDeviceId VARCHAR(16), iPerimetro INTEGER, iEntrarSalir INTEGER, sSonido VARCHAR(200), iVibracion INTEGER, bEliminable INTEGER, iVecesMostrado INTEGER, iDentroFuera INTEGER, bTemporal INTEGER, PRIMARY KEY (sDeviceId, iPerimetro))");
		
		oLog.Escribir("Creando tabla tbAlertasEncendidoApagado");
		db.execSQL("CREATE TABLE tbAlertasEncendidoApagado (sDeviceId VARCHAR(16), iMostrarNotificacion INTEGER, sSonido VARCHAR(200), iVibracion INTEGER, bEliminable INTEGER, iVecesMostrado INTEGER, PRIMARY KEY (sDeviceId))");
		
		oLog.Escribir("Creando tabla tbAlertasBateria");
		db.execSQL("CREATE TABLE tbAlertasBateria (sDeviceId VARCHAR(16), iBateria INTEGER, iMostrarNotificacion INTEGER, sSonido VARCHAR(200), iVibracion INTEGER, bEliminable INTEGER, iVecesMostrado INTEGER, PRIMARY KEY (sDeviceId))");
		
		oLog.Escribir("Creando tabla tbSeguridad");
		db.execSQL("CREATE TABLE tbSeguridad (iKey INTEGER, lProximaLocalizacion LONG, PRIMARY KEY (iKey))");
		
		sAux  = "INSERT INTO tbSeguridad (iKey, lProximaLocalizacion)";
		// Seeds the single row with Long.MAX_VALUE, the same value that release 22 of onUpgrade
		// inserts.
		sAux += " VALUES (1, 9223372036854775807)"; //valor maximo de un long
		db.execSQL(sAux);
		
		oLog.Escribir("Creando tabla tbAvisos");
		db.execSQL("CREATE TABLE tbAvisos (sTexto VARCHAR(200), sAccion VARCHAR(50), sExtra VARCHAR(200))");
		
		oLog.Escribir("Creando tabla tbPosicionesPendientesDeEnvio");
		// Keyed only on the timestamp, so two pending positions with the same lFechaHora cannot
		// both be stored.
		db.execSQL("CREATE TABLE tbPosicionesPendientesDeEnvio (lFechaHora LONG,  dLatitud FLOAT, dLongitud FLOAT, iPrecision INTEGER, iVelocidad INTEGER, iBateria INTEGER, iLocationProviders INTEGER, iMinutosEntrePosiciones INTEGER, iDatosActivados INTEGER, PRIMARY KEY (lFechaHora))");

		oLog.Escribir("Fin de creación de tablas");
	}
	
	/**
	 * Returns false only when clsGlobal reports "US" or "GB", and true for every other country
	 * code. It logs through oLog, so it depends on onCreate having created it first.
	 */
	private boolean HayQueUsarKilometros() {
		
		String sPais = clsGlobal.ObtenerPais(Contexto);
	
		oLog.Escribir("País=" + sPais);
		
		if (sPais.equals("US") || sPais.equals("GB")) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Each step runs when the stored version is below its number, and the steps run in ascending
	 * order. For example, a database at version 20 runs 21, 22, 23, 24, 25, 28, 29 and 30. There
	 * are no steps for 12, 17, 26 or 27. Most steps catch and log their own exception, so a
	 * failing statement skips the rest of that step but later steps still run.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
		//versionAnterior: la version de la base de datos en el dispositivo
		//versionNueva: la version nueva de la base de datos

		oLog = new clsLog(Contexto, true);
		
		oLog.Escribir("Upgrading DB...");
		
		// Databases upgraded this way keep this sAlias column, which the onCreate tbPosiciones
		// lacks. sDireccion arrives later, in release 15.
		if (versionAnterior < 8) {
			try {
				oLog.Escribir("DB release 8");
				String sSQL;
				
				sSQL  = "CREATE TABLE tbPosiciones (sDeviceId VARCHAR(16), sAlias VARCHAR(50), lFechaHora LONG,  dLatitud FLOAT, dLongitud " +
								"FLOAT, iPrecision INTEGER, iVelocidad INTEGER, iBateria INTEGER, PRIMARY KEY (sDeviceId, lFechaHora))";

				db.execSQL(sSQL);
				oLog.Escribir("End release 8");
			} catch (Exception ex) {
				String sError = ex.toString();
				oLog.Escribir(sError);
			}
	   }

	   // The bMostrar column created here is later copied into bMostrarEnMapa and
	   // bMostrarEnHistorico by release 21. iColorRecorrido and iColorFinal are not the
	   // iColorDeRecorrido column that release 14 adds.
	   if (versionAnterior < 9) {
         try {
            oLog.Escribir("DB release 9");
            String sSQL = "CREATE TABLE tbDispositivos (sDeviceId VARCHAR(16), sAlias VARCHAR(50), bMostrar INTEGER, " +
                     "bDarFocoAlRefrescarMapa INTEGER, iColorRecorrido INTEGER, iColorFinal INTEGER, " +
                     "PRIMARY KEY (sDeviceId))";
            db.execSQL(sSQL);
            oLog.Escribir("End release 9");
         } catch (Exception ex) {
            String sError = ex.toString();
            oLog.Escribir(sError);
         }
      }

	   // The bTemporal column that onCreate includes is added to this table later, by release 30.
	   if (versionAnterior < 10) {
         try {
            oLog.Escribir("DB release 10");
				String sSQL = "";
				
				sSQL  = "CREATE TABLE tbPerimetrosDelControlador (iPerimetro INTEGER PRIMARY KEY ASC, sNombre VARCHAR(100), "
							+  "dLatitud DOUBLE, dLongitud DOUBLE, iRadio INTEGER, bEnUsoEnAlgunaAlarma INTEGER)";
				db.execSQL(sSQL);

            oLog.Escribir("End release 10");
				// This runs the same CREATE a second time; the resulting exception is caught and
				// logged here like the other blocks.
				db.execSQL(sSQL);
			} catch (Exception ex) {
				String sError = ex.toString();
				String sErrorExtendido = sError + "...";
				oLog.Escribir(sErrorExtendido);
         }
	   }

      if (versionAnterior < 11) {
         try {
            oLog.Escribir("DB release 11");
				String sSQL = "CREATE TABLE tbAlertasPerimetros (sDeviceId VARCHAR(16), iPerimetro INTEGER, iEntrarSalir INTEGER, " +
								"sSonido VARCHAR(200), iVibracion INTEGER, bEliminable INTEGER, iVecesMostrado INTEGER, iDentroFuera INTEGER, " +
								"PRIMARY KEY (sDeviceId, iPerimetro))";
            db.execSQL(sSQL);
            oLog.Escribir("End release 11");
         } catch(Exception ex) {
            String sError = ex.toString();
            oLog.Escribir(sError);
         }
      }
      
	   if (versionAnterior < 13) {
		   
            try {
               oLog.Escribir("DB release 13");
				
               String sSQL;
				
					oLog.Escribir("Creando tabla tbAlertasEncendidoApagado");
					sSQL = "CREATE TABLE tbAlertasEncendidoApagado (sDeviceId VARCHAR(16), iMostrarNotificacion INTEGER, " +
								"sSonido VARCHAR(200), iVibracion INTEGER, bEliminable INTEGER, iVecesMostrado INTEGER, " +
								"PRIMARY KEY (sDeviceId))";
            
					db.execSQL(sSQL);
				
					oLog.Escribir("Creando tabla tbAlertasBateria");
					// This version of tbAlertasBateria has a bHabilitado column that the onCreate
					// table does not have.
					sSQL = "CREATE TABLE tbAlertasBateria (sDeviceId VARCHAR(16), iBateria INTEGER, bHabilitado INTEGER, iMostrarNotificacion INTEGER, " +
							"sSonido VARCHAR(200), iVibracion INTEGER, bEliminable INTEGER, iVecesMostrado INTEGER, " +
                        "PRIMARY KEY (sDeviceId))";
				
					db.execSQL(sSQL);
            
					oLog.Escribir("End release 13");	    
                } catch(Exception ex) {
               String sError = ex.toString();
					oLog.Escribir(sError);	            
            }
		}

		if (versionAnterior < 14) {
         try {
            oLog.Escribir("DB release 14");
            String sSQL = "";

				sSQL  = "ALTER TABLE tbDispositivos ADD COLUMN iColorDeRecorrido INTEGER";
            db.execSQL(sSQL);

				// The value -16776961 is 0xFF0000FF as a signed ARGB int, the same as Android's
				// Color.BLUE. Every existing device row gets it.
				sSQL  = "UPDATE tbDispositivos SET iColorDeRecorrido=-16776961";  //azul
            db.execSQL(sSQL);
				
            oLog.Escribir("End release 14");
         } catch (Exception ex) {
            String sError = ex.toString();
            oLog.Escribir(sError);
         }
      }
		
	   if (versionAnterior < 15) {
         try {
            oLog.Escribir("DB release 15");
            String sSQL = "";

				sSQL  = "ALTER TABLE tbPosiciones ADD COLUMN sDireccion VARCHAR(50)";
            db.execSQL(sSQL);

				sSQL  = "UPDATE tbPosiciones SET sDireccion=''";
            db.execSQL(sSQL);
				
            oLog.Escribir("End release 15");
         } catch (Exception ex) {
            String sError = ex.toString();
            oLog.Escribir(sError);
         }
      }
	
		if (versionAnterior < 16) {
			try {
				oLog.Escribir("DB release 16");
				String sSQL = "";
				
				sSQL  = "ALTER TABLE tbPreferencias ADD COLUMN bMostrarUnidadesEnKilometros INTEGER";
				db.execSQL(sSQL);
				
				// Upgraded installs get kilometres for every row, unlike onCreate, which picks
				// kilometres or miles from the country.
				sSQL  = "UPDATE tbPreferencias SET bMostrarUnidadesEnKilometros=1";
				db.execSQL(sSQL);
				
				oLog.Escribir("End release 16");
			} catch (Exception ex) {
				String sError = ex.toString();
				oLog.Escribir(sError);
			}
		}
		
	   if (versionAnterior < 18) {
         try {
            oLog.Escribir("DB release 18");
            String sSQL = "";

				// Both password columns are filled with an empty string instead of being left
				// NULL.
				sSQL  = "ALTER TABLE tbPreferencias ADD COLUMN sPasswordParaEntrarEnApp VARCHAR(20)";
            db.execSQL(sSQL);

				sSQL  = "ALTER TABLE tbPreferencias ADD COLUMN sPasswordParaEntrarEnAjustes VARCHAR(20)";
				db.execSQL(sSQL);
				
				sSQL  = "UPDATE tbPreferencias SET sPasswordParaEntrarEnApp=''";
				db.execSQL(sSQL);
				
				sSQL  = "UPDATE tbPreferencias SET sPasswordParaEntrarEnAjustes=''";
				db.execSQL(sSQL);
				
            oLog.Escribir("End release 18");
         } catch (Exception ex) {
            String sError = ex.toString();
            oLog.Escribir(sError);
         }
      }
      
	   if (versionAnterior < 19) {
			try {
				oLog.Escribir("DB release 19");
				String sSQL = "";
				
				sSQL  = "ALTER TABLE tbPreferencias ADD COLUMN bHayCirculosCompartiendoUbicacion INTEGER";
				db.execSQL(sSQL);
				
				sSQL  = "UPDATE tbPreferencias SET bHayCirculosCompartiendoUbicacion=1";
				db.execSQL(sSQL);
				
				oLog.Escribir("End release 19");
			} catch (Exception ex) {
				String sError = ex.toString();
				oLog.Escribir(sError);
			}
		}
		
		if (versionAnterior < 20) {
			try {
				oLog.Escribir("DB release 20");
				String sSQL = "";
				String sTono;
				
				sSQL  = "ALTER TABLE tbPreferencias ADD COLUMN sAlertasTonoPorDefecto VARCHAR(200)";
				db.execSQL(sSQL);
				
				sSQL  = "ALTER TABLE tbPreferencias ADD COLUMN iAlertasVibracionPorDefecto INTEGER";
				db.execSQL(sSQL);
				
				sTono = clsGlobal.ObtenerTonoDeNotificacion(Contexto);
				
				// Uses the same default tone source as onCreate, so upgraded and fresh installs
				// start from the same tone.
				sSQL  = "UPDATE tbPreferencias SET sAlertasTonoPorDefecto='" + sTono + "', iAlertasVibracionPorDefecto=1";
				db.execSQL(sSQL);
				
				oLog.Escribir("End release 20");
			} catch (Exception ex) {
				String sError = ex.toString();
				oLog.Escribir(sError);
			}
		}
		
		if (versionAnterior < 21) {
			try {
				oLog.Escribir("DB release 21");
				String sSQL = "";
				
				sSQL  = "ALTER TABLE tbDispositivos ADD COLUMN bMostrarEnMapa INTEGER";
				db.execSQL(sSQL);
				
				sSQL  = "ALTER TABLE tbDispositivos ADD COLUMN bMostrarEnHistorico INTEGER";
				db.execSQL(sSQL);
				
				// Copies the old single flag into both new columns, so a device that was shown
				// before stays shown on the map and in the history.
				sSQL  = "UPDATE tbDispositivos SET bMostrarEnMapa=bMostrar, bMostrarEnHistorico=bMostrar";
				db.execSQL(sSQL);
				
				oLog.Escribir("End release 21");
			} catch (Exception ex) {
				String sError = ex.toString();
				oLog.Escribir(sError);
			}
		}
		
		// Unlike the surrounding steps, releases 22 and 23 have no try/catch. An exception here
		// leaves onUpgrade and surfaces in the getWritableDatabase call inside the constructor's
		// retry loop.
		if (versionAnterior < 22) {
			oLog.Escribir("DB release 22");
			String sSQL = "";
			
			sSQL = "CREATE TABLE tbSeguridad (iKey INTEGER, lProximaLocalizacion LONG, PRIMARY KEY (iKey))";
			db.execSQL(sSQL);
			
			sSQL  = "INSERT INTO tbSeguridad (iKey, lProximaLocalizacion)";
			sSQL += " VALUES (1, 9223372036854775807)"; //valor maximo de un long
			db.execSQL(sSQL);
			
			oLog.Escribir("End release 22");
			
		}
		
		if (versionAnterior < 23) {
			oLog.Escribir("DB release 23");
			String sSQL = "";
			
			sSQL = "CREATE TABLE tbAvisos (sTexto VARCHAR(200), sAccion VARCHAR(50), sExtra VARCHAR(200))";
			db.execSQL(sSQL);
			
			oLog.Escribir("End release 23");
		}
		
		if (versionAnterior < 24) {
			try {
				oLog.Escribir("DB release 24");
				String sSQL = "";
				
				sSQL  = "ALTER TABLE tbPreferencias ADD COLUMN iSegundosMinimoEsperaPosicion INTEGER";
				db.execSQL(sSQL);
				
				// Besides filling the new column, this turns logging off for existing rows.
				sSQL  = "UPDATE tbPreferencias SET iSegundosMinimoEsperaPosicion=10, bGuardarLog=0";
				db.execSQL(sSQL);
				
				oLog.Escribir("End release 24");
			} catch (Exception ex) {
				String sError = ex.toString();
				oLog.Escribir(sError);
			}
		}
		
		if (versionAnterior < 25) {
			try {
				oLog.Escribir("DB release 25");
				String sSQL = "";
				
				sSQL  = "CREATE TABLE tbPosicionesPendientesDeEnvio " +
						"(lFechaHora LONG,  dLatitud FLOAT, dLongitud FLOAT, iPrecision INTEGER, " +
						"iVelocidad INTEGER, iBateria INTEGER, iLocationProviders INTEGER, " +
						"iMinutosEntrePosiciones INTEGER, iDatosActivados INTEGER, " +
						"PRIMARY KEY (lFechaHora))";
				db.execSQL(sSQL);
				
				oLog.Escribir("End release 25");
			} catch (Exception ex) {
				String sError = ex.toString();
				oLog.Escribir(sError);
			}
		}
		
		if (versionAnterior < 28) {
			try {
				oLog.Escribir("DB release 28");
				String sSQL = "";
				
				sSQL  = "ALTER TABLE tbPreferencias ADD COLUMN bOultarAvisosPocoImportantes INTEGER";
				db.execSQL(sSQL);
				
				sSQL  = "UPDATE tbPreferencias SET bOultarAvisosPocoImportantes=0";
				db.execSQL(sSQL);
				
				oLog.Escribir("End release 28");
			} catch (Exception ex) {
				String sError = ex.toString();
				oLog.Escribir(sError);
			}
		}
		
		if (versionAnterior < 29) {
			try {
				oLog.Escribir("DB release 29");
				String sSQL = "";
				
				sSQL  = "ALTER TABLE tbPreferencias ADD COLUMN bModoAlarmClock INTEGER";
				db.execSQL(sSQL);
				
				sSQL  = "UPDATE tbPreferencias SET bModoAlarmClock=0";
				db.execSQL(sSQL);

				// Logging is switched off again, whatever value release 24 or the user left there.
				sSQL = "UPDATE tbPreferencias SET bGuardarLog=0";
				db.execSQL(sSQL);
				
				oLog.Escribir("End release 29");
			} catch (Exception ex) {
				String sError = ex.toString();
				oLog.Escribir(sError);
			}
		}
		
		if (versionAnterior < 30) {
			try {
				oLog.Escribir("DB release 30");
				String sSQL = "";
				
				sSQL  = "ALTER TABLE tbAlertasPerimetros ADD COLUMN bTemporal INTEGER";
				db.execSQL(sSQL);
				
				sSQL  = "ALTER TABLE tbPerimetrosDelControlador ADD COLUMN bTemporal INTEGER";
				db.execSQL(sSQL);
				
				// Existing alerts and perimeters are marked with bTemporal 0 once both columns
				// exist.
				sSQL  = "UPDATE tbAlertasPerimetros SET bTemporal=0";
				db.execSQL(sSQL);

				sSQL  = "UPDATE tbPerimetrosDelControlador SET bTemporal=0";
				db.execSQL(sSQL);
				
				oLog.Escribir("End release 30");
			} catch (Exception ex) {
				String sError = ex.toString();
				oLog.Escribir(sError);
			}
		}
		
		oLog.Escribir("End upgrading db");
	}
	
   /**
    * Always returns true. It closes the connection only if it is still open, then drops the
    * reference so later helper calls report that the database is not open.
    */
   public boolean Cerrar() {

      if (db != null) {
         
			if (db.isOpen()) {
            db.close();     
		   }
			
         db = null;
      }

      return true;
   }

   /**
    * Returns false with sUltimoError set if db is missing or the statement throws. Only suits
    * statements that return no rows.
    */
   public boolean EjecutarSQL(String strSQL) {

      if (db == null) {
         sUltimoError = "db == null";
         return false;
      }

      try {
         db.execSQL(strSQL);     
      } catch (Exception ex) {
         sUltimoError = ex.toString();
         return false;
      }

      return true;
   }
    
   public String ObtenerError() {
      return sUltimoError;
   }

   /**
    * The returned cursor is open, and the caller must close it when done.
    */
   public Cursor ObtenerQuery(String sSQL) {
      //Devuelve una tabla con el resultado de la consulta
      
      Cursor cur = null;

      if (db == null) {
         sUltimoError = "La base de datos no está abierta. Data base is not open";
      } else {
         try {
            cur = db.rawQuery(sSQL, null);
         } catch (Exception ex) {
				 sUltimoError = ex.toString();
             cur = null;
         }
      }

      // si retorna null es que sUltimoError tiene el mensaje
      return cur;
   }

	/**
	 * Returns -1 on failure and 0 for an empty result. The count comes from running the whole
	 * query, and the cursor is closed before returning.
	 */
	public int ObtenerContadorQuery(String sSQL) {
      //Devuelve la cantidad de registros que devuelve la tabla para la consulta
		Cursor cur;
		int i;
      
      i = -1;

      if (db == null) {
         sUltimoError = "La base de datos no está abierta. Data base is not open";
      } else {
         try {
            cur = db.rawQuery(sSQL, null);
         } catch (Exception ex) {
            sUltimoError = ex.toString();
				return i;
         }

			i = cur.getCount();

			cur.close();
			cur = null;
      }

		// si retorna -1 es que sUltimoError tiene el mensaje
		return i;
	}
	
	/**
	 * Returns false both for an empty result and for a failure, so only sUltimoError can tell the
	 * two apart.
	 */
	public boolean QueryRetornaValores(String sSQL) {
      //Devuelve true si la query tiene valores
		Cursor cur;

		boolean b = false;
      
      if (db == null) {
         sUltimoError = "La base de datos no está abierta. Data base is not open";
      } else {
         try {
            cur = db.rawQuery(sSQL, null);
         } catch (Exception ex) {
            sUltimoError = ex.toString();
				return b;	
         }

			if (cur.getCount() != 0) {
				b = true;
			}

			cur.close();
      }

		return b;
	}
	
	/**
	 * Each call must be matched by exactly one FinalizarTransaccion or CancelarTransaccion on the
	 * same thread.
	 */
	public void IniciarTransaccion () {
		if (db == null) {
			sUltimoError = "La base de datos no está abierta. Data base is not open";
		} else {
			db.beginTransaction();
		}
	}
	
	/**
	 * Marks the transaction successful before ending it, so the changes made since
	 * IniciarTransaccion are committed.
	 */
	public void FinalizarTransaccion () {
		if (db == null) {
			sUltimoError = "La base de datos no está abierta. Data base is not open";
		} else {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}
	
	/**
	 * Ends without marking success, so Android rolls back everything since IniciarTransaccion.
	 */
	public void CancelarTransaccion () {
		if (db == null) {
			sUltimoError = "La base de datos no está abierta. Data base is not open";
		} else {
			db.endTransaction();
		}
	}

	/**
	 * Returns true if the path already exists. Otherwise it returns the result of mkdirs, which
	 * also creates any missing parent directories.
	 */
	public static boolean CrearDirectorio(String sPath) {

		File newdir = new File(sPath);

		if (newdir.exists() == false) {
			return newdir.mkdirs();
		}

		return true;
	}

	/**
	 * Can be called from any thread, because the toast is posted to the main looper. The method
	 * returns before the toast actually appears.
	 */
	public void MostrarToastNuevo(final Context contexto, final String sMensajeNuevo) {
		Handler handler = new Handler(Looper.getMainLooper());
		//el toast se muestra desde el hilo principal
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = null;
				toast = Toast.makeText(contexto, sMensajeNuevo, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}

	
}
