// Stand-in: replaces com.google.android.gms.location.GeofencingApi of Play services (not
// available here). Only the two calls clsGeofencing makes.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public interface GeofencingApi
{
    PendingResult<Status> addGeofences( GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent ) ;

    PendingResult<Status> removeGeofences( GoogleApiClient client, PendingIntent pendingIntent ) ;
}
