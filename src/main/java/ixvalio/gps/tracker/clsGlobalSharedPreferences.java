/*
 * Reads and writes typed key-value settings in one private SharedPreferences file named after the
 * app package plus ".preferencias". Every caller with any Context of this app therefore shares the
 * same store. The overload is chosen by the type of the default or value. ObtenerValor returns the
 * default when the key is absent, and each GuardarValor writes one key with commit.
 * clsGlobalPermisos keeps its "already asked" flags here.
 */
package ixvalio.gps.tracker;

import android.content.Context;
import android.content.SharedPreferences;

public class clsGlobalSharedPreferences
{
    //----------------------------------------------------------------------------------------------
    //  Métodos para recuperar valores de las preferencias.
    //----------------------------------------------------------------------------------------------
    
    //Obtener valores de tipo INTEGER.
    public static int ObtenerValor(Context Contexto, String sVariable, int ValorPorDefecto)
    {
        // The application context is used so the file is the same whether an activity, service or
        // application is passed. Reading a key stored with another type throws ClassCastException.
        // For example, after GuardarValor(c, "x", 5), ObtenerValor(c, "x", 0L) calls getLong on an
        // Integer and fails, while ObtenerValor(c, "x", 0) returns 5.
        SharedPreferences prefs = Contexto.getApplicationContext().getSharedPreferences(Contexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        return (prefs.getInt(sVariable, ValorPorDefecto));
    }
    
    //Obtener valores de tipo LONG.
    public static long ObtenerValor(Context Contexto, String sVariable, long ValorPorDefecto)
    {
        // A literal default without L, such as 0, selects the int overload instead of this one, so
        // long keys need a long default such as 0L.
        SharedPreferences prefs = Contexto.getApplicationContext().getSharedPreferences(Contexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        return (prefs.getLong(sVariable, ValorPorDefecto));
    }
    
    //Obtener valores de tipo BOOLEAN.
    public static boolean ObtenerValor(Context Contexto, String sVariable, boolean ValorPorDefecto)
    {
        SharedPreferences prefs = Contexto.getApplicationContext().getSharedPreferences(Contexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        return (prefs.getBoolean(sVariable, ValorPorDefecto));
    }
    
    //Obtener valores de tipo STRING.
    public static String ObtenerValor(Context Contexto, String sVariable, String ValorPorDefecto)
    {
        SharedPreferences prefs = Contexto.getApplicationContext().getSharedPreferences(Contexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        // A null default is allowed and is returned when the key has never been stored.
        return (prefs.getString(sVariable, ValorPorDefecto));
    }

    //----------------------------------------------------------------------------------------------
    //  Métodos para guardar valores en las preferencias.
    //----------------------------------------------------------------------------------------------
    
    //Guardar valores de tipo INTEGER.
    public static void GuardarValor(Context Contexto, String sVariable, int Valor)
    {
        SharedPreferences oSharedPreferences = Contexto.getApplicationContext().getSharedPreferences(Contexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor oEditor = oSharedPreferences.edit();
        oEditor.putInt(sVariable, Valor);
        // commit writes to disk on the calling thread before returning, so the value is persisted
        // when the method ends, but the call blocks while the file is written.
        oEditor.commit();
    }
    
    //Guardar valores de tipo LONG.
    public static void GuardarValor(Context Contexto, String sVariable, long Valor)
    {
        SharedPreferences oSharedPreferences = Contexto.getApplicationContext().getSharedPreferences(Contexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor oEditor = oSharedPreferences.edit();
        oEditor.putLong(sVariable, Valor);
        oEditor.commit();
    }
    
    //Guardar valores de tipo BOOLEAN.
    public static void GuardarValor(Context Contexto, String sVariable, boolean Valor)
    {
        SharedPreferences oSharedPreferences = Contexto.getApplicationContext().getSharedPreferences(Contexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor oEditor = oSharedPreferences.edit();
        oEditor.putBoolean(sVariable, Valor);
        oEditor.commit();
    }
    
    //Guardar valores de tipo STRING.
    public static void GuardarValor(Context Contexto, String sVariable, String Valor)
    {
        SharedPreferences oSharedPreferences = Contexto.getApplicationContext().getSharedPreferences(Contexto.getPackageName() + ".preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor oEditor = oSharedPreferences.edit();
        oEditor.putString(sVariable, Valor);
        oEditor.commit();
    }

}
