/*
 * Holds the state kept for one tracked device: its identity, picture and track styling, last
 * position, map marker, circle and animator, power-saving and connectivity status, and
 * subscription counters. Its only behaviour is a static check on alias length.
 */
package ixvalio.gps.tracker;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

public class clsDispositivo
{
    String          sDeviceId ;
    String          sAlias ;
    int             iRegistroFCM ;

    Bitmap          bmpImagen = null ;
    String          sKeywordDeImagen = "" ;
    boolean         bPuedenModificarFoto = true ;
    Bitmap          bmpMarcadorDeRecorrido ;
    int             iColorDeRecorrido ;

    clsPosicion     oPosicion = null ;
    int             iLocationProviders ;
    /**
     * Starts as unknown (-1) until a real power-saving state is assigned.
     */
    int             iModoAhorro = clsConstantes.iModoAhorro_Desconocido ;
    int             iIgnoraEstaAppLaOptimizacion = -1 ;
    String          sAppsConflictivas = "" ;

    long            lFechaCreacion = 0 ;
    int             iContador ;
    boolean         bErrorEnAlarmManager ;
    /**
     * The map objects start as null until a marker or circle has been drawn for this device.
     */
    Marker          oUltimoMarcador = null ;
    Circle          oUltimoCirculo = null ;
    ObjectAnimator  oMarkerAnimator ;

    int             iSubscripcionesRegalo = 0 ;
    int             iSubscripcionesCompradas = 0 ;

    int             iDatosActivados ;
    long            lAplazarPublicidadHasta = 0 ;   // No aplicar publicidad hasta esta fecha

    boolean         bMostrarEnMapa = true ;             // Indica si mostrar o no marcador en el mapa

    boolean         bMostrarEnHistorico = true ;        // Indica si mostrar o no la marca en el historico
    int             iTipoDeVersion ;
    boolean         bEstaHabilitadoEnAlgunCirculo = false ;
    boolean         bDarFocoAlRefrescarMapa = true ;

    /**
     * Accepts aliases of 1 to 30 characters, with length counted in UTF-16 units. A null alias
     * throws NullPointerException.
     */
    static public boolean EsAliasValido( String _sAlias )
    {
        if ( (_sAlias.length() == 0) || (_sAlias.length() > 30) )
            return ( false ) ;
        return ( true ) ;
    }

} // fin class clsDispositivo
