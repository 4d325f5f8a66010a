// Stand-in: replaces com.google.android.gms.common.api.GoogleApiClient of Play services (not
// available here). Only what clsGeofencing calls: the Builder (addApi, addConnectionCallbacks,
// addOnConnectionFailedListener, build), connect() and the two callback interfaces.
// connect() answers onConnected(null) later on the main looper; a connected client does nothing
// on a second connect().
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
    public interface ConnectionCallbacks
    {
        void onConnected( Bundle bundle ) ;
        void onConnectionSuspended( int iCausa ) ;
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed( ConnectionResult connectionResult ) ;
    }

    // The stand-in has no service to lose, so only the connection callbacks are ever called.
    private final List<ConnectionCallbacks> cConexion ;
    private boolean                         bConectado ;
    private boolean                         bConectando ;

    private GoogleApiClient( Builder oBuilder )
    {
        cConexion = new ArrayList<ConnectionCallbacks>( oBuilder.cConexion ) ;
    }

    public void connect()
    {
        if ( bConectado || bConectando )
            return ;
        bConectando = true ;

        new Handler( Looper.getMainLooper() ).post( new Runnable()
        {
            @Override
            public void run()
            {
                bConectando = false ;
                bConectado  = true ;
                for ( ConnectionCallbacks oCallback : cConexion )
                    oCallback.onConnected( null ) ;
            }
        } ) ;
    }

    public static final class Builder
    {
        private final Context                          oContext ;
        private final List<Api>                        cApis     = new ArrayList<Api>() ;
        private final List<ConnectionCallbacks>        cConexion = new ArrayList<ConnectionCallbacks>() ;
        private final List<OnConnectionFailedListener> cFallos   = new ArrayList<OnConnectionFailedListener>() ;

        public Builder( Context oContext )
        {
            this.oContext = oContext ;
        }

        public Builder addApi( Api oApi )
        {
            cApis.add( oApi ) ;
            return this ;
        }

        public Builder addConnectionCallbacks( ConnectionCallbacks oCallback )
        {
            cConexion.add( oCallback ) ;
            return this ;
        }

        public Builder addOnConnectionFailedListener( OnConnectionFailedListener oListener )
        {
            cFallos.add( oListener ) ;
            return this ;
        }

        /**
         * Builds even with no API added, where the real Builder refuses that with an exception.
         */
        public GoogleApiClient build()
        {
            return new GoogleApiClient( this ) ;
        }
    }
}
