// Stand-in: replaces com.google.android.gms.location.Geofence of Play services (not available
// here). Only what the app uses: getRequestId(), the transition constants, and the Builder that
// clsServicioDeInicio builds its circular geofences with (the host keeps the region it is given).
package com.google.android.gms.location;

public interface Geofence
{
    int  GEOFENCE_TRANSITION_ENTER = 1 ;
    int  GEOFENCE_TRANSITION_EXIT  = 2 ;
    int  GEOFENCE_TRANSITION_DWELL = 4 ;
    long NEVER_EXPIRE              = -1L ;

    String getRequestId() ;

    final class Builder
    {
        private String sRequestId ;
        private double dLatitud, dLongitud ;
        private float  fRadio ;
        private long   lDuracion ;
        private int    iTransiciones ;

        public Builder setRequestId( String sRequestId )
        {
            this.sRequestId = sRequestId ;
            return this ;
        }

        public Builder setCircularRegion( double dLatitud, double dLongitud, float fRadio )
        {
            this.dLatitud  = dLatitud ;
            this.dLongitud = dLongitud ;
            this.fRadio    = fRadio ;
            return this ;
        }

        public Builder setExpirationDuration( long lDuracion )
        {
            this.lDuracion = lDuracion ;
            return this ;
        }

        public Builder setTransitionTypes( int iTransiciones )
        {
            this.iTransiciones = iTransiciones ;
            return this ;
        }

        /**
         * Builds with any field left unset, where the real Builder throws IllegalArgumentException
         * for a missing request id, region, transitions or expiration.
         */
        public Geofence build()
        {
            final String sId = sRequestId ;
            final String sTexto = "Geofence[" + sRequestId + " " + dLatitud + "," + dLongitud + " r=" + fRadio
                    + " transiciones=" + iTransiciones + " duracion=" + lDuracion + "]" ;
            return new Geofence()
            {
                @Override
                public String getRequestId()
                {
                    return sId ;
                }

                @Override
                public String toString()
                {
                    return sTexto ;
                }
            } ;
        }
    }
}
