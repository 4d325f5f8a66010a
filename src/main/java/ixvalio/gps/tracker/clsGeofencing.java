/*
 * Registers a list of geofences with Google Play location services. registerGeofences stores the
 * list and starts a GoogleApiClient connection, and the actual work happens later in onConnected.
 * There it first removes every geofence tied to the PendingIntent, then adds the new list.
 * Outcomes go to an optional GeofencingRegistererCallbacks, which must be set before the
 * connection completes to receive them. Transitions are delivered to clsGeofencingServicio.
 */
package ixvalio.gps.tracker;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.List;

public class clsGeofencing implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    clsLog                  oLog ;
    private Context         oContext ;
    private List<Geofence>  cGeoperimetros ;
    private GoogleApiClient oGoogleApiClient ;
    private PendingIntent   oPendingIntent ;
    private GeofencingRegistererCallbacks oGeofencingRegistererCallbacks;

    public clsGeofencing(Context context)
    {
        this.oContext = context;
        oLog = new clsLog( oContext, "Geofencing.txt" ) ;
        oLog.Escribir( "clsGeofencing" );
    }

    public void setGeofencingCallback( GeofencingRegistererCallbacks _oGeofencingRegistererCallbacks )
    {
        oGeofencingRegistererCallbacks = _oGeofencingRegistererCallbacks;
        oLog.Escribir( "setGeofencingCallback" );
    }


    public void registerGeofences(List<Geofence> _cGeoperimetros)
    {
        oLog.Escribir( "registerGeofences 1" );
        // The list is kept by reference and read only in onConnected, so changing it before the
        // connection completes changes what gets registered, and a null list throws there.
        cGeoperimetros = _cGeoperimetros;

        oGoogleApiClient = new GoogleApiClient.Builder( oContext )
                .addApi( LocationServices.API )
                .addConnectionCallbacks( this )
                .addOnConnectionFailedListener(this)
                .build() ;

        oGoogleApiClient.connect();
        oLog.Escribir( "registerGeofences fin. Esperando a 'onConnected'.." );
    }

    @Override
    public void onConnected( Bundle bundle )
    {
        oLog.Escribir( "onConnected" );
        if ( oGeofencingRegistererCallbacks != null )
            oGeofencingRegistererCallbacks.onApiClientConnected();

        // The same PendingIntent is used for removal and addition, so geofences registered before
        // with an equivalent intent are replaced rather than piled up.
        oPendingIntent = createRequestPendingIntent() ;

        // Eliminamos todos los anteriores geoperimetros
        oLog.Escribir( "Eliminando los anteriores GeoPerímetros..." );
        LocationServices.GeofencingApi.removeGeofences(oGoogleApiClient, oPendingIntent) ;

        // An empty list therefore just clears all geofences registered through this intent.
        if ( cGeoperimetros.size() == 0 )
            oLog.Escribir( "No hay geoperímetros nuevos. Salimos.");
        else
        {
            oLog.Escribir( "Registrando geoperímetros..." );
            PendingResult<Status> pendingResult = LocationServices.GeofencingApi.addGeofences( oGoogleApiClient, cGeoperimetros, oPendingIntent );
            pendingResult.setResultCallback( new ResultCallback<Status>()
            {
                @Override
                public void onResult(Status status)
                {
                    // Only success reaches the callback; a resolvable or plain failure is only
                    // logged.
                    if (status.isSuccess())
                    {
                        oLog.Escribir( "Successfully registered" );
                        if ( oGeofencingRegistererCallbacks != null )
                            oGeofencingRegistererCallbacks.onGeofencesRegisteredSuccessful() ;
                    }
                    else if (status.hasResolution())
                    {
                        oLog.Escribir("onResult status.hasResolution") ;
                    }
                    else
                    {
                        oLog.Escribir("Registering failed: " + status.getStatusMessage() ) ;
                    }
                }
            });
        }

    }

    @Override
    public void onConnectionSuspended(int i)
    {
        oLog.Escribir( "onConnectionSuspended " + i );
        if ( oGeofencingRegistererCallbacks != null )
            oGeofencingRegistererCallbacks.onApiClientSuspended();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        oLog.Escribir( "onConnectionFailed " + connectionResult.getErrorCode() );
        if ( oGeofencingRegistererCallbacks != null )
            oGeofencingRegistererCallbacks.onApiClientConnectionFailed( connectionResult );
    }

    /**
     * Returns the cached intent once onConnected has run, otherwise builds an equivalent one.
     */
    public PendingIntent getRequestPendingIntent()
    {
        return createRequestPendingIntent();
    }

    private PendingIntent createRequestPendingIntent()
    {
        PendingIntent oPendingIntent ;

        if ( this.oPendingIntent != null )
            oPendingIntent = this.oPendingIntent;
        else
        {
            Intent intent = new Intent(oContext, clsGeofencingServicio.class);
            // Request code 0 and the same target service make every call yield the same
            // PendingIntent token; FLAG_UPDATE_CURRENT keeps it and replaces its extras.
            oPendingIntent = PendingIntent.getService( oContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );
        }

        return oPendingIntent;
    }

    /**
     * Callback for listening to events that happen while connecting to android Location Services
     */
    public interface GeofencingRegistererCallbacks
    {
        /**
         * Called at the start of onConnected, before the old geofences are removed.
         */
        void onApiClientConnected() ;
        void onApiClientSuspended() ;
        void onApiClientConnectionFailed( ConnectionResult connectionResult ) ;
        /**
         * Called only when addGeofences reports success, never for an empty list.
         */
        void onGeofencesRegisteredSuccessful() ;
    }

} // De clsGeofencing
