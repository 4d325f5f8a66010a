package ixvalio.gps.tracker;

import android.location.Location;

/**
 * One captured location fix plus the data shared with it.
 */
public class clsPosicion
{
    /**
     * float stores the coordinates with less precision than the double values in clsPerimetro.
     */
    public float dLatitud, dLongitud;   //N: Datos de la posición.
    public String sDireccion;           //N: Dirección de la calle.
    public int iPrecision;              //N: Precisión en metros.
    public int iVelocidad;              //N: Velocidad en m/s.
    public int iBateria;                //N: Porcentaje de batería.
    
    /**
     * Keeps the full Location so fields not copied here stay available.
     */
    Location oLocation;                 //R: Location original, para poder guardar la información no compartida.
    
    public long lFechaHoraPosicion;     //N: FechaHora de la posición.
    long lFechaHoraEntrada;             //R: Fecha y hora de captura de la posición.
    long lFechaHoraUltima;              //R: Fecha y hora de la última posición grabada en el log del usuario.
}
