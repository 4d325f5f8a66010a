/*
 * Sends two heartbeat broadcasts, then, if the interval in clsPreferencias is above one minute,
 * sets a one-shot wakeup alarm aimed back at this receiver. When it fires, onReceive pings and
 * reschedules again, so the chain keeps going until the interval is set to one minute or less. A
 * failure in either step is logged to "Heartbeat.txt" and does not stop the other step.
 */
package ixvalio.gps.tracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

//-----------------------------------------------------------------------------
//  FCMHeartbeatAlarm
//-----------------------------------------------------------------------------
public class FCMHeartbeatAlarm extends BroadcastReceiver
{
    //-----------------------------------------------------------------------------
    //  scheduleHeartbeat
    //-----------------------------------------------------------------------------
    public void scheduleHeartbeat(Context context)
    {
        // Debugging
        clsPreferencias sp = new clsPreferencias(context);
        clsLog logger = new clsLog(context,"Heartbeat.txt");
        logger.Escribir("Heartbeating ("+sp.heartbeatMinutes+")");

        // Hacer el ping
        try
        {
            // OJO: Mandar un broadcast ping para pre-heat la conexion al FCM server
            context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
            // Both broadcasts share one try block, so if the first throws, the second is not sent.
            context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
        }
        catch(Exception e)
        {
            // Debugging
            logger.Escribir(e.toString());
            logger.EscribirLineaEnBlanco();
            logger.EscribirLineaEnBlanco();
        }

        // Si esta seteado en un tiempo, entonces continuar
        if( sp.heartbeatMinutes <= 1 )
            return; // No lo continuar

        // Acordarse de volverlo a ejecutar pasados estos minutos...
        try
        {
            // This is only reached when heartbeatMinutes is 2 or more, since 1, 0 and negative
            // values return above.
            AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context,FCMHeartbeatAlarm.class);
            // Request code 0 and the same explicit intent give the same PendingIntent on every
            // run, so each new set replaces any pending alarm instead of adding one.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            // For example, 15 minutes gives 15 * 60 * 1000 = 900000 ms.
            long milisegundos = sp.heartbeatMinutes * 60 * 1000;
            // Elapsed realtime counts from boot, including deep sleep, so wall-clock changes don't
            // move the alarm, and the WAKEUP type wakes the device.
            alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + milisegundos,alarmIntent);
        }
        catch(Exception e)
        {
            // Debugging
            logger.Escribir(e.toString());
            logger.EscribirLineaEnBlanco();
            logger.EscribirLineaEnBlanco();
        }
    }

    //-----------------------------------------------------------------------------
    //  onReceive
    //-----------------------------------------------------------------------------
    @Override
    public void onReceive(Context context,Intent intent)
    {
        // Ping y acordarse de volverlo a ejecutar
        scheduleHeartbeat(context);
    }

}
