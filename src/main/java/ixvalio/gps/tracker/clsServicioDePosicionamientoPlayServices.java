package ixvalio.gps.tracker;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Takes one location fix through clsPosicionamientoActual and sends it to the server. A fix is
 * first queued in tbPosicionesPendientesDeEnvio; the queue is then sent in order, so a fix that
 * could not be sent goes with the next one. Started by a refresh order (extra sDeviceIdControlador),
 * it tells the asking device when it has finished.
 */
public class clsServicioDePosicionamientoPlayServices extends Service
{
	clsLog oLog;
	clsPreferencias oPreferencias;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId)
	{
		oLog = new clsLog(this, "Position.txt");
		oPreferencias = new clsPreferencias(this);
		oPreferencias.RecibiendoLocalizacion(true);

		clsPosicionamientoActual.LocationResult oResultado = new clsPosicionamientoActual.LocationResult()
		{
			public void gotLocation(Location location, String sProviderPos)
			{
				oLog.Escribir("gotLocation " + sProviderPos);
				EnviarPosicion(location, intent, startId);
			}

			public void wifiFound(String sWifiConocidaAlAlcance)
			{
				EnviarPosicion(null, intent, startId);
			}
		};
		if (!new clsPosicionamientoActual().getLocation(this, oResultado, oPreferencias.iSegundosEsperaPosicion, oPreferencias.iMetrosPrecisionMinima, oPreferencias.bActivarWifiParaLocalizacion, ""))
			EnviarPosicion(null, intent, startId);
		return START_NOT_STICKY;
	}

	void EnviarPosicion(final Location oLocation, final Intent intent, final int startId)
	{
		new Thread()
		{
			public void run()
			{
				clsBaseDeDatos oBD = new clsBaseDeDatos(clsServicioDePosicionamientoPlayServices.this);
				SQLiteDatabase db = oBD.getWritableDatabase();
				if (oLocation != null)
				{
					db.execSQL("INSERT OR REPLACE INTO tbPosicionesPendientesDeEnvio (lFechaHora, dLatitud, dLongitud, iPrecision, iVelocidad, iBateria, iLocationProviders, iMinutosEntrePosiciones, iDatosActivados) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { clsGlobal.ObtenerFechaHoraUniversal(oLocation.getTime() > 0 ? oLocation.getTime() : System.currentTimeMillis()),
							oLocation.getLatitude(), oLocation.getLongitude(), (int) oLocation.getAccuracy(),
							clsGlobal.MetrosPorSegundoAKilometrosPorHora(oLocation.getSpeed()),
							clsGlobal.BatteryLevel(clsServicioDePosicionamientoPlayServices.this),
							clsGlobal.ObtenerLocationProviders(clsServicioDePosicionamientoPlayServices.this),
							oPreferencias.iMinutosEntrePosiciones,
							clsGlobal.DatosActivados(clsServicioDePosicionamientoPlayServices.this) });
				}

				clsWebService oWebService = new clsWebService(clsServicioDePosicionamientoPlayServices.this);
				String sDeviceId = clsGlobal.ObtenerDeviceId(clsServicioDePosicionamientoPlayServices.this);
				Cursor c = db.rawQuery("SELECT lFechaHora, dLatitud, dLongitud, iPrecision, iVelocidad, iBateria, iLocationProviders, iMinutosEntrePosiciones, iDatosActivados FROM tbPosicionesPendientesDeEnvio ORDER BY lFechaHora", null);
				while (c.moveToNext())
				{
					String rc = oWebService.ActualizarPosicion(sDeviceId, c.getLong(0), String.valueOf(c.getDouble(1)), String.valueOf(c.getDouble(2)),
						c.getInt(3), c.getInt(4), c.getInt(5), c.getInt(6), c.getInt(7), c.getInt(8), "");
					oLog.Escribir("ActualizarPosicion rc=" + rc);
					if (!rc.startsWith("001")) break;
					db.execSQL("DELETE FROM tbPosicionesPendientesDeEnvio WHERE lFechaHora=?", new Object[] { c.getLong(0) });
				}
				c.close();
				oBD.Cerrar();
				// A refresh order from another device (a push) is answered once the fix is sent
				String sDeviceIdControlador = intent == null ? null : intent.getStringExtra("sDeviceIdControlador");
				if (sDeviceIdControlador != null)
					oLog.Escribir("InformarAControladorDeQueHaFinalizadoElRefrescoContinuo rc=" + oWebService.InformarAControladorDeQueHaFinalizadoElRefrescoContinuo(sDeviceId, sDeviceIdControlador));

				oPreferencias.RecibiendoLocalizacion(false);
				if (intent != null) WakefulBroadcastReceiver.completeWakefulIntent(intent);
				stopSelf(startId);
			}
		}.start();
	}
}
