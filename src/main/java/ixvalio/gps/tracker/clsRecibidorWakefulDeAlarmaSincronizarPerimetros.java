package ixvalio.gps.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

/**
 * The perimeter-sync alarm: sends this device's stored (not temporary) perimeters to the server
 * for each other known device, as records of #key=value#, one a line.
 */
public class clsRecibidorWakefulDeAlarmaSincronizarPerimetros extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		// goAsync keeps the broadcast alive while the thread runs, and finish must end it.
		final PendingResult oPendiente = goAsync();
		new Thread()
		{
			public void run()
			{
				clsLog oLog = new clsLog(context, "SyncGeofences.txt");
				String sDeviceId = clsGlobal.ObtenerDeviceId(context);
				clsBaseDeDatos oBD = new clsBaseDeDatos(context);
				String sPerimetros = "";
				// Temporary perimeters are never sent. The ids are in ascending order.
				Cursor c = oBD.getReadableDatabase().rawQuery("SELECT iPerimetro, sNombre, dLatitud, dLongitud, iRadio FROM tbPerimetrosDelControlador WHERE bTemporal=0 ORDER BY iPerimetro", null);
				while (c.moveToNext())
					sPerimetros += "#iPerimetro=" + c.getInt(0) + "#sNombre=" + clsGlobal.EncodeText(c.getString(1)) + "#dLatitud=" + c.getDouble(2)
						+ "#dLongitud=" + c.getDouble(3) + "#iRadio=" + c.getInt(4) + "#\n";
				c.close();
				// Every other known device gets the same list. A failure is only logged.
				c = oBD.getReadableDatabase().rawQuery("SELECT sDeviceId FROM tbDispositivos WHERE sDeviceId<>?", new String[] { sDeviceId });
				clsWebService oWebService = new clsWebService(context);
				while (c.moveToNext())
				{
					String rc = oWebService.SubirPerimetrosAlServidor(sDeviceId, c.getString(0), sPerimetros);
					oLog.Escribir("SubirPerimetrosAlServidor(" + c.getString(0) + ") rc=" + rc);
				}
				c.close();
				oBD.Cerrar();
				// Called last, after the database is closed.
				oPendiente.finish();
			}
		}.start();
	}
}
