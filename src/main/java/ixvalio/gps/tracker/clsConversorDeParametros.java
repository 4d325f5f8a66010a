/*
 * Reads typed values out of a parameter string of the form "#name=value#name2=value2". Each
 * overload builds the key "#" + name + "=", finds its first occurrence, and takes the text up to
 * the next '#' or the end of the string. A null string or a missing key returns the caller's
 * default. The int, long and float overloads parse the value with no fallback.
 */
package ixvalio.gps.tracker;

public class clsConversorDeParametros
{

    static public boolean ObtenerValorDeVariable( String sCadena, String sVariable, boolean bValorPorDefecto )
    {
        boolean bValorDevuelto = bValorPorDefecto ;

        if ( sCadena != null )
        {
            String sTextoABuscar = "#" + sVariable + "=" ;
            // The leading '#' in the key stops "b" from matching inside "#ab=", so the string must
            // start with '#' for its first variable to be found; the match is case-sensitive.
            int i1 = sCadena.indexOf( sTextoABuscar );
            if ( i1 != -1 )
            {
                i1 += sTextoABuscar.length();
                // Example: "#a=5#b=true" with variable "b": the key is found at index 4, i1
                // becomes 7, and no later '#' exists, so i2 = 11 and the value is "true".
                int i2 = sCadena.indexOf("#", i1) ;
                if ( i2 == -1 )
                    i2 = sCadena.length() ;
                String sValor = sCadena.substring(i1, i2) ;

                // Only "1" or "true" in any letter case give true; any other value, including an
                // empty one, gives false rather than the default.
                if ( sValor.equals( "1" ) || sValor.equalsIgnoreCase( "true" ))
                    bValorDevuelto = true ;
                else
                    bValorDevuelto = false ;
            }
        }

        return ( bValorDevuelto ) ;
    }

    static public String ObtenerValorDeVariable( String sCadena, String sVariable, String sValorPorDefecto )
    {
        String sValorDevuelto = sValorPorDefecto ;

        if ( sCadena != null )
        {
            String sTextoABuscar = "#" + sVariable + "=" ;
            int i1 = sCadena.indexOf( sTextoABuscar );
            if ( i1 != -1 )
            {
                i1 += sTextoABuscar.length();
                int i2 = sCadena.indexOf("#", i1) ;
                if ( i2 == -1 )
                    i2 = sCadena.length() ;
                // "#x=#" yields an empty string here, not the default.
                sValorDevuelto = sCadena.substring( i1, i2 ) ;
            }
        }

        return ( sValorDevuelto ) ;
    }

    static public int ObtenerValorDeVariable( String sCadena, String sVariable, int iValorPorDefecto )
    {
        int iValorDevuelto = iValorPorDefecto ;

        if ( sCadena != null )
        {
            String sTextoABuscar = "#" + sVariable + "=" ;
            int i1 = sCadena.indexOf( sTextoABuscar );
            if ( i1 != -1 )
            {
                i1 += sTextoABuscar.length();
                int i2 = sCadena.indexOf("#", i1) ;
                if ( i2 == -1 )
                    i2 = sCadena.length() ;
                String sValor = sCadena.substring( i1, i2 ) ;
                // An empty or non-integer value such as "#n=#" throws NumberFormatException
                // instead of returning the default.
                iValorDevuelto = Integer.parseInt( sValor ) ;
            }
        }

        return ( iValorDevuelto ) ;
    }

    static public long ObtenerValorDeVariable( String sCadena, String sVariable, long lValorPorDefecto )
    {
        long lValorDevuelto = lValorPorDefecto ;

        if ( sCadena != null )
        {
            String sTextoABuscar = "#" + sVariable + "=" ;
            int i1 = sCadena.indexOf( sTextoABuscar );
            if ( i1 != -1 )
            {
                i1 += sTextoABuscar.length();
                int i2 = sCadena.indexOf("#", i1) ;
                if ( i2 == -1 )
                    i2 = sCadena.length() ;
                String sValor = sCadena.substring( i1, i2 ) ;
                // Like the int overload, a bad value throws NumberFormatException.
                lValorDevuelto = Long.parseLong( sValor ) ;
            }
        }

        return ( lValorDevuelto ) ;
    }

    static public float ObtenerValorDeVariable( String sCadena, String sVariable, float fValorPorDefecto )
    {
        float fValorDevuelto = fValorPorDefecto ;

        if ( sCadena != null )
        {
            String sTextoABuscar = "#" + sVariable + "=" ;
            int i1 = sCadena.indexOf( sTextoABuscar );
            if ( i1 != -1 )
            {
                i1 += sTextoABuscar.length();
                int i2 = sCadena.indexOf("#", i1) ;
                if ( i2 == -1 )
                    i2 = sCadena.length() ;
                String sValor = sCadena.substring( i1, i2 ) ;
                // Like the int overload, a bad value throws NumberFormatException.
                fValorDevuelto = Float.parseFloat( sValor ) ;
            }
        }

        return ( fValorDevuelto ) ;
    }

} // Fin clsConversorDeParametros
