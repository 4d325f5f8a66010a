/*
 * Appends lines of text to a log file in the app's external files directory under "Log", named
 * Main.txt unless a name is given. A file is set only when the bGuardarLog preference is on, or
 * when a constructor asks to ignore preferences. The preference is read from ActPrincipal's shared
 * preferences or from a new clsPreferencias. While no file is set, each write call only retries
 * that setup. Each write opens the file in append mode and closes it again, so no handle stays
 * open between calls. MostrarToast shows a centered message from any thread.
 */
package ixvalio.gps.tracker;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class clsLog
{
    /**
     * Null means logging is off or not yet set up; every write method checks it first.
     */
    File gpxFile = null;
    String sNombre = "";
    clsPreferencias oPreferencias = null;
    boolean bIgnorarPreferencias = false;
    Context Contexto;

    public clsLog(Context _Contexto)
    {
        //Consturctor sin nombre de fichero
        Contexto = _Contexto;
        InicializarFichero("Main.txt");
    }
    
    public clsLog(Context _Contexto, String sNombre)
    {
        //Consturctor con nombre de fichero
        Contexto = _Contexto;
        InicializarFichero(sNombre);
    }

    public clsLog(Context _Contexto, String sNombre, boolean _bIgnorarPreferencias)
    {
        //Consturctor con nombre de fichero e ignoramos las preferencias,
        //para empezar a escribir incluso en el caso de que el usuario no
        //haya señalado que quiere ficheros de log.
        Contexto = _Contexto;
        // The flag has to be assigned before InicializarFichero runs, because that method reads it
        // to decide whether to skip the preference check.
        bIgnorarPreferencias = _bIgnorarPreferencias;
        InicializarFichero(sNombre);
    }

    public clsLog(Context _Contexto, boolean _bIgnorarPreferencias)
    {
        //Consturctor sin nombre de fichero e ignoramos las preferencias,
        //para empezar a escribir incluso en el caso de que el usuario no
        //haya señalado que quiere ficheros de log.
        Contexto = _Contexto;
        bIgnorarPreferencias = _bIgnorarPreferencias;
        InicializarFichero("Main.txt");
    }

    void InicializarFichero(String _sNombre)
    {
        sNombre = _sNombre;
        // When preferences are honoured, a disabled bGuardarLog leaves gpxFile null. Once gpxFile
        // is set it is kept, so turning the preference off later does not stop this object
        // writing.
        if (!bIgnorarPreferencias)
        {
            // The preferences already loaded by ActPrincipal are reused; a new clsPreferencias is
            // built from the context only when that static field is null.
            oPreferencias = ActPrincipal.oPreferencias;
            if (ActPrincipal.oPreferencias == null)
                oPreferencias = new clsPreferencias(Contexto);

            if (oPreferencias == null)
                return;

            if (!oPreferencias.bGuardarLog)
                return;
        }

        gpxFile = new File(Contexto.getExternalFilesDir("Log"), sNombre);
    }
    
    public void Escribir(String s)
    {
        // With no file set, this call only reruns the setup, and the text passed in is not
        // written. Lines are written from the next call after the setup succeeds.
        if (gpxFile == null)
        {
            InicializarFichero(sNombre);
        }
        else
        {
            // Locale.US keeps the month abbreviation in English whatever the device language. The
            // pattern gives a two-digit day, the month abbreviation and 24-hour time with
            // milliseconds, followed by ": ", the text and a newline.
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMM HH:mm:ss.SSS", Locale.US);
            String sAux = sdf.format(new Date()) + ": " + s + "\n";
    
            try
            {
                // The second argument true appends to the file; closing the BufferedWriter flushes
                // it and closes the FileWriter underneath.
                FileWriter gpxWriter = new FileWriter(gpxFile, true);
                BufferedWriter outFile = new BufferedWriter(gpxWriter);
                outFile.write(sAux);
                outFile.close();
            }
            catch (IOException e)
            {
                // After a failed write, the setup may run again, depending on
                // clsGlobal.ExisteFichero for the file name.
                if (!clsGlobal.ExisteFichero(sNombre))
                    InicializarFichero(sNombre);
    
                String f =  e.toString();
                String s1 = f + ";;";
            }
        }
    }
    
    public void EscribirLineaEnBlanco()
    {
        if (gpxFile == null)
        {
            InicializarFichero(sNombre);
        }
        else
        {
            try
            {
                FileWriter gpxWriter = new FileWriter(gpxFile, true);
                BufferedWriter outFile = new BufferedWriter(gpxWriter);
                outFile.write("\n");
                outFile.close();
            }
            catch (IOException e)
            {
                if (!clsGlobal.ExisteFichero(sNombre))
                    InicializarFichero(sNombre);
    
                String f =  e.toString();
                String s =  f + ";;";
            }
        }
    }
    
    /**
     * Writes the text exactly as given, with no timestamp and no newline. Failures are ignored
     * without rerunning the setup.
     */
    public void EscribirSinFecha(String s)
    {
        if (gpxFile == null)
        {
            InicializarFichero(sNombre);
        }
        else
        {
            try
            {
                FileWriter gpxWriter = new FileWriter(gpxFile, true);
                BufferedWriter outFile = new BufferedWriter(gpxWriter);
                outFile.write(s);
                outFile.close();
            }
            catch (IOException ignored) {}
        }
    }
    
    private boolean CrearDirectorio(String sPath)
    {
        File file = new File("", sPath);
        if (file.exists())
            return true;
        return file.mkdirs();
    }

    public void MostrarToast(String sMensajeNuevo)
    {
        // Posting to a Handler on the main looper lets this be called from background threads,
        // where a Toast cannot be shown directly. The Runnable captures the message and shows it
        // centered on screen.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        Runnable myRunnable = new Runnable()
        {
            public void run()
            {
                Toast toast1 = Toast.makeText(Contexto, sMensajeNuevo, Toast.LENGTH_LONG);
                toast1.setGravity(Gravity.CENTER, 0, 0);
                toast1.show();
            }
        };
        mainHandler.post(myRunnable);
    }

}
