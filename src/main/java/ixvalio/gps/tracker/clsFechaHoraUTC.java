/*
 * Pins a universal timestamp received as text to the device clock at construction time, then turns
 * later universal timestamps into device-local ones. Both values are converted to milliseconds
 * through clsGlobal so that only the elapsed difference is applied. The two-argument constructor
 * also writes each step to "UTC.txt".
 */
package ixvalio.gps.tracker;

import android.content.Context;

public class clsFechaHoraUTC
{
    long                lFechaHoraUniversalUTC ;
    long                lFechaHoraMilisUTC ;
    long                lFechaHoraMilisLocal ;
    long                lFechaHoraUniversalLocal ;
    clsLog              oLog = null ;

    public clsFechaHoraUTC( String sFechaHoraUTC )
    {
        // A non-numeric string throws NumberFormatException, so no object is built.
        lFechaHoraUniversalUTC = Long.parseLong( sFechaHoraUTC ) ;
        lFechaHoraMilisUTC = clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos( lFechaHoraUniversalUTC ) ;
        // The local clock is read once here; later conversions are measured from this instant.
        lFechaHoraMilisLocal = System.currentTimeMillis() ;
        lFechaHoraUniversalLocal = clsGlobal.ObtenerFechaHoraUniversal( lFechaHoraMilisLocal ) ;
    }

    public clsFechaHoraUTC( String sFechaHoraUTC, Context oContexto )
    {
        oLog = new clsLog( oContexto, "UTC.txt" ) ;
        lFechaHoraUniversalUTC = Long.parseLong( sFechaHoraUTC ) ;
        lFechaHoraMilisUTC = clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos( lFechaHoraUniversalUTC ) ;
        lFechaHoraMilisLocal = System.currentTimeMillis() ;
        lFechaHoraUniversalLocal = clsGlobal.ObtenerFechaHoraUniversal( lFechaHoraMilisLocal ) ;

        if ( oLog != null )
        {
            oLog.Escribir( "" );
            oLog.Escribir( "Constructor:" );
            oLog.Escribir( "UTC=" + lFechaHoraUniversalUTC );
            oLog.Escribir( "Loc=" + lFechaHoraUniversalLocal );
        }

    }

    /**
     * Example: if the anchor was UTC 1000 ms and local 5000 ms, a new UTC value of 4000 ms gives a
     * difference of 3000 and a local time of 8000 ms, which is then converted back to universal
     * form.
     */
    public long ObtenerHoraLocalEquivalente( long lFechaHoraUniversalUTC_Nueva )
    {
        long            lFechaHoraMilisUTC_Nueva ;
        long            lDiferenciaEnMilisegundos ;
        long            lFechaHoraMilisLocal_Nueva ;
        long            lFechaHoraUniversalLocal_Nueva ;

        lFechaHoraMilisUTC_Nueva = clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos( lFechaHoraUniversalUTC_Nueva ) ;
        lDiferenciaEnMilisegundos = lFechaHoraMilisUTC_Nueva - lFechaHoraMilisUTC ;

        lFechaHoraMilisLocal_Nueva = lFechaHoraMilisLocal + lDiferenciaEnMilisegundos ;
        lFechaHoraUniversalLocal_Nueva = clsGlobal.ObtenerFechaHoraUniversal( lFechaHoraMilisLocal_Nueva ) ;

        // oLog is set only by the constructor that takes a Context, so objects built from the
        // string alone log nothing.
        if ( oLog != null )
        {
            oLog.Escribir( "" );
            oLog.Escribir( "Conversor:" );
            oLog.Escribir( "UTC=" + lFechaHoraUniversalUTC_Nueva );
            oLog.Escribir( "Loc=" + lFechaHoraUniversalLocal_Nueva );
        }

        return ( lFechaHoraUniversalLocal_Nueva ) ;
    }

} // clsFechaHoraUTC
