/*
 * Reacts to power-on and power-off broadcasts. On BOOT_COMPLETED or QUICKBOOT_POWERON it sends two
 * commands in order to clsServicioDeInicio: first IniciarServicio with an initial wait, then
 * DipositivoEncendido. On ACTION_SHUTDOWN or QUICKBOOT_POWEROFF it reports a "power" state change
 * to a web service from a background thread. Each broadcast recreates the log (Boot.txt) and
 * stores the context in fields that the helper methods read. Start failures are logged and shown
 * to the user as repeated long toasts.
 */
package ixvalio.gps.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class clsRecibidorDeReinicios extends BroadcastReceiver {

    clsLog oLog;
    Context Contexto;
    clsPreferencias oPreferencias;

    @Override
    public void onReceive(Context context, Intent intent) {
        Contexto = context;
        oPreferencias = new clsPreferencias(Contexto);
        oLog = new clsLog(context, "Boot.txt");

        // Every action is logged, including actions that none of the branches below handle.
        oLog.Escribir("clsRecibidorDeReinicios.onReceive=" + intent.getAction());

        // Al encender el movil.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            try {
               // The boot path passes an initial wait of 20, which is twice the value used for
               // QUICKBOOT_POWERON.
               Intent servicio = new Intent(Contexto, clsServicioDeInicio.class);
               servicio.putExtra("sComando","IniciarServicio");
               servicio.putExtra("iEsperaInicial",20);
               // startService returns null when the target service cannot be found. In that case
               // the error is logged and the same long toast is queued six times in a row, so it
               // stays on screen longer.
               if(Contexto.startService(servicio) == null) {
                   oLog.Escribir("Error al iniciar el servicio.");
                   MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                   MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                   MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                   MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                   MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                   MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
               }

                // This second command carries no iEsperaInicial extra. It is only issued if the
                // first startService call did not throw.
                Intent servicio2 = new Intent(Contexto, clsServicioDeInicio.class);
                servicio2.putExtra("sComando","DipositivoEncendido");
                if(Contexto.startService(servicio2) == null) {
                    oLog.Escribir("Error al iniciar el servicio (2).");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                }
            } catch (Exception e) {
                oLog.Escribir("ActivarServicio " + e.toString());
                MostrarToast("Ixvalio Tracker Locator:\nError starting service.\n" + e.toString());
                MostrarToast("Ixvalio Tracker Locator:\nError starting service.\n" + e.toString());
                MostrarToast("Ixvalio Tracker Locator:\nError starting service.\n" + e.toString());
                MostrarToast("Ixvalio Tracker Locator:\nError starting service.\n" + e.toString());
                MostrarToast("Ixvalio Tracker Locator:\nError starting service.\n" + e.toString());
                MostrarToast("Ixvalio Tracker Locator:\nError starting service.\n" + e.toString());
            }
        }
        else if ("android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {
            try {
                Intent servicio = new Intent(Contexto, clsServicioDeInicio.class);
                servicio.putExtra("sComando","IniciarServicio");
                servicio.putExtra("iEsperaInicial",10);
                if(Contexto.startService(servicio) == null) {
                    oLog.Escribir("Error al iniciar el servicio.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                }

                Intent servicio2 = new Intent(Contexto, clsServicioDeInicio.class);
                servicio2.putExtra("sComando","DipositivoEncendido");
                if(Contexto.startService(servicio2) == null) {
                    oLog.Escribir("Error al iniciar el servicio (2).");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                    MostrarToast("Ixvalio Tracker Locator:\nError starting service.");
                }
            } catch (Exception e) {
                oLog.Escribir("ActivarServicio " + e.toString());
                MostrarToast("Ixvalio Tracker Locator:\nError starting service.\n" + e.toString());
                MostrarToast("Ixvalio Tracker Locator:\nError starting service.\n" + e.toString());
                MostrarToast("Ixvalio Tracker Locator:\nError starting service.\n" + e.toString());
                MostrarToast("Ixvalio Tracker Locator:\nError starting service.\n" + e.toString());
                MostrarToast("Ixvalio Tracker Locator:\nError starting service.\n" + e.toString());
                MostrarToast("Ixvalio Tracker Locator:\nError starting service.\n" + e.toString());
            }
        }
        else if ("android.intent.action.ACTION_SHUTDOWN".equals(intent.getAction()) ||
                 "android.intent.action.QUICKBOOT_POWEROFF".equals(intent.getAction()) ) {

            RegistrarCambioEnConectividad("power", 0, "");
        }
    }

    /**
     * The request runs on its own thread because Android forbids network calls on the main thread,
     * where onReceive runs. onReceive returns immediately, so nothing waits for the result, and
     * the return code is only logged.
     */
    private void RegistrarCambioEnConectividad(final String sTipo, final int iTipo, final String sNombre){
        oLog.Escribir("Creando thread para RegistrarCambioEnConectividad");

        new Thread(){
            public void run() {
                oLog.Escribir("Thread para llamar al webservice");
                // The timestamp is taken when the thread runs, not when the broadcast arrived, and
                // is converted through clsGlobal before it is sent.
                final long lFechaHoraUniversal = clsGlobal.ObtenerFechaHoraUniversal(System.currentTimeMillis());
                clsWebService oWebService = new clsWebService(Contexto);
                String rc = oWebService.RegistrarCambioDeEstado(clsGlobal.ObtenerDeviceId(Contexto),
                                                                lFechaHoraUniversal,
                                                                sTipo,
                                                                iTipo,
                                                                sNombre);
                oLog.Escribir("oWebService.RegistrarCambioEnConectividad() rc = " + rc);
            }
        }.start();


    }

    /**
     * Relies on Contexto, which onReceive assigns before any branch can call this.
     */
    public void MostrarToast(String sMensaje){
        Toast toast1;
        toast1 = Toast.makeText(Contexto, sMensaje, Toast.LENGTH_LONG);
        toast1.show();
    }

    public void MostrarToastCorto(String sMensaje){
        Toast toast1;
        toast1 = Toast.makeText(Contexto, sMensaje, Toast.LENGTH_SHORT);
        toast1.show();
    }

}
