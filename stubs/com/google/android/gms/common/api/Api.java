// Stand-in: replaces com.google.android.gms.common.api.Api of Play services (not available here).
// Only a named token that GoogleApiClient.Builder.addApi takes (LocationServices.API).
package com.google.android.gms.common.api;

public final class Api
{
    private final String sNombre ;

    public Api( String sNombre )
    {
        this.sNombre = sNombre ;
    }

    @Override
    public String toString()
    {
        return sNombre ;
    }
}
