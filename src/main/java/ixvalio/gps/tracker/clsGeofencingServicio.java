package ixvalio.gps.tracker;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Arrays;

// ============================================================================================
// Este SERVicio recibe las notificaiones de entradas/salidas en las area definidas por el
// usuario para el Geofencing.
// Cuando recibe una de estas, programa una alarma para localizarse en breve.
// ============================================================================================

public class clsGeofencingServicio extends IntentService
{
    clsLog oLog ;
    clsLog oLogResumen ;

    public clsGeofencingServicio()
    {
        super("ReceiveGeofenceTransitionIntentService");
    }

    /**
     * A log is opened on every intent. Events that fail to parse, and transitions other than
     * enter, dwell or exit, are ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        oLog = new clsLog( this, "Geofencing.txt") ;
        oLog.Escribir( "ReceiveGeofenceTransitionIntentService.onHandleIntent" );

        oLogResumen = new clsLog( this, "GeofencingResumen.txt") ;

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event != null)
        {
            if (event.hasError())
                onError(event.getErrorCode());
            else
            {
                int transition = event.getGeofenceTransition();

                if (
                       ( transition == Geofence.GEOFENCE_TRANSITION_ENTER  )
                    || ( transition == Geofence.GEOFENCE_TRANSITION_DWELL  )
                    || ( transition == Geofence.GEOFENCE_TRANSITION_EXIT   ) )
                {
                    // The triggering geofence request ids are collected only so they can be
                    // logged.
                    String[] geofenceIds = new String[event.getTriggeringGeofences().size()];
                    for (int index = 0; index < event.getTriggeringGeofences().size(); index++)
                        geofenceIds[index] = event.getTriggeringGeofences().get(index).getRequestId();

                    // DWELL is handled exactly like ENTER. Every transition schedules the same
                    // positioning alarm.
                    if (
                           ( transition == Geofence.GEOFENCE_TRANSITION_ENTER  )
                        || ( transition == Geofence.GEOFENCE_TRANSITION_DWELL  ) )
                        onEnteredGeofences(geofenceIds);
                    else if ( transition == Geofence.GEOFENCE_TRANSITION_EXIT   )
                        onExitedGeofences(geofenceIds);
                }
            }
        } // if (event != null)

    } // De onHandleIntent

    protected void onEnteredGeofences(String[] geofenceIds)
    {
        oLog.Escribir( "onEnteredGeofences " + Arrays.toString(geofenceIds));
        oLogResumen.Escribir( "onEnteredGeofences " + Arrays.toString(geofenceIds));

        // First location in 5 s, then repeating every 120 s.
        CrearAlarmaPosicionamiento( 5, 120 ) ;
    }

    protected void onExitedGeofences(String[] geofenceIds)
    {
        oLog.Escribir( "onExitedGeofences " + Arrays.toString(geofenceIds));
        oLogResumen.Escribir( "onExitedGeofences" + Arrays.toString(geofenceIds));

        CrearAlarmaPosicionamiento( 5, 120 ) ;
    }

    protected void onError(int errorCode)
    {
        oLog.Escribir( "onError " + errorCode);
    }


    //--------------------------------------------------------------------------------
    // FUNCION: CrearAlarmaPosicionamiento
    //
    // DESCRIPCION: Crea una alarma para que se ejecute en XX segundos
    //              y al cabo de YY segundos
    //
    //--------------------------------------------------------------------------------
    void CrearAlarmaPosicionamiento(int iSegundosDePrimeraEspera, int iSegundosDeProximaEspera )
    {
        oLog.Escribir("CrearAlarmaPosicionamiento para dentro de " + iSegundosDePrimeraEspera + "sg, y luego para " + iSegundosDeProximaEspera + " sg") ;

        long                    lHoraEnMilis ;
        clsPreferencias         oPreferencias ;

        // Lanzamos una alarma para localizarse dentro de iSegundosDePrimeraEspera segundos
        // ..Para ello, calculamos la hora en milis
        lHoraEnMilis = System.currentTimeMillis() + (1000 * iSegundosDePrimeraEspera) ;
        clsGlobal.EstablecerAlarmaParaLocalizarse( this,  lHoraEnMilis, iSegundosDeProximaEspera ) ;

        // Guardamos esta hora de la alarma en el archivo de Preferencias
        oPreferencias = new clsPreferencias( this ) ;
        oPreferencias.GuardarHoraDeProximaLocalizacion( lHoraEnMilis ) ;

        oLog.Escribir("CrearAlarmaPosicionamiento fin") ;
    }




} // fin clsGeofencingServicio
