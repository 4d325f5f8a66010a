// Stand-in: replaces com.google.android.gms.location.GeofencingEvent of Play services (not
// available here). Only what clsGeofencingServicio calls: fromIntent, hasError, getErrorCode,
// getGeofenceTransition, getTriggeringGeofences.
// The real host delivers the event in extras of its own; this stand-in reads the extras named by
// EXTRA_TRANSITION (int), EXTRA_REQUEST_IDS (String[]) and EXTRA_ERROR_CODE (int). For tests,
// buildIntent(transition, requestIds...) makes such an intent (it may be started as is, or given as
// fill-in to the registered PendingIntent, see LocationServices.getRegisteredPendingIntent).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent
{
    public static final String EXTRA_TRANSITION  = "com.google.android.gms.location.stand_in.TRANSITION" ;
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.stand_in.REQUEST_IDS" ;
    public static final String EXTRA_ERROR_CODE  = "com.google.android.gms.location.stand_in.ERROR_CODE" ;

    private final boolean        bError ;
    private final int            iCodigoDeError ;
    private final int            iTransicion ;
    private final List<Geofence> cGeofences ;

    private GeofencingEvent( boolean bError, int iCodigoDeError, int iTransicion, List<Geofence> cGeofences )
    {
        this.bError         = bError ;
        this.iCodigoDeError = iCodigoDeError ;
        this.iTransicion    = iTransicion ;
        this.cGeofences     = cGeofences ;
    }

    /** Null when the intent carries no geofencing event. */
    public static GeofencingEvent fromIntent( Intent intent )
    {
        if ( intent == null || ( !intent.hasExtra( EXTRA_TRANSITION ) && !intent.hasExtra( EXTRA_ERROR_CODE ) ) )
            return null ;

        List<Geofence> cGeofences = new ArrayList<Geofence>() ;
        String[] cIds = intent.getStringArrayExtra( EXTRA_REQUEST_IDS ) ;
        if ( cIds != null )
            for ( final String sId : cIds )
                cGeofences.add( new Geofence()
                {
                    @Override
                    public String getRequestId()
                    {
                        return sId ;
                    }
                } ) ;

        return new GeofencingEvent( intent.hasExtra( EXTRA_ERROR_CODE ),
                                    intent.getIntExtra( EXTRA_ERROR_CODE, -1 ),
                                    intent.getIntExtra( EXTRA_TRANSITION, -1 ),
                                    cGeofences ) ;
    }

    public boolean hasError()
    {
        return bError ;
    }

    public int getErrorCode()
    {
        return iCodigoDeError ;
    }

    public int getGeofenceTransition()
    {
        return iTransicion ;
    }

    public List<Geofence> getTriggeringGeofences()
    {
        return cGeofences ;
    }

    /** For tests: the intent the host would deliver for that transition of those geofences. */
    public static Intent buildIntent( int iTransicion, String... cRequestIds )
    {
        return new Intent()
                .putExtra( EXTRA_TRANSITION, iTransicion )
                .putExtra( EXTRA_REQUEST_IDS, cRequestIds ) ;
    }
}
