package ixvalio.gps.tracker;

public class clsConstantes
{
    /**
     * Placeholder value. It must be replaced by the real project number before any messaging
     * registration can work.
     */
    public static final String  GCM_SENDER_ID2                          = "YOUR_GCM_SENDER_ID";       // Project-number

    // Datos varios
    public static final int         iMinutosSinPublicidad              = 120 ; // minutos que la publicidad estará desaparecida tras una subscripcion
    public static final int         iDiasDeUsoSinPublicidad            = 15 ; // dias de uso tras instalacion antes de sacar la publicacidad por primera vez

    // Consatntes que determinan el estado actual de la red de datos o wifi
    public static final int         iDatos_Desconectados                = 0 ;
    public static final int         iDatos_Conectados                   = 1 ;
    public static final int         iDatos_EstadoDesconocido            = 2 ;

    public static final int         iWifi_Desconectado                  = 0 ;
    public static final int         iWifi_Conectado                     = 1 ;
    public static final int         iWifi_Desconectandose               = 2 ;

    public static final int         iModoAhorro_Desconocido             = -1 ;
    public static final int         iModoAhorro_Desactivado             = 0 ;
    public static final int         iModoAhorro_Activado                = 1 ;

    // Varios
    static final long               lTiempoActualizacionAlarmaSeguridad = 60 * (60 * 1000) * 12 ;   // 12 horas
    static final int                iAnchoFoto                          = 500 ; // Tamano en pixels
    static final int                iAltoFoto                           = 500 ; // Tamano en pixels
    static final int                iDensidadDeImagen                   = 25 ;
    static final int                iJPGCompression = 50 ;

    /**
     * Stored as a long although the names use an i prefix. 7 days is the short rating reminder and
     * 180 days the long one.
     */
    static final long               iDiasParaRecordarCalificacionCortoPlazo = 7 ;
    static final long               iDiasParaRecordarCalificacionLargoPlazo = 180 ;

    // Valores por defecto
    public static final int iMin_Chars_Passwords                = 4;
    public static final int iMax_Chars_Passwords                = 20;
    public static final int iMax_Chars_Direccion                = 50 ;

    /**
     * Five devices can be used before a subscription is required.
     */
    public static final int         iMax_DispositivosSinSubscripcion         = 5 ; // Num. maximo de dispositivos sin subscripcion
}
