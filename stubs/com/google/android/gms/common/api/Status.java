// Stand-in: replaces com.google.android.gms.common.api.Status of Play services (not available
// here). Only what clsGeofencing calls: isSuccess, hasResolution, getStatusMessage.
package com.google.android.gms.common.api;

import android.app.PendingIntent;

public final class Status
{
    public static final int SUCCESS = 0 ;

    private final int           iCodigo ;
    private final String        sMensaje ;
    private final PendingIntent oResolucion ;

    public Status( int iCodigo, String sMensaje )
    {
        this( iCodigo, sMensaje, null ) ;
    }

    public Status( int iCodigo, String sMensaje, PendingIntent oResolucion )
    {
        this.iCodigo     = iCodigo ;
        this.sMensaje    = sMensaje ;
        this.oResolucion = oResolucion ;
    }

    // Codes of zero or less are successes.
    public boolean isSuccess()
    {
        return iCodigo <= SUCCESS ;
    }

    // Only a status built with a PendingIntent that solves the problem has a resolution.
    public boolean hasResolution()
    {
        return oResolucion != null ;
    }

    public String getStatusMessage()
    {
        return sMensaje ;
    }
}
