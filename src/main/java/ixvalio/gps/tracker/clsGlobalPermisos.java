/*
 * Checks and requests Android runtime permissions and special accesses for the app, and sends the
 * user to the app's settings screen when a request dialog can no longer be shown. Each Tiene...
 * method answers true on versions older than the permission model it checks, and otherwise asks
 * the system. The Pedir... methods for runtime permissions share one sequence. The first time,
 * they ask directly and record that in clsGlobalSharedPreferences. Later, they ask again only if
 * the system says a rationale applies, and otherwise call AbrirPantallaDeConfiguracionDeApp with a
 * permission label. Results reach the passed activity with request code 123, or 555 for the app
 * settings screen.
 */
package ixvalio.gps.tracker;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class clsGlobalPermisos
{
    /**
     * Holds the text of the last exception caught by AbrirPantallaDeConfiguracionDeApp; it is only
     * written on failure and not reset on success, so it can hold an older error.
     */
    public static String sUltimoError;
    
    @TargetApi(Build.VERSION_CODES.M)
    static boolean TienePermisoParaCambiarSystemSettings(Context oContext)
    {
        // Write-settings access became a separate user grant in API 23 (M), which is also where
        // Settings.System.canWrite first exists. Below that the method answers true without asking
        // the system, so on API 22 the result is true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else
            if (Settings.System.canWrite(oContext))
                return true;
        
        return false;
    }
    
    @TargetApi(Build.VERSION_CODES.M)
    static boolean TienePermisoDeCambiarDND(Context oContext)
    {
        // Below API 24 (N) the answer is true without any check. From N on, it depends on whether
        // the user granted Do Not Disturb policy access to this app in system settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return true;
        else
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                // Notification policy access is a special access granted on a settings screen, not
                // through requestPermissions, so it is read from NotificationManager.
                NotificationManager notificationManager = (NotificationManager) oContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager.isNotificationPolicyAccessGranted())
                    return true;
            }
        
        return false;
    }
    
    /**
     * Runtime permissions exist from API 23 (M). The || short-circuits, so checkSelfPermission is
     * only consulted on M and later. The other Tiene... checks below follow the same rule, each
     * with its own permission.
     */
    static boolean TienePermisoDeEscritura(Context oContext)
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                ContextCompat.checkSelfPermission(oContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
    
    static boolean TienePermisoDeLectura(Context oContext)
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                ContextCompat.checkSelfPermission(oContext, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }
    
    static boolean TienePermisoDeLocalizacion(Context oContext)
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                ContextCompat.checkSelfPermission(oContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
    
    static boolean TienePermisoDeLeerGoogleCalendar(Context oContext)
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                ContextCompat.checkSelfPermission(oContext, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED);
    }
    
    static boolean TienePermisoParaVerContactos(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        return (ContextCompat.checkSelfPermission(oContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
    }
    
    static boolean TienePermisoParaEnviarSMS(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        return (ContextCompat.checkSelfPermission(oContext, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED);
    }

    static boolean TienePermisoParaLeerSMS(Context oContext)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        // The grant checked here is RECEIVE_SMS, the same one PedirPermisoParaLeerSMS requests.
        return (ContextCompat.checkSelfPermission(oContext, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED);
    }

    static boolean TienePermisoDeObtenerCuentas(Context oContext)
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                ContextCompat.checkSelfPermission(oContext, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED);
    }
    
    static boolean TienePermisoDeTelefonia(Context oContext)
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
               (ContextCompat.checkSelfPermission(oContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED));
    }
    
    static boolean TienePermisoDeCamara(Context oContext)
    {
        return ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
               (ContextCompat.checkSelfPermission(oContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED));
    }
    
    
    @TargetApi(Build.VERSION_CODES.M)
    static void PedirPermisoParaModificarSystemSettings(Activity oActivity)
    {
        // requestPermissions cannot grant WRITE_SETTINGS; the user toggles it on this screen,
        // opened for this app through the "package:" URI. The grant can be read again with
        // TienePermisoParaCambiarSystemSettings once the user returns.
        Intent oIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        oIntent.setData(Uri.parse("package:" + oActivity.getPackageName()));
        oActivity.startActivityForResult(oIntent, 123);
    }
    
    static void PedirPermisoParaModificarDND(Activity oActivity)
    {
        // Below API 24 nothing is opened, matching TienePermisoDeCambiarDND, which already answers
        // true there. From N on, the policy access screen lists apps and the user picks this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            Intent oIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
            oActivity.startActivityForResult(oIntent, 123);
        }
    }
    
    /**
     * Precondition: call this only while TienePermisoDeEscritura is false. Nothing here checks the
     * grant, and once the stored flag is true, a granted permission also gives a false rationale,
     * which would open the settings screen.
     */
    static void PedirPermisoParaEscritura(Activity oActivity)
    {
        //Este mensaje aparece si el usuario, al pedirle un permiso:
        //- le da a No permitir
        //- no le da a nada, y el sistema se cierra la ventanita él sólo.
        
        if (!clsGlobalSharedPreferences.ObtenerValor(oActivity, "SeHaPedidoElPermisoParaEscritura", false))
        {
            // requestPermissions returns at once, and the answer arrives later in the activity
            // with code 123. The flag is stored right away, so it means "asked once", not
            // "granted".
            ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
            clsGlobalSharedPreferences.GuardarValor(oActivity, "SeHaPedidoElPermisoParaEscritura", true);
        }
        else
        {
            // The rationale is false both before any request and after "don't ask again", so the
            // stored flag separates those cases. True here means the user denied once and the
            // dialog can still be shown. False means only the settings screen can grant the
            // permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
            }
            else
            {
                // Example: the user chose "don't ask again", so the flag is true and the rationale
                // false; the app details screen opens with a toast naming the storage permission.
                AbrirPantallaDeConfiguracionDeApp(oActivity, oActivity.getString(R.string.Almacenamiento));
            }
        }
    }
    /**
     * Same steps as PedirPermisoParaEscritura, but for READ_EXTERNAL_STORAGE, with its own stored
     * flag and the same storage label; the same precondition applies.
     */
    static void PedirPermisoParaLectura(Activity oActivity)
    {
        //Este mensaje aparece si el usuario, al pedirle un permiso:
        //- le da a No permitir
        //- no le da a nada, y el sistema se cierra la ventanita él sólo.
        
        if (!clsGlobalSharedPreferences.ObtenerValor(oActivity, "SeHaPedidoElPermisoParaLectura", false))
        {
            ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
            clsGlobalSharedPreferences.GuardarValor(oActivity, "SeHaPedidoElPermisoParaLectura", true);
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.READ_EXTERNAL_STORAGE))
            {
                ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
            }
            else
            {
                AbrirPantallaDeConfiguracionDeApp(oActivity, oActivity.getString(R.string.Almacenamiento));
            }
        }
    }
    
    /**
     * Same steps for READ_PHONE_STATE, using the telephone label when the settings screen is
     * needed.
     */
    static void PedirPermisoDeTelefonia(Activity oActivity)
    {
        if (!clsGlobalSharedPreferences.ObtenerValor(oActivity, "SeHaPedidoElPermisoDeTelefonia", false))
        {
            ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, 123);
            clsGlobalSharedPreferences.GuardarValor(oActivity, "SeHaPedidoElPermisoDeTelefonia", true);
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.READ_PHONE_STATE))
            {
                ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, 123);
            }
            else
            {
                AbrirPantallaDeConfiguracionDeApp(oActivity, oActivity.getString(R.string.Telefono));
            }
        }
    }
    
    static void PedirPermisoDeLocalizacion(Activity oActivity)
    {
        // Only this request checks the grant first, so calling it when location is already granted
        // does nothing, and the stored flag is neither read nor written.
        if (!clsGlobalPermisos.TienePermisoDeLocalizacion(oActivity))
        {
            if (!clsGlobalSharedPreferences.ObtenerValor(oActivity, "SeHaPedidoElPermisoDeLocalizacion", false))
            {
                ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                clsGlobalSharedPreferences.GuardarValor(oActivity, "SeHaPedidoElPermisoDeLocalizacion", true);
            }
            else
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.ACCESS_FINE_LOCATION))
                {
                    ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                }
                else
                {
                    AbrirPantallaDeConfiguracionDeApp(oActivity, oActivity.getString(R.string.Localizacion));
                }
            }
        }
    }
    
    /**
     * Same steps for READ_CONTACTS, with its own flag key and the contacts label.
     */
    static void PedirPermisoParaVerContactos(Activity oActivity)
    {
        if (!clsGlobalSharedPreferences.ObtenerValor(oActivity, "SeHaPedidoElPermisoDeContactos", false))
        {
            ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.READ_CONTACTS}, 123);
            clsGlobalSharedPreferences.GuardarValor(oActivity, "SeHaPedidoElPermisoDeContactos", true);
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.READ_CONTACTS))
            {
                ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.READ_CONTACTS}, 123);
            }
            else
            {
                AbrirPantallaDeConfiguracionDeApp(oActivity, oActivity.getString(R.string.Contactos));
            }
        }
    }
    
    /**
     * Same steps for READ_CALENDAR, with its own flag key and the calendar label.
     */
    static void PedirPermisoParaLeerGoogleCalendar(Activity oActivity)
    {
        if (!clsGlobalSharedPreferences.ObtenerValor(oActivity, "SeHaPedidoElPermisoDeGoogleCalendar", false))
        {
            ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.READ_CALENDAR}, 123);
            clsGlobalSharedPreferences.GuardarValor(oActivity, "SeHaPedidoElPermisoDeGoogleCalendar", true);
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.READ_CALENDAR))
            {
                ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.READ_CALENDAR}, 123);
            }
            else
            {
                AbrirPantallaDeConfiguracionDeApp(oActivity, oActivity.getString(R.string.Calendario));
            }
        }
    }
    
    /**
     * Same steps for SEND_SMS; the SMS label is shared with the receive request, but the flag key
     * is separate.
     */
    static void PedirPermisoParaEnviarSMS(Activity oActivity)
    {
        if (!clsGlobalSharedPreferences.ObtenerValor(oActivity, "SeHaPedidoElPermisoDeEnviarSMS", false))
        {
            ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.SEND_SMS}, 123);
            clsGlobalSharedPreferences.GuardarValor(oActivity, "SeHaPedidoElPermisoDeEnviarSMS", true);
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.SEND_SMS))
            {
                ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.SEND_SMS}, 123);
            }
            else
            {
                AbrirPantallaDeConfiguracionDeApp(oActivity, oActivity.getString(R.string.SMS));
            }
        }
    }

    /**
     * Requests RECEIVE_SMS, the grant TienePermisoParaLeerSMS checks, keeping its own flag key.
     */
    static void PedirPermisoParaLeerSMS(Activity oActivity)
    {
        if (!clsGlobalSharedPreferences.ObtenerValor(oActivity, "SeHaPedidoElPermisoDeLeerSMS", false))
        {
            ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.RECEIVE_SMS}, 123);
            clsGlobalSharedPreferences.GuardarValor(oActivity, "SeHaPedidoElPermisoDeLeerSMS", true);
        }
        else
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(oActivity, Manifest.permission.RECEIVE_SMS))
            {
                ActivityCompat.requestPermissions(oActivity, new String[]{Manifest.permission.RECEIVE_SMS}, 123);
            }
            else
            {
                AbrirPantallaDeConfiguracionDeApp(oActivity, oActivity.getString(R.string.SMS));
            }
        }
    }

    /**
     * Returns true once the settings activity and the toast are started. Returns false, with
     * sUltimoError set, if anything throws, for example ActivityNotFoundException when no activity
     * handles the intent.
     */
    static boolean AbrirPantallaDeConfiguracionDeApp(Activity oActivity, String sPermisoEspecifico)
    {
        //Recibe oActivity porque necesita poder trabajar con startActivityForResult
        
        try
        {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Uri.fromParts builds a package URI with this app's package name, so the details page
            // shown is this app's own.
            Uri uri = Uri.fromParts("package", oActivity.getPackageName(), null);
            intent.setData(uri);
            oActivity.startActivityForResult(intent, 555);
            
            // A null or empty label gives the generic message. Otherwise String.format inserts the
            // label into the specific message, for example the storage label from the storage
            // requests.
            if (sPermisoEspecifico == null || sPermisoEspecifico.length() == 0)
            {
                MostrarToast(oActivity, oActivity.getString(R.string.PincheEnPermisos));
            }
            else
            {
                String sAux = String.format(oActivity.getString(R.string.PincheEnPermisoEspecifico), sPermisoEspecifico);
                MostrarToast(oActivity, sAux);
            }
            
            return true;
        }
        catch (Exception ex)
        {
            sUltimoError = ex.toString();
            return false;
        }
    }
    
    /**
     * runOnUiThread lets callers on any thread show the toast, and it runs at once when already on
     * the UI thread. The toast uses the application context, and any exception while showing it is
     * dropped.
     */
    static void MostrarToast(final Activity oActivity, String strMensaje)
    {
        // The final copy lets the anonymous Runnable capture the message.
        final String strMensajeNuevo = strMensaje;
        
        oActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {
                    Toast.makeText(oActivity.getApplicationContext(), strMensajeNuevo, Toast.LENGTH_LONG).show();
                }
                catch(Exception ignored) {}
            }
        });
    }
    
}
