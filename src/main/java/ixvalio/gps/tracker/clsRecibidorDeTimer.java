/*
 * On each timer broadcast, logs to PositionRecibidorDeTimer.txt and turns Wi-Fi off when it is
 * enabled or its state is unknown.
 */
package ixvalio.gps.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

public class clsRecibidorDeTimer extends BroadcastReceiver {

    private Context Contexto;
    clsLog oLog;

    @Override
    public void onReceive(Context _contexto, Intent intent) {
        Contexto = _contexto;
        oLog = new clsLog(Contexto,"PositionRecibidorDeTimer.txt");

        oLog.Escribir("clsRecibidorDeTimer 1");

        DesactivarWifi();

        oLog.Escribir("clsRecibidorDeTimer 2");
    }

    void DesactivarWifi(){
        oLog.Escribir("Desactivamos el wifi");
        WifiManager oWifiManager = (WifiManager) Contexto.getSystemService(Context.WIFI_SERVICE );
        // Only the enabled and unknown states trigger the switch-off; the enabling, disabling and
        // disabled states just log " else ".
        if (oWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED || oWifiManager.getWifiState() == WifiManager.WIFI_STATE_UNKNOWN)
        {
            try {
                // setWifiEnabled returns false when the change is refused, and it may throw, for
                // example without permission; both cases are only logged.
                if (oWifiManager.setWifiEnabled(false))
                    oLog.EscribirSinFecha(" Ok ");
                else
                    oLog.EscribirSinFecha(" Error ");
            } catch (Exception e){
                oLog.EscribirSinFecha(e.toString());
            }
        }
        else oLog.EscribirSinFecha(" else ");
    }

}
