package ixvalio.gps.tracker;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

/**
 * A circular area on the map, with its centre in degrees and its radius in iRadio.
 */
public class clsPerimetro
{
    public int iPerimetro;      //N: Id del perímetro en la lista de perímetros.
    public double dLatitud;
    public double dLongitud;
    public int iRadio;
    public String sNombre;
    public boolean bTemporal;   //¿Perímetro temporal, que tiene sólo la utilidad de determinar cuando se alcanza una posición concreta?
    
    /**
     * Map objects drawn for this area. They must be removed from the map separately when the area
     * is discarded.
     */
    public Circle oCirculo;     //R: Circulo dibujado en el mapa.
    public Marker oMarcador;    //R: Marcador del centro.
    
    /**
     * Returns only the name, so adapters that display items through toString show the name.
     */
    @Override
    public String toString()
    {
        //Devuelve sólo el nombre del perímetro.
        return (sNombre);
    }
}
