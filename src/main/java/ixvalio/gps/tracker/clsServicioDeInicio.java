package ixvalio.gps.tracker;

import android.app.IntentService;
import android.content.Intent;

/**
 * Processes the start commands in order on a worker thread. "IniciarServicio" (optional
 * iEsperaInicial, seconds) arms the location alarm and the 12 h safety alarm when a circle shares
 * this device's location; "DipositivoEncendido" reports power-on to the server.
 */
public class clsServicioDeInicio extends IntentService
{
	public clsServicioDeInicio()
	{
		super("clsServicioDeInicio");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		clsLog oLog = new clsLog(this, "Main.txt");
		String sComando = intent == null ? null : intent.getStringExtra("sComando");
		oLog.Escribir("clsServicioDeInicio: " + sComando);
		if ("IniciarServicio".equals(sComando))
		{
			clsGlobal.Sleep(intent.getIntExtra("iEsperaInicial", 0) * 1000L);
			// The push token goes to the server again (the device may have been registered since)
			startService(new Intent(this, FCMInstanceIDListenerService.class));
			new FCMHeartbeatAlarm().scheduleHeartbeat(this);
			clsPreferencias oPreferencias = new clsPreferencias(this);
			if (oPreferencias.bHayCirculosCompartiendoUbicacion)
			{
				long lHoraEnMilis = System.currentTimeMillis() + 10000;
				clsGlobal.EstablecerAlarmaParaLocalizarse(this, lHoraEnMilis);
				oPreferencias.GuadarHoraDeProximaLocalizacion(lHoraEnMilis);
				clsGlobal.EstablecerAlarmaParaLocalizarseSeguridad(this, System.currentTimeMillis() + clsConstantes.lTiempoActualizacionAlarmaSeguridad);
			}
		}
		else if ("DipositivoEncendido".equals(sComando))
		{
			String rc = new clsWebService(this).RegistrarCambioDeEstado(clsGlobal.ObtenerDeviceId(this), clsGlobal.ObtenerFechaHoraUniversal(System.currentTimeMillis()), "power", 1, "");
			oLog.Escribir("RegistrarCambioDeEstado rc=" + rc);
		}
	}
}
