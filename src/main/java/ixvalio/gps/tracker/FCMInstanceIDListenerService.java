package ixvalio.gps.tracker;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDListenerService extends FirebaseInstanceIdService {

    clsLog oLog;
    clsPreferencias oPreferencias;

    /**
     * Called when the Firebase token changes: logs it, stores it in the preferences and sends it
     * to the server with this device's id.
     */
    @Override
    public void onTokenRefresh() {
        //Crear la clase para grabar el GCM en el log
        oLog =new clsLog(this, "FCMToken.txt");

        //Obtener el nuevo token
        String sToken = FirebaseInstanceId.getInstance().getToken();

        //Escribir el mensaje en el log
        oLog.Escribir("New token: '" + sToken + "'");

        //Guardarlo en las preferencias
        oPreferencias = new clsPreferencias(this);
        // The token is saved before the server update, so it is kept even if the update fails.
        oPreferencias.sRegId = sToken;
        oPreferencias.Salvar();

        //Actualizar en el servidor
        ActualizarGCMEnServidor();
    }

    //region "Actualizar GCM en servidor"
    private void ActualizarGCMEnServidor() {
        //Creo la clase webservice
        clsWebService oWebService = new clsWebService(this);

        //Llamo al subprograma que actualiza el GCM en el servidor
        String sRespuesta = oWebService.ActualizarGCM(clsGlobal.ObtenerDeviceId(this), oPreferencias.sRegId);

        //Escribir el mensaje en el log
        oLog.Escribir("ActualizarGCM: " + sRespuesta);

        // Any reply that does not start with "001" is treated as an error.
        if(!sRespuesta.startsWith("001")) {
            String sError = clsGlobal.ObtenerError(this, sRespuesta);

            //Mostrarlo 3 veces
            MostrarToast(sError);
            MostrarToast(sError);
            MostrarToast(sError);
        }
    }
    //endregion

    //region "MostrarToast()"
    public void MostrarToast(final String sMensajeNuevo) {
        //Mostrar el Toast en el hilo principal
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(FCMInstanceIDListenerService.this, sMensajeNuevo, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }
    //endregion
}
