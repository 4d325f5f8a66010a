/*
 * Handles a broadcast by logging to PowerSave.txt and sending the device's power-saving status to
 * a web service. onReceive sets the context and log fields that RegistrarModoAhorroEnergia and
 * ObtenerNombreDeAppsConflictivasInstaladas then use, so those methods depend on onReceive running
 * first. The report combines the mode from clsGlobal, a battery-optimization flag, and the labels
 * of installed packages listed in a stored preference, and it is sent from a new background
 * thread.
 */
package ixvalio.gps.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Toast;

import java.util.List;

public class clsRecibidorDeModoAhorroDeEnergia extends BroadcastReceiver {

    Context oContext;
    clsLog oLog;

    @Override
    public void onReceive(Context context, Intent intent) {
        oContext = context;

        oLog = new clsLog(oContext, "PowerSave.txt");
        oLog.EscribirLineaEnBlanco();
        oLog.Escribir("clsRecibidorDeModoAhorroDeEnergia onReceive");

        RegistrarModoAhorroEnergia();

        oLog.Escribir("clsRecibidorDeModoAhorroDeEnergia fin");
    }

    void RegistrarModoAhorroEnergia(){
        oLog.Escribir("RegistrarModoAhorroEnergia 1");

        // The preference is expected to hold package names wrapped in semicolons; the empty
        // default skips the package scan entirely.
        String sPaquetesConflictivos = clsGlobalSharedPreferences.ObtenerValor(oContext, "sPaquetesConflictivos", "");
        int iModoAhorro = clsGlobal.ObtenerModoAhorroEnergia(oContext);
        final int iIgnoraEstaAppLaOptimizacion = clsGlobal.IgnoraEstaAppLaOptimizacionDeBateria(oContext);
        String sAppsConflictivas = ObtenerNombreDeAppsConflictivasInstaladas(sPaquetesConflictivos);

        oLog.Escribir("RegistrarModoAhorroEnergia iModoAhorro=" + iModoAhorro +
                ", iIgnoraEstaAppLaOptimizacion=" + iIgnoraEstaAppLaOptimizacion +
                ", sAppsConflictivas=" + sAppsConflictivas);

        // Final copies so the anonymous thread can capture these values.
        final int iModoAhorro2 = iModoAhorro;
        final String sAppsConflictivas2 = sAppsConflictivas;

        // The web call runs off the broadcast thread, so onReceive returns without waiting; the
        // result string is only logged.
        new Thread(){
            public void run() {
                oLog.Escribir("Thread para llamar al webservice");
                clsWebService oWebService = new clsWebService(oContext);
                String rc = oWebService.RegistrarModoAhorroEnergia(
                        clsGlobal.ObtenerDeviceId(oContext),
                        iModoAhorro2,
                        iIgnoraEstaAppLaOptimizacion,
                        sAppsConflictivas2);
                oLog.Escribir(rc);
            }
        }.start();
    }

    /**
     * Builds a comma-separated list of app labels. For example, ";a.b;c.d;" with both packages
     * installed produces "LabelA, LabelB, " in the loop, which is trimmed to "LabelA, LabelB"; an
     * empty input or no matches returns "".
     */
    String ObtenerNombreDeAppsConflictivasInstaladas(String sAppsConflictivas){
        String sNombres = "";

        if (sAppsConflictivas.length() == 0) {
            sNombres = "";
        } else {
            List<PackageInfo> packs = oContext.getPackageManager().getInstalledPackages(0);
            oLog.Escribir("ObtenerNombreDeAppsConflictivasInstaladas '" + sAppsConflictivas + "'");
            for (int i = 0; i < packs.size(); i++) {
                PackageInfo oPackageInfo = packs.get(i);
                // The match uses the exact form ";name;", so an entry without a semicolon on both
                // sides, such as the first one in "a.b;c.d;", is never found.
                if (sAppsConflictivas.contains(";" + oPackageInfo.packageName + ";")) {
                    oLog.Escribir("contains ';" + oPackageInfo.packageName + ";'");
                    String sNombre = oPackageInfo.applicationInfo.loadLabel(oContext.getPackageManager()).toString();
                    sNombres += sNombre + ", ";
                }
            }
            oLog.Escribir("ObtenerNombreDeAppsConflictivasInstaladas '" + sNombres + "'");
            if (sNombres.length() == 0) {
                sNombres = "";
            } else {
                // Removes the trailing ", " added after the last label.
                sNombres = sNombres.substring(0, sNombres.length() - 2);
            }
        }

        return sNombres;
    }


    /**
     * Uses the context stored by onReceive, so it only works after a broadcast has been received.
     */
    public void MostrarToast(String sMensaje){
        Toast toast1;
        toast1 = Toast.makeText(oContext, sMensaje, Toast.LENGTH_LONG);
        toast1.show();
    }
}
