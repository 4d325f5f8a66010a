// Stand-in: replaces com.google.android.gms.location.Geofence of Play services (not available
// here). Only what the app uses: getRequestId() and the transition constants. Nothing in the app
// builds geofences, so there is no Builder; a caller implements getRequestId() itself.
package com.google.android.gms.location;

public interface Geofence
{
    int GEOFENCE_TRANSITION_ENTER = 1 ;
    int GEOFENCE_TRANSITION_EXIT  = 2 ;
    int GEOFENCE_TRANSITION_DWELL = 4 ;

    String getRequestId() ;
}
