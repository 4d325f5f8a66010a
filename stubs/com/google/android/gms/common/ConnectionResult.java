// Stand-in: replaces com.google.android.gms.common.ConnectionResult of Play services (not available
// here). Only what clsGeofencing calls: the error code of a failed connection.
package com.google.android.gms.common;

public class ConnectionResult
{
    private final int iCodigoDeError ;

    public ConnectionResult( int iCodigoDeError )
    {
        this.iCodigoDeError = iCodigoDeError ;
    }

    public int getErrorCode()
    {
        return iCodigoDeError ;
    }
}
