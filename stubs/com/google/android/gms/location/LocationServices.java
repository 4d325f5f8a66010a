// Stand-in: replaces com.google.android.gms.location.LocationServices of Play services (not
// available here). Only API and GeofencingApi. The geofences are kept in this process, each with
// the PendingIntent it was registered with: adding one replaces a geofence of the same request id,
// removing by PendingIntent drops every geofence registered with it. Both answer a successful
// Status through the PendingResult.
// For tests (the real host would watch the geofences): getRegisteredGeofences() and
// getRegisteredPendingIntent(requestId).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocationServices
{
    public static final Api API = new Api( "LocationServices.API" ) ;

    public static final GeofencingApi GeofencingApi = new GeofencingApi()
    {
        @Override
        public PendingResult<Status> addGeofences( GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent )
        {
            synchronized ( cRegistros )
            {
                for ( Geofence oGeofence : geofences )
                {
                    Quitar( oGeofence.getRequestId(), null ) ;
                    cRegistros.add( new Registro( oGeofence, pendingIntent ) ) ;
                }
            }
            return new PendingResult<Status>( new Status( Status.SUCCESS, "SUCCESS" ) ) ;
        }

        @Override
        public PendingResult<Status> removeGeofences( GoogleApiClient client, PendingIntent pendingIntent )
        {
            synchronized ( cRegistros )
            {
                Quitar( null, pendingIntent ) ;
            }
            return new PendingResult<Status>( new Status( Status.SUCCESS, "SUCCESS" ) ) ;
        }
    } ;

    private static final class Registro
    {
        final Geofence      oGeofence ;
        final PendingIntent oPendingIntent ;

        Registro( Geofence oGeofence, PendingIntent oPendingIntent )
        {
            this.oGeofence      = oGeofence ;
            this.oPendingIntent = oPendingIntent ;
        }
    }

    private static final List<Registro> cRegistros = new ArrayList<Registro>() ;

    // Drops the registrations with that request id, or with that PendingIntent.
    private static void Quitar( String sRequestId, PendingIntent oPendingIntent )
    {
        Iterator<Registro> it = cRegistros.iterator() ;
        while ( it.hasNext() )
        {
            Registro oRegistro = it.next() ;
            if ( sRequestId != null ? sRequestId.equals( oRegistro.oGeofence.getRequestId() )
                                    : oRegistro.oPendingIntent.equals( oPendingIntent ) )
                it.remove() ;
        }
    }

    /** For tests: a copy of the geofences registered now, in the order they were added. */
    public static List<Geofence> getRegisteredGeofences()
    {
        List<Geofence> cGeofences = new ArrayList<Geofence>() ;
        synchronized ( cRegistros )
        {
            for ( Registro oRegistro : cRegistros )
                cGeofences.add( oRegistro.oGeofence ) ;
        }
        return cGeofences ;
    }

    /** For tests: the PendingIntent a geofence was registered with, or null if it is not registered. */
    public static PendingIntent getRegisteredPendingIntent( String sRequestId )
    {
        synchronized ( cRegistros )
        {
            for ( Registro oRegistro : cRegistros )
                if ( sRequestId != null && sRequestId.equals( oRegistro.oGeofence.getRequestId() ) )
                    return oRegistro.oPendingIntent ;
        }
        return null ;
    }
}
