package ixvalio.gps.tracker;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * The location alarm of the normal mode (the twin of ActSetAlarmClock in alarm-clock mode): it
 * arms the next alarm and starts the positioning service, holding a wake lock until it ends.
 */
public class clsRecibidorWakefulDeAlarmaPosicionActual extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(final Context context, Intent intent)
	{
		final clsLog oLog = new clsLog(context, "Position.txt");
		clsPreferencias oPreferencias = new clsPreferencias(context);

		// 0 or -1 (no extra) take the interval from the preferences
		int iSegundosDeProximaEspera = intent.getIntExtra("iSegundosDeProximaEspera", -1);
		// For example, 15 minutes in the preferences gives 900 seconds.
		if (iSegundosDeProximaEspera == -1 || iSegundosDeProximaEspera == 0)
			iSegundosDeProximaEspera = oPreferencias.iMinutosEntrePosiciones * 60;
		// The 1000L keeps the product in long arithmetic: 900 s gives 900000 ms.
		long lHoraEnMilis = System.currentTimeMillis() + iSegundosDeProximaEspera * 1000L;
		// The next alarm is set first, so the chain goes on even when no position is taken now.
		clsGlobal.EstablecerAlarmaParaLocalizarse(context, lHoraEnMilis);
		oPreferencias.GuardarHoraDeProximaLocalizacion(lHoraEnMilis);
		oLog.Escribir("Next alarm at " + clsGlobal.ObtenerHora(lHoraEnMilis));

		// With no circle sharing, or in airplane mode, only the next alarm is set.
		if (!oPreferencias.bHayCirculosCompartiendoUbicacion)
		{
			oLog.Escribir("No hay ningún círculo que comparta su ubicación");
		}
		else if (clsGlobal.isAirplaneModeOn(context))
		{
			oLog.Escribir("Modo avión activado.");
		}
		else if (!clsGlobalPermisos.TienePermisoDeLocalizacion(context))
		{
			oLog.Escribir("No tiene permiso para localizarse!!!");
			// The network call runs off the receiver's thread.
			new Thread()
			{
				public void run()
				{
					String rc = new clsWebService(context).RegistrarCambioDeEstado(clsGlobal.ObtenerDeviceId(context), clsGlobal.ObtenerFechaHoraUniversal(System.currentTimeMillis()), "locationprovider", 4, "");
					oLog.Escribir("oWebService.RegistrarCambioDeEstado() rc = " + rc);
				}
			}.start();
		}
		else
		{
			// Only this branch holds a wake lock, which is kept until the service completes the
			// wakeful intent.
			startWakefulService(context, new Intent(context, clsServicioDePosicionamientoPlayServices.class));
		}
	}
}
