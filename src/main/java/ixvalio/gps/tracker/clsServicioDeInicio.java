package ixvalio.gps.tracker;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.List;

/**
 * Processes the start commands in order on a worker thread. "IniciarServicio" (optional
 * iEsperaInicial, seconds) arms the location alarm and the 12 h safety alarm when a circle shares
 * this device's location, and watches as geofences the perimeters that the phones controlling this
 * one keep for it on the server; "DipositivoEncendido" reports power-on to the server.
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
			// The records that their perimeter-sync alarm sends; an empty list clears the old geofences
			String rc = new clsWebService(this).BajarPerimetrosDelServidor(clsGlobal.ObtenerDeviceId(this));
			oLog.Escribir("BajarPerimetrosDelServidor rc=" + rc);
			if (rc.startsWith("001"))
			{
				List<Geofence> cGeoperimetros = new ArrayList<Geofence>();
				for (String sPerimetro : rc.substring(3).split("\n"))
					if (sPerimetro.contains("#iPerimetro="))
						cGeoperimetros.add(new Geofence.Builder()
								.setRequestId(clsConversorDeParametros.ObtenerValorDeVariable(sPerimetro, "iPerimetro", ""))
								.setCircularRegion(Double.parseDouble(clsConversorDeParametros.ObtenerValorDeVariable(sPerimetro, "dLatitud", "")),
										Double.parseDouble(clsConversorDeParametros.ObtenerValorDeVariable(sPerimetro, "dLongitud", "")),
										clsConversorDeParametros.ObtenerValorDeVariable(sPerimetro, "iRadio", 0))
								.setExpirationDuration(Geofence.NEVER_EXPIRE)
								.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
								.build());
				new clsGeofencing(getApplicationContext()).registerGeofences(cGeoperimetros);
			}
			clsPreferencias oPreferencias = new clsPreferencias(this);
			if (oPreferencias.bHayCirculosCompartiendoUbicacion)
			{
				long lHoraEnMilis = System.currentTimeMillis() + 10000;
				clsGlobal.EstablecerAlarmaParaLocalizarse(this, lHoraEnMilis);
				oPreferencias.GuardarHoraDeProximaLocalizacion(lHoraEnMilis);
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
