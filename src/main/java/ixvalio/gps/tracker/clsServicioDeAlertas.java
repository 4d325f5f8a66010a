/*
 * Turns stored tracker data into Android notifications for one device per request. onHandleIntent
 * reads a command and a device id from the intent and routes to one of three actions: a test
 * notice, a new-position check (battery first, then perimeters, both using the latest stored
 * position), or a power on/off change. Each handler loads the device row to get its alias and
 * notification id, then reads its alert rules from SQLite. It posts or cancels notices through
 * CrearNotificacion and CancelarNotificacion, and writes iVecesMostrado and iDentroFuera back so
 * the next call knows what was already shown. Errors are logged and shown as toasts posted to the
 * main thread.
 */
package ixvalio.gps.tracker;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;

/**
 * IntentService runs onHandleIntent on one worker thread and handles intents one at a time, so the
 * handlers below never overlap each other. Anything that touches the UI must go through
 * MostrarToast.
 */
public class clsServicioDeAlertas extends IntentService {

    /**
     * These are rebuilt at the start of every onHandleIntent, and every helper below reads them,
     * so the helpers only work once onHandleIntent has set them in the same call.
     */
    Context Contexto;
    clsPreferencias oPreferencias;
    clsLog oLog;

    /**
     * Each base is added to a device's iContador (0 to 9999), so each alert kind gets its own
     * band: battery 10000-19999, perimeter 20000-29999, power 30000-39999.
     */
    final static int NOTIFICACION_ALERTA_BATERIA=10000;
    final static int NOTIFICACION_ALERTA_PERIMETRO=20000;
    final static int NOTIFICACION_ALERTA_ENCENDIDO_APAGADO=30000;
    final static int NOTIFICACION_DE_PRUEBA=99000;

    public clsServicioDeAlertas() {
        super("clsServicioDeAlertas");
    }

    /**
     * Handles one request, chosen by the sComando extra. A missing command becomes an empty string
     * and falls through to the unknown-command log.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Contexto=getApplicationContext();
        oPreferencias=new clsPreferencias(Contexto);
        oLog=new clsLog(this,"AlertService.txt");
        oLog.Escribir("clsServicioDeAlertas.onHandleIntent()");

        String sComando=intent.getStringExtra("sComando");
        String sDeviceId=intent.getStringExtra("sDeviceId");
        if (sComando==null) {sComando="";}
        oLog.Escribir(sComando+" para "+sDeviceId);

        /////  Probar alerta
        if (sComando.equals("Prueba")) {
            // comando  "Prueba"
            clsDispositivo oDispositivoControlado = BuscarDispositivo(sDeviceId);
            // The test notice fires only for a device found in tbDispositivos. Its tag is Prueba
            // plus the id, so although it reuses the battery id number it does not replace a real
            // battery notice, because notices are keyed by tag and id together.
            if (oDispositivoControlado != null) {
                String sAux1 = "Prueba" + sDeviceId;
                CrearNotificacion(sAux1, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_BATERIA,
                        oDispositivoControlado.sAlias, "Linea 2",
                        true,
                        oPreferencias.sAlertasTonoPorDefecto, oPreferencias.iAlertasVibracionPorDefecto, true,
                        "DarFocoADispositivo#" + sDeviceId);
            }

        //////  Nueva posición: Alerta de batería baja y Alerta perimetro
        } else if (sComando.equals("AlertaNuevaPosicion")) {
            // Both position-based checks work from the newest row stored in the database, not from
            // data carried by the intent.
            GestionarAlertaNuevaPosicion(sDeviceId);

        //////  Alerta de encendido / apagado
        } else if (sComando.equals("AlertaCambioDeEstado")) {
            // Extras for a state change. sTipo names the kind of state; iEstado defaults to -1 and
            // lFechaHora to 0 when they are missing.
            String sAux1 = intent.getStringExtra("sTipo");
            int iAux1 = intent.getIntExtra("iEstado", -1);
            String sAux2= intent.getStringExtra("sNombre");
            long lAux1 = intent.getLongExtra("lFechaHora", 0);
            // In debug mode every state change is echoed as a toast before it is handled.
            if (oPreferencias.bModoDebug) {
                MostrarToast("State Changed for " + sDeviceId + "\n" + sAux1 + ", " + iAux1+ ", "+sAux2);
            }
            // Only the power type is handled. The state value goes on unchanged, and the handler
            // treats 1 as on and anything else as off.
            if (sAux1.equals("power")==true) {
                GestionarAlertaEncendidoApagado(sDeviceId, iAux1, lAux1);
            } else {
                oLog.Escribir("Estado no conocido");
            }

        } else {
            oLog.Escribir("Comando no conocido");
        }


    }


    //  Duplica las comillas simples para poder incluir el valor en una sentencia SQL
    private static String EscaparSQL(String sValor) {
        // Example: a value a'b becomes a''b, which SQLite reads back as a single quote inside a
        // '...' literal. Null stays null, and the string concatenation in the callers then inserts
        // the text null.
        if (sValor == null) {
            return null;
        }
        return sValor.replace("'", "''");
    }


    //  Para leer de base de datos los datos del dispositivo
    private clsDispositivo BuscarDispositivo(String sDeviceId) {

        // Loads one device from tbDispositivos. It returns null in three cases: the query fails
        // (the error is logged and toasted), no row matches, or reading a column throws. Otherwise
        // it copies the row into a clsDispositivo and closes the cursor and database before
        // returning.
        oLog.Escribir("BuscarDispositivo 1 '" + sDeviceId + "'");

        clsBaseDeDatos db = new clsBaseDeDatos(this);
        String sSQL;
        // The id is matched with = here, so case and the characters % and _ count literally,
        // unlike the LIKE queries in the alert handlers.
        sSQL="SELECT * FROM tbDispositivos WHERE sDeviceId='"+EscaparSQL(sDeviceId)+"'";
        Cursor c = db.ObtenerQuery(sSQL);
        if (c==null) {
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
            return null;
        }
        if (c.getCount()==0) {
            oLog.Escribir("No hay datos");
            c.close();
            db.Cerrar();
            return null;
        }

        // Only the first matching row is used; any further rows are ignored.
        c.moveToFirst();

        oLog.Escribir("BuscarDispositivo 2");
        try {
            clsDispositivo oDispositivo = new clsDispositivo();
            oDispositivo.sDeviceId=c.getString(c.getColumnIndex("sDeviceId"));
            oDispositivo.sAlias=c.getString(c.getColumnIndex("sAlias"));
            // Each device gets its own notification ids (and so its own PendingIntent)
            oDispositivo.iContador=Math.abs(oDispositivo.sDeviceId.hashCode() % 10000);
            // Integer flags equal to 1 become true; any other stored value becomes false.
            oDispositivo.bMostrarEnMapa=(c.getInt(c.getColumnIndex("bMostrarEnMapa"))==1 ? true : false);
            oDispositivo.bMostrarEnHistorico=(c.getInt(c.getColumnIndex("bMostrarEnHistorico"))==1 ? true : false);
            oDispositivo.bDarFocoAlRefrescarMapa=(c.getInt(c.getColumnIndex("bDarFocoAlRefrescarMapa"))==1 ? true : false);
            oDispositivo.iColorDeRecorrido=c.getInt(c.getColumnIndex("iColorDeRecorrido"));
            c.close();
            db.Cerrar();
            return oDispositivo;
        } catch (Exception e) {
            oLog.Escribir(e.toString());
            return null;
        }
    }


    //////////////////////////////////////////////////////////////////
    //////      AlertaNuevaPosicion
    //////////////////////////////////////////////////////////////////

    private void GestionarAlertaNuevaPosicion(String sDeviceId) {

        // Runs the two checks in a fixed order, battery then perimeters. Both are skipped when the
        // device has no stored position.
        oLog.Escribir("GestionarAlertaNuevaPosicion 1");

        clsPosicion oPosicion;
        oPosicion=LeerUltimaPosicionDeBaseDeDatos(sDeviceId);
        if (oPosicion==null) {
            oLog.Escribir("No hay datos");
            return;
        }

        GestionarAlertaBateria(sDeviceId, oPosicion.iBateria, oPosicion.lFechaHoraPosicion);

        GestionarAlertaPerimetro(sDeviceId, oPosicion.dLatitud, oPosicion.dLongitud, oPosicion.iPrecision, oPosicion.lFechaHoraPosicion);

        oLog.Escribir("GestionarAlertaNuevaPosicion fin");

    }


    //  Para leer de base de datos la última posición del dispositivo
    clsPosicion LeerUltimaPosicionDeBaseDeDatos(String sDeviceId) {

        // Returns the newest tbPosiciones row for the device (ORDER BY lFechaHora DESC LIMIT 1),
        // or null on query failure, no rows, or a read error. The Location built here carries only
        // latitude and longitude, with an empty provider name.
        oLog.Escribir("LeerUltimaPosicionDeBaseDeDatos 1");

        clsBaseDeDatos db = new clsBaseDeDatos(Contexto);
        String sSQL;
        sSQL = "SELECT * FROM tbPosiciones WHERE sDeviceId='" + EscaparSQL(sDeviceId) + "' ORDER BY lFechaHora DESC LIMIT 1";
        Cursor c = db.ObtenerQuery(sSQL);
        if (c == null) {
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
            return null;
        }
        if (c.getCount() == 0) {
            oLog.Escribir("No hay datos");
            c.close();
            db.Cerrar();
            return null;
        }

        c.moveToFirst();

        try {
            clsPosicion oPosicion = new clsPosicion();
            oPosicion.lFechaHoraPosicion = c.getLong(c.getColumnIndex("lFechaHora"));
            oPosicion.dLatitud = c.getFloat(c.getColumnIndex("dLatitud"));
            oPosicion.dLongitud = c.getFloat(c.getColumnIndex("dLongitud"));
            oPosicion.iPrecision = c.getInt(c.getColumnIndex("iPrecision"));
            oPosicion.iVelocidad = c.getInt(c.getColumnIndex("iVelocidad"));
            oPosicion.iBateria = c.getInt(c.getColumnIndex("iBateria"));
            oPosicion.sDireccion = c.getString(c.getColumnIndex("sDireccion"));
            oPosicion.oLocation = new Location("");
            oPosicion.oLocation.setLatitude(oPosicion.dLatitud);
            oPosicion.oLocation.setLongitude(oPosicion.dLongitud);
            c.close();
            db.Cerrar();
            return oPosicion;
        } catch (Exception e) {
            oLog.Escribir(e.toString());
            MostrarToast(e.toString());
            return null;
        }

    }


//////////////////////////////////////////////////////////////////
//////      Alerta Batería
//////////////////////////////////////////////////////////////////

    private void GestionarAlertaBateria(String sDeviceId, int iBateria, long lFechaHoraUniversal) {

        // Battery alert. Each tbAlertasBateria row is a threshold in iBateria, and a rule matches
        // when the reported level is at or below it. The tightest matching threshold supplies
        // sound, vibration and dismissibility. iVecesMostrado stops a threshold firing again until
        // the level rises above every threshold and all counters are reset.
        oLog.Escribir("GestionarAlertaBateria 1 '" + sDeviceId + "' " + iBateria+"%, "+lFechaHoraUniversal);

        String sSQL;
        clsBaseDeDatos db;
        Cursor c;


        // The tag ties the notice to this device, so it can be cancelled later without knowing its
        // text; the numeric id is the device's battery id.
        String sTagNotificacion="IxvalioTrackerViewer#Bateria#"+sDeviceId;

        clsDispositivo oDispositivoControlado = BuscarDispositivo(sDeviceId);
        if (oDispositivoControlado==null) {return;}

        // A level of 0 ends the check before any rule is read, so nothing is posted or cancelled
        // and the counters keep their values.
        if (iBateria ==0) {
            //  Con batería 0 no se gestiona la alerta
            return;
        }

        db = new clsBaseDeDatos(this);
        // Example: with thresholds 15 and 30, a level of 20 matches only 30; a level of 10 matches
        // both, and ASC puts 15 first for moveToFirst. The level is inserted as a bare number.
        // LIKE in SQLite ignores ASCII case and treats % and _ as wildcards.
        sSQL="SELECT * FROM tbAlertasBateria WHERE sDeviceId LIKE '"+EscaparSQL(sDeviceId)+"' AND iMostrarNotificacion=1 AND "+iBateria+"<=iBateria ORDER BY iBateria ASC";

        c = db.ObtenerQuery(sSQL);
        if (c==null) {
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
            return;
        }
        // The level is above every enabled threshold: clear any battery notice still showing and
        // set all of this device's counters back to 0, so the next drop alerts again.
        if (c.getCount()==0) {
            oLog.Escribir("No hay datos. Si hay otra notificacion se cancela");
            c.close();
            CancelarNotificacion(sTagNotificacion, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_BATERIA);
            sSQL = "UPDATE tbAlertasBateria SET iVecesMostrado=0 WHERE sDeviceId LIKE '" + EscaparSQL(sDeviceId) + "'";
            db.EjecutarSQL(sSQL);
            db.Cerrar();
            return;
        }

        c.moveToFirst();

        String sSonido = c.getString(c.getColumnIndex("sSonido"));
        int iVibracion = c.getInt(c.getColumnIndex("iVibracion"));
        // A bEliminable of 1 makes the notice dismissible; otherwise CrearNotificacion marks it
        // ongoing.
        int iAux1 = c.getInt(c.getColumnIndex("bEliminable"));
        boolean bEliminable=false;
        if (iAux1==1) {bEliminable=true;}
        int iVecesMostrado=c.getInt(c.getColumnIndex("iVecesMostrado"));

        // This is fixed at false, so only the once-only branch runs and the repeat branch below is
        // never reached.
        boolean bRepetirNotificacion=false;

        if (bRepetirNotificacion ==false) {
            //  Una única vez
            String sLinea1 = oDispositivoControlado.sAlias + ": " + getString(R.string.BateriaAl) + " " + iBateria + "%";
            String sLinea2 = clsGlobal.FormatearFechaHoraUniversalCorta(this, lFechaHoraUniversal);
            // iVecesMostrado comes from the tightest threshold only. If it is still 0 the notice
            // is posted; otherwise this level was already reported and nothing changes.
            if (iVecesMostrado==0) {
                CrearNotificacion(sTagNotificacion, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_BATERIA, sLinea1, sLinea2,
                        true,
                        sSonido, iVibracion, bEliminable,
                        "DarFocoADispositivo#"+sDeviceId);
                iVecesMostrado++;
                // Marks every threshold at or above the current level as shown, not only the
                // tightest. Example: after a report at 20%, rule 30 is marked. A later 10% matches
                // 15 and 30; rule 15 comes first and is still 0, so one more notice is posted and
                // then both rules are marked.
                sSQL = "UPDATE tbAlertasBateria SET iVecesMostrado=1 WHERE sDeviceId LIKE '" + EscaparSQL(sDeviceId) + "' AND " + iBateria + "<=iBateria";
                db.EjecutarSQL(sSQL);
            }
        } else {
            //  Repetir
            String sLinea1 = oDispositivoControlado.sAlias + ": " + getString(R.string.BateriaAl) + " " + iBateria + "%";
            String sLinea2 = clsGlobal.FormatearFechaHoraUniversalCorta(this, lFechaHoraUniversal);
            CrearNotificacion(sTagNotificacion, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_BATERIA, sLinea1, sLinea2,
                    true,
                    sSonido, iVibracion, bEliminable,
                    "DarFocoADispositivo#"+sDeviceId);
            iVecesMostrado++;
            sSQL = "UPDATE tbAlertasBateria SET iVecesMostrado=" + iVecesMostrado + " WHERE sDeviceId LIKE '" + EscaparSQL(sDeviceId) + "' AND iMin<=" + iBateria + " AND iMax>=" + iBateria;
            db.EjecutarSQL(sSQL);
        }

        c.close();
        db.Cerrar();

    }


//////////////////////////////////////////////////////////////////
//////      Alerta Perimetros
//////////////////////////////////////////////////////////////////
    /*

    Cada dispositivo puede estar dentro/fuera de cero o muchos perímetros.
    Son independientes uno de otros

     */


    private void GestionarAlertaPerimetro(String sDeviceId, double dLatitud, double dLongitud, int iPrecision, long lFechaHoraUniversal) {

        // Perimeter alerts. For each enabled perimeter, decides whether the position is inside,
        // outside, or too uncertain to tell, then acts according to iEntrarSalir: 1 alerts on
        // entry, 2 on exit, 3 on both. iDentroFuera keeps the last decided state (1 inside, 2
        // outside, 0 before the first reading) and iVecesMostrado records whether the current
        // event was notified.
        oLog.Escribir("\n\n\nGestionarAlertaPerimetro 1 '" + sDeviceId + "' posición: " + dLatitud + ", " + dLongitud + ", " + iPrecision + ", " + lFechaHoraUniversal);

        double dDistancia;
        String sSQL;
        clsBaseDeDatos db;
        Cursor c;

        String sTagNotificacion;

        //  Leer datos del controlador
        clsDispositivo oDispositivoControlado = BuscarDispositivo(sDeviceId);
        // Without a device row there is no alias and no id band, so the whole check is skipped.
        if (oDispositivoControlado==null) {return;}

        //  Posición actual (se pretende que sea la última posición leida de base de datos)
        Location oPosicionActual=new Location("");
        oPosicionActual.setLatitude(dLatitud);
        oPosicionActual.setLongitude(dLongitud);

        // Buscamos todos los perímetros asociados a este dispositivo
        db = new clsBaseDeDatos(this);
        // The joined rows give each perimeter's centre, radius and name together with its alert
        // settings. Rows with iEntrarSalir 0 are left out, so a disabled perimeter is neither
        // notified nor cancelled.
        sSQL="SELECT * FROM tbAlertasPerimetros INNER JOIN tbPerimetrosDelControlador ON tbAlertasPerimetros.iPerimetro=tbPerimetrosDelControlador.iPerimetro WHERE tbAlertasPerimetros.sDeviceId='"+EscaparSQL(sDeviceId)+"' AND iEntrarSalir<>0";
        c = db.ObtenerQuery(sSQL);
        if (c==null) {
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
            return;
        }
        // With no enabled perimeter, any perimeter notices already showing are left in place.
        if (c.getCount()==0) {
            oLog.Escribir("No hay perímetros para este Dispositivo");
            //  Aquí no se cancela nada
            c.close();
            db.Cerrar();
            return;
        }

        // The cursor holds at least one row here, so the do/while reads the first row before
        // testing moveToNext. A continue inside the loop also goes through that test and moves on
        // to the next row.
        c.moveToFirst();

        do {

            String sNombre = c.getString(c.getColumnIndex("sNombre"));
            oLog.Escribir("Perímetro '" + sNombre + "'");

            //  Leer datos del perímetro
            int iPerimetro=c.getInt(c.getColumnIndex("iPerimetro"));

            //  Leer datos del Perímetro
            Location oPerimetro = new Location("");
            oPerimetro.setLatitude(c.getDouble(c.getColumnIndex("dLatitud")));
            oPerimetro.setLongitude(c.getDouble(c.getColumnIndex("dLongitud")));

            // Radius and accuracy are added together below, so both must be in the same unit as
            // the computed distance.
            int iRadio=c.getInt(c.getColumnIndex("iRadio"));
            int iEntrarSalir=c.getInt(c.getColumnIndex("iEntrarSalir"));

            int iAux1=c.getInt(c.getColumnIndex("tbAlertasPerimetros.bTemporal"));
            boolean bTemporal=false;
            if (iAux1==1) {bTemporal=true;}

            oLog.Escribir("Coordenadas "+oPerimetro.getLatitude()+"#"+oPerimetro.getLongitude()+"#"+iRadio);
            if (bTemporal==true) {oLog.Escribir("Es temporal");}

            //////////      Calculo la distancia entre los 2 puntos
            dDistancia = clsGlobal.DistanceBetween(oPosicionActual, oPerimetro);
            int iEstaDentroOEstaFuera;
            // The state comes from comparing the circle around the position (radius iPrecision)
            // with the perimeter circle (radius iRadio). Example with iRadio 100: iPrecision 50
            // and distance 120 gives 120 < 150 and 120 <= 200, so inside; distance 160 gives
            // outside. With iPrecision 300, distance 250 is under 400 but over 200, so the state
            // is unknown.
            if (dDistancia < iPrecision+iRadio) {
                // Overlap alone is not enough: the centre must also be within twice the radius
                // before the position counts as inside.
                if (dDistancia > (iRadio * 2)) {
                    oLog.Escribir(sNombre + ": Interseccionan pero No es preciso (" + ((int) dDistancia) + "m vs " + iRadio + "m)");
                    iEstaDentroOEstaFuera=0;
                } else {
                    oLog.Escribir(sNombre + ": Interseccionan  (" + ((int) dDistancia) + "m)");
                    iEstaDentroOEstaFuera=1;  //1=Estoy dentro
                }
            } else {
                oLog.Escribir(sNombre + ": No interseccionan (fDistancia=" + ((int) dDistancia) + ")");
                iEstaDentroOEstaFuera=2; //2=Estoy fuera
            }

            // An unknown state changes nothing for this perimeter: no notice, no cancel and no
            // database update.
            if (iEstaDentroOEstaFuera==0) {continue;}


            // One tag per device and perimeter. All perimeters of a device share the same numeric
            // id, so the tag is what keeps their notices apart.
            sTagNotificacion="IxvalioTrackerViewer#Perimetro#"+sDeviceId+"#"+iPerimetro;
            String sSonido = c.getString(c.getColumnIndex("sSonido"));
            int iVibracion = c.getInt(c.getColumnIndex("iVibracion"));
            iAux1 = c.getInt(c.getColumnIndex("bEliminable"));
            boolean bEliminable=false;
            if (iAux1==1) {bEliminable=true;}
            int iVecesMostrado=c.getInt(c.getColumnIndex("iVecesMostrado"));
            int iDentroFuera=c.getInt(c.getColumnIndex("iDentroFuera"));

            // This is fixed at false, so in each mode below only the once-only branches run.
            boolean bRepetirNotificacion=false;

            // Entry mode: being inside posts the notice once, while being outside clears it and
            // resets the counter so the next entry notifies again.
            if (iEntrarSalir == 1) {
                //  Alerta al entrar en el Perímetro

                if (iEstaDentroOEstaFuera ==1) {
                    //  Dentro del límite
                    String sLinea1 = oDispositivoControlado.sAlias + " " + getString(R.string.EntraEnPerimetro) + " " + sNombre;
                    String sLinea2 = clsGlobal.FormatearFechaHoraUniversalCorta(this, lFechaHoraUniversal);

                    if (bRepetirNotificacion==false) {
                        //  Una única vez
                        if (iVecesMostrado==0) {
                            CrearNotificacion(sTagNotificacion, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_PERIMETRO, sLinea1, sLinea2,
                                    true,
                                    sSonido, iVibracion, bEliminable,
                                    "DarFocoADispositivo#"+sDeviceId);
                            iVecesMostrado++;
                            // Records that the entry was reported and that the device is inside.
                            // Until an outside reading resets the counter, further inside readings
                            // post nothing.
                            sSQL = "UPDATE tbAlertasPerimetros SET iVecesMostrado=1, iDentroFuera=1 WHERE sDeviceId LIKE '" + EscaparSQL(sDeviceId) + "' AND iPerimetro="+iPerimetro;
                            db.EjecutarSQL(sSQL);
                            //  Si ya se creó la notificación no es necesario lanzar de nuevo la misma notificación
                        }
                    } else {
                        //  Repetir
                        CrearNotificacion(sTagNotificacion, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_PERIMETRO, sLinea1, sLinea2,
                                true,
                                sSonido, iVibracion, bEliminable,
                                "DarFocoADispositivo#"+sDeviceId);
                        iVecesMostrado++;
                        sSQL = "UPDATE tbAlertasPerimetros SET iVecesMostrado="+iVecesMostrado+", iDentroFuera=1 WHERE sDeviceId LIKE '" + EscaparSQL(sDeviceId) + "' AND iPerimetro="+iPerimetro;
                        db.EjecutarSQL(sSQL);
                    }

                } else {
                    //  Fuera del limite se cancela la notificacion
                    CancelarNotificacion(sTagNotificacion, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_PERIMETRO);
                    //  Pongo 0 en iVecesMostrado para el caso de que tenga que repetir indefinidas veces
                    sSQL = "UPDATE tbAlertasPerimetros SET iVecesMostrado=0, iDentroFuera=2 WHERE sDeviceId LIKE '" + EscaparSQL(sDeviceId) + "' AND iPerimetro="+iPerimetro;
                    // This runs on every outside reading, not only at the crossing, so the cancel
                    // and the update repeat for as long as the device stays out.
                    db.EjecutarSQL(sSQL);
                }

            } else if (iEntrarSalir == 2) {
                //  Alerta al Salir Perímetro

                if (iEstaDentroOEstaFuera ==2) {
                    //  Fuera del límite
                    String sLinea1 = oDispositivoControlado.sAlias + " " + getString(R.string.SaleDePerimetro) + " " + sNombre;
                    String sLinea2 = clsGlobal.FormatearFechaHoraUniversalCorta(this, lFechaHoraUniversal);

                    if (bRepetirNotificacion==false) {
                        //  Una única vez
                        if (iVecesMostrado==0) {
                            CrearNotificacion(sTagNotificacion, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_PERIMETRO, sLinea1, sLinea2,
                                    true,
                                    sSonido, iVibracion, bEliminable,
                                    "DarFocoADispositivo#" + sDeviceId);
                            iVecesMostrado++;
                            // Exit mode mirrors entry mode: outside posts once and stores
                            // iDentroFuera 2, while inside clears the notice and rearms it.
                            sSQL = "UPDATE tbAlertasPerimetros SET iVecesMostrado=1, iDentroFuera=2 WHERE sDeviceId LIKE '" + EscaparSQL(sDeviceId) + "' AND iPerimetro="+iPerimetro;
                            db.EjecutarSQL(sSQL);
                        }
                    } else {
                        //  Repetir
                        CrearNotificacion(sTagNotificacion, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_PERIMETRO, sLinea1, sLinea2,
                                true,
                                sSonido, iVibracion, bEliminable,
                                "DarFocoADispositivo#" + sDeviceId);
                        iVecesMostrado++;
                        sSQL = "UPDATE tbAlertasPerimetros SET iVecesMostrado=" + iVecesMostrado + ", iDentroFuera=2 WHERE sDeviceId LIKE '" + EscaparSQL(sDeviceId) + "' AND iPerimetro=" + iPerimetro;
                        db.EjecutarSQL(sSQL);
                    }


                    // Es una alerta temporal. Si se ha salido hay que eliminarla
                    if (bTemporal == true) {
                        // A temporal alert is removed once the device is found outside, together
                        // with its perimeter row, whether or not a notice was posted on this
                        // reading.
                        oLog.Escribir("Eliminamos alerta temporal");
                        sSQL = "DELETE FROM tbAlertasPerimetros WHERE sDeviceId LIKE '" + EscaparSQL(sDeviceId) + "' AND iPerimetro=" + iPerimetro;
                        if (db.EjecutarSQL(sSQL) == false) {
                            MostrarToast(db.sUltimoError);
                            oLog.Escribir(db.sUltimoError);
                        }
                        // Removes the perimeter itself by number. A failure in either delete is
                        // toasted and logged but does not stop the loop.
                        sSQL = "DELETE FROM tbPerimetrosDelControlador WHERE iPerimetro=" + iPerimetro;
                        if (db.EjecutarSQL(sSQL) == false) {
                            MostrarToast(db.sUltimoError);
                            oLog.Escribir(db.sUltimoError);
                        }
                    }

                } else {
                    //  Dentro del limite se cancela la notificacion
                    CancelarNotificacion(sTagNotificacion, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_PERIMETRO);
                    //  Pongo =0  para el caso de que tenga que repetir indefinidas veces
                    sSQL = "UPDATE tbAlertasPerimetros SET iVecesMostrado=0, iDentroFuera=1 WHERE sDeviceId LIKE '" + EscaparSQL(sDeviceId) + "' AND iPerimetro="+iPerimetro;
                    db.EjecutarSQL(sSQL);
                }

            } else if (iEntrarSalir == 3) {
                //  Alerta al Entrar/Salir Perímetro

                // The first check (iDentroFuera 0) only records where it is: a notice comes when it crosses.
                if (iDentroFuera == 0) {
                    // Setting iVecesMostrado to 1 here keeps the same state from notifying on the
                    // next reading. This update binds its values as parameters and matches
                    // sDeviceId with =, unlike the LIKE updates elsewhere.
                    db.getWritableDatabase().execSQL("UPDATE tbAlertasPerimetros SET iVecesMostrado=1, iDentroFuera=? WHERE sDeviceId=? AND iPerimetro=?",
                            new Object[] { iEstaDentroOEstaFuera, sDeviceId, iPerimetro });
                    continue;
                }

                //  Tengo que diferenciar si es dentro o fuera
                String sLinea1;
                // The wording follows the state just decided: 1 reads as entering and 2 as
                // leaving; state 0 already left the loop body above.
                if (iEstaDentroOEstaFuera == 1) {
                    sLinea1 = oDispositivoControlado.sAlias + " " + getString(R.string.EntraEnPerimetro) + " " + sNombre;
                } else {
                    sLinea1 = oDispositivoControlado.sAlias + " " + getString(R.string.SaleDePerimetro) + " " + sNombre;
                }

                // A change from the stored state means a new event, so the counter is reset to
                // allow one new notification.
                if (iEstaDentroOEstaFuera!=iDentroFuera) {
                    //  Cambio
                    iVecesMostrado = 0;
                }

                // Example: stored iDentroFuera 1 and iVecesMostrado 1, then a reading of 2. The
                // counter was reset just above, so the else branch posts the leaving notice and
                // stores 2. A second reading of 2 finds the states equal with iVecesMostrado 1 and
                // lands in this empty branch.
                if ((iVecesMostrado != 0) && (bRepetirNotificacion == false)) {
                    //  Solo debo realizar una vez la acción
                    //  En cuanto veo que dentroOfuera es diferente de DentroOfuera se actualiza la base de datos
                    //  No hago nada
                } else {
                    // Si la variable 'DentroOfuera' es diferente se actualiza la notificación y la tabla

                    String sLinea2 = clsGlobal.FormatearFechaHoraUniversalCorta(this, lFechaHoraUniversal);

                    if (bRepetirNotificacion == false) {
                        if (iVecesMostrado==0) {
                            CrearNotificacion(sTagNotificacion, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_PERIMETRO, sLinea1, sLinea2,
                                    true,
                                    sSonido, iVibracion, bEliminable,
                                    "DarFocoADispositivo#" + sDeviceId);
                            iVecesMostrado++;
                            // Stores the new state with the counter at 1, which is what makes the
                            // next identical reading do nothing.
                            sSQL = "UPDATE tbAlertasPerimetros SET iVecesMostrado=1, iDentroFuera=" + iEstaDentroOEstaFuera + " WHERE sDeviceId LIKE '" + EscaparSQL(sDeviceId) + "' AND iPerimetro="+iPerimetro;
                            db.EjecutarSQL(sSQL);
                        }
                    } else {
                        //  Repetir
                        CrearNotificacion(sTagNotificacion, oDispositivoControlado.iContador+ NOTIFICACION_ALERTA_PERIMETRO, sLinea1, sLinea2,
                                true,
                                sSonido, iVibracion, bEliminable,
                                "DarFocoADispositivo#" + sDeviceId);
                        iVecesMostrado++;
                        sSQL = "UPDATE tbAlertasPerimetros SET iVecesMostrado=" + iVecesMostrado + ", iDentroFuera=" + iEstaDentroOEstaFuera + " WHERE sDeviceId LIKE '" + EscaparSQL(sDeviceId) + "' AND iPerimetro=" + iPerimetro;
                        db.EjecutarSQL(sSQL);
                    }

                }

            }

        } while (c.moveToNext());

        oLog.Escribir("GestionarAlertaPerimetro 2");

        // The cursor and database are closed only after every perimeter row has been handled.
        c.close();
        db.Cerrar();

        oLog.Escribir("GestionarAlertaPerimetro fin");

    }

    /////////////////////////////////////////////////////////
    ///////     Alerta encendido / apagado

    private void GestionarAlertaEncendidoApagado(String sDeviceId, int iEstado, long lFechaHoraUniversal) {

        // Power alert driven by the first tbAlertasEncendidoApagado row for the device. ON and OFF
        // notices use separate tags on one shared id, so one can be cancelled while the other is
        // posted. After each call, at most the notice for the new state remains.
        oLog.Escribir("GestionarAlertaEncendidoApagado 1 "+ sDeviceId +" "+iEstado+" "+lFechaHoraUniversal);

        String sTagNotificacionON="IxvalioTrackerViewer#"+sDeviceId+"#ON";
        String sTagNotificacionOFF="IxvalioTrackerViewer#"+sDeviceId+"#OFF";

        clsDispositivo oDispositivoControlado = BuscarDispositivo(sDeviceId);
        if (oDispositivoControlado==null) {return;}

        clsBaseDeDatos db = new clsBaseDeDatos(this);
        String sSQL = "SELECT * FROM tbAlertasEncendidoApagado WHERE sDeviceId LIKE '" + EscaparSQL(sDeviceId) + "'";
        Cursor c = db.ObtenerQuery(sSQL);
        if (c == null) {
            oLog.Escribir(db.ObtenerError());
            MostrarToast(db.ObtenerError());
            db.Cerrar();
            return;
        }

        // With no configuration for the device, both notices are cleared.
        if (c.getCount() == 0) {
            oLog.Escribir("No hay datos. Si hay otra notificación se cancela");
            c.close();
            CancelarNotificacion(sTagNotificacionON, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_ENCENDIDO_APAGADO);
            CancelarNotificacion(sTagNotificacionOFF, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_ENCENDIDO_APAGADO);
            db.Cerrar();
            return;
        }

        c.moveToFirst();

        // 1 means on; every other value, including the -1 default from onHandleIntent, is handled
        // as off.
        if (iEstado==1) {
            //  Encendido
            String sSonido;
            int iVibracion;
            boolean bEliminable;

            // iMostrarNotificacion 0 suppresses the new notice, but the opposite notice is still
            // cancelled below.
            int iMostrarNotificacion = c.getInt(c.getColumnIndex("iMostrarNotificacion"));
            if (iMostrarNotificacion==1) {
                sSonido = c.getString(c.getColumnIndex("sSonido"));
                iVibracion = c.getInt(c.getColumnIndex("iVibracion"));
                bEliminable = (c.getInt(c.getColumnIndex("bEliminable"))==1 ? true : false);

                String sLinea1 = oDispositivoControlado.sAlias + ": " + getString(R.string.Encendido);
                String sLinea2 = clsGlobal.FormatearFechaHoraUniversalCorta(this, lFechaHoraUniversal);

                CrearNotificacion(sTagNotificacionON, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_ENCENDIDO_APAGADO, sLinea1, sLinea2,
                        true,
                        sSonido, iVibracion, bEliminable,
                        "DarFocoADispositivo#"+sDeviceId);
            }
            // Runs whether or not a notice was posted, so an older off notice never stays up next
            // to an on state.
            CancelarNotificacion(sTagNotificacionOFF,oDispositivoControlado.iContador+ NOTIFICACION_ALERTA_ENCENDIDO_APAGADO);
        } else {
            //  Apagado
            String sSonido;
            int iVibracion;
            boolean bEliminable;
            int iMostrarNotificacion = c.getInt(c.getColumnIndex("iMostrarNotificacion"));
            if (iMostrarNotificacion==1) {
                sSonido = c.getString(c.getColumnIndex("sSonido"));
                iVibracion = c.getInt(c.getColumnIndex("iVibracion"));
                bEliminable = (c.getInt(c.getColumnIndex("bEliminable"))==1 ? true : false);

                String sLinea1 = oDispositivoControlado.sAlias + ": " + getString(R.string.Apagado);
                String sLinea2 = clsGlobal.FormatearFechaHoraUniversalCorta(this, lFechaHoraUniversal);

                CrearNotificacion(sTagNotificacionOFF, oDispositivoControlado.iContador + NOTIFICACION_ALERTA_ENCENDIDO_APAGADO, sLinea1, sLinea2,
                        true,
                        sSonido, iVibracion, bEliminable,
                        "DarFocoADispositivo#"+sDeviceId);
            }
            // The same rule in reverse: an off state always clears the on notice.
            CancelarNotificacion(sTagNotificacionON,oDispositivoControlado.iContador+ NOTIFICACION_ALERTA_ENCENDIDO_APAGADO);
        }

        c.close();
        db.Cerrar();

    }







//////////////////////////////////////////////////////////////////
//////      NotificacionCancelar
//////////////////////////////////////////////////////////////////


    //Para cancelar una notificacion
    void CancelarNotificacion(String sTag, int iId) {

        // Removes only the notice with this exact tag and id pair; the same id under another tag
        // is untouched.
        NotificationManager oNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        oNotificationManager.cancel(sTag, iId);
    }











//////////////////////////////////////////////////////////////////
//////      CrearNotificacion
//////////////////////////////////////////////////////////////////


    void CrearNotificacion(String sTag, int iId, String sLinea1, String sLinea2, boolean bMostrarIcono, String sSonido, int iVibrar, boolean bEliminable, String sExtra) {


        ///////////////////////////////////////////////////////////////
        //////      Si la notificacion ya existe la cancelo

        CancelarNotificacion(sTag, iId);

        // The cancel just above drops any notice with the same tag and id, so the one built here
        // is posted fresh rather than updating the old one in place.
        oLog.Escribir("CrearNotificacion 1");
        oLog.Escribir("Tag='"+sTag+"' Id='"+iId+"' Extra='"+sExtra+"'");

        // Build.VERSION.SDK_INT is at least 1 on any device, so the test below never holds and
        // only the NotificationCompat branch further down runs.
        int iIconoAux;

        ///////////////////////////////////////////////////////////////
        //////      Crear la Notificacion con el SDK antiguo

        if (Build.VERSION.SDK_INT <= 0) {

            NotificationManager notManager;
            Notification notif;


            ///////////////////////////////////////////////////
            //  Obtenemos el Notification Manager
            notManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


            ///////////////////////////////////////////////////
            //  Agregamos las propiedades de la notificacion


            //////////////////////////
            //// Icono
            iIconoAux=R.drawable.tracker_notificacion;



            //////////////////////////
            //// Hora
            long lHora = System.currentTimeMillis();



            //////////////////////////
            //// Creamos la notificacion
            notif = new Notification(iIconoAux, sLinea1, lHora);




            //////////////////////////
            ////Intent para abrir la aplicacion
            Intent intent = new Intent(this, ActPrincipal.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


            if (sExtra!=null) {
                intent.putExtra("sExtra", sExtra);
            }

            PendingIntent.getActivity(this, iId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Auto-cancel removes the notice when it is tapped; a non-dismissible notice also gets
            // FLAG_ONGOING_EVENT.
            notif.flags |= Notification.FLAG_AUTO_CANCEL;

            if (bEliminable==false) {
                notif.flags |= Notification.FLAG_ONGOING_EVENT;
            }

            //Esto es para el Sonido
            if (sSonido.length() > 0) {
                // In this branch sSonido is taken as a file path; the builder branch below parses
                // it as a URI string instead.
                notif.sound = Uri.fromFile(new File(sSonido)); //This sound to play
            } else {
                notif.sound = null;
            }

            if (iVibrar == 1) {
                //  1000 vibracion, 500 pausa, 1000 vibracion
                notif.vibrate = new long[]{0, 1000, 500, 1000};
            }


            // Both paths set the same when value; the hidden case also swaps in a transparent
            // icon.
            if (bMostrarIcono==false) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    notif.when = -Long.MAX_VALUE;
                } else {
                    notif.when = Long.MAX_VALUE;
                }
                iIconoAux=R.drawable.icono_transparente;
                notif.icon = iIconoAux;

            } else {
                //  Poner la hora al máximo en el pasado
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    notif.when = -Long.MAX_VALUE;
                } else {
                    notif.when = Long.MAX_VALUE;
                }
            }


            notManager.notify(sTag, iId, notif);


        ///////////////////////////////////////////////////////////////
        //////      Crear la Notificacion con el SDK nuevo
        } else {

            // sLinea1 serves as both ticker and title, and sLinea2 as the body text.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

            //Aquí va el Ticker es decir, el texto de notificación que sale en la barra superior.
            builder.setTicker(sLinea1);
            builder.setContentTitle(sLinea1); //Este es el titulo del mensaje

            //Este es el mensaje que sale en la notificación
            builder.setContentText(sLinea2);

            // Tapping the notice dismisses it.
            builder.setAutoCancel(true);

            // An empty sSonido leaves the builder without a sound. Any other value is parsed as a
            // URI, so it must be a URI string rather than a bare path.
            if (sSonido.length() > 0) {
                //  Estoy asignando otro sonido
                builder.setSound(Uri.parse(sSonido));
            }

            // A non-dismissible notice is marked ongoing, which keeps it from being swiped away.
            if (bEliminable) {
                builder.setOngoing(false);
            } else {
                builder.setOngoing(true);
            }

            //  1 = vibración corta, 2 = vibración larga
            if (iVibrar == 1) {
                // Patterns are a start delay followed by alternating on and off times in
                // milliseconds. A value of 1 gives two 500 ms pulses, 2 gives two 1000 ms pulses,
                // and any other value sets no pattern.
                builder.setVibrate(new long[]{0, 500, 500, 500});
            } else if (iVibrar == 2) {
                builder.setVibrate(new long[]{0, 1000, 500, 1000});
            }


            //////////////////////////////////////////////////////////
            //  Preparo la notificación para que me dirija al activity principal
            Intent intent = new Intent(this, ActPrincipal.class);

            // SINGLE_TOP lets an ActPrincipal already at the top of its task receive the intent
            // through onNewIntent instead of starting another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            if (sExtra!=null) {
                // Every caller in this class passes DarFocoADispositivo# plus the device id here.
                intent.putExtra("sExtra", sExtra);
            }

            // The request code is the notification id. Notices that share an id, such as different
            // perimeters or the ON and OFF notices of one device, get the same PendingIntent.
            // FLAG_UPDATE_CURRENT refreshes its extras with the latest sExtra, which is the same
            // for all of one device's notices.
            PendingIntent oPendingIntent=PendingIntent.getActivity(this, iId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(oPendingIntent); //En este caso al hacer click en la notificación nos lleva a la APP



            //what time to show on the notification
            builder.setWhen(0);




            // bMostrarIcono chooses only the priority here, default or minimum; the icon is the
            // same either way. Every caller in this class passes true. The notice's time was fixed
            // at 0 above rather than the posting time.
            if (bMostrarIcono==true) {
                iIconoAux = R.drawable.tracker_notificacion;
                builder.setSmallIcon(iIconoAux);

                builder.setPriority(Notification.PRIORITY_DEFAULT);  //Prioridad por defecto

            } else {
                //////////////////////////////////////////////////////////////
                ////////    Notificacion de mínima prioridad

                iIconoAux = R.drawable.tracker_notificacion;
                builder.setSmallIcon(iIconoAux);

                builder.setPriority(Notification.PRIORITY_MIN);  //Mínima urgencia

            }


            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The tag and id used here are the pair CancelarNotificacion must receive to remove
            // this notice.
            nm.notify(sTag, iId, builder.build());

        }


    }


    /**
     * Toasts need a thread with a Looper, and onHandleIntent runs on a worker thread, so the
     * message is posted to the main looper. The parameter is final so the Runnable can capture it,
     * and the toast may appear after the intent has finished.
     */
    public void MostrarToast(final String sMensajeNuevo) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast1 = Toast.makeText(clsServicioDeAlertas.this, sMensajeNuevo, Toast.LENGTH_LONG);
                toast1.show();
            }
        });
    }



}
