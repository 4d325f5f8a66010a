package ixvalio.gps.tracker;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

/**
 * Receives the messages the server pushes (#sAccion=...#): a refresh order for this device, a new
 * position or a state change of another device, and the notices about a refresh this device asked
 * for. Times come in UTC yyyyMMddHHmmss.
 */
public class FCMMessagingService extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Map<String, String> cDatos = remoteMessage.getData();
		// A key missing from the data map gives null.
		String sAccion = cDatos.get("sAccion");
		String sDeviceId = cDatos.get("sDeviceId");
		clsLog oLog = new clsLog(this, "FCM.txt");
		oLog.Escribir("onMessageReceived " + sAccion + " " + sDeviceId);
		if ("RefrescarLocalizacion".equals(sAccion))
		{
			String sDeviceIdControlador = cDatos.get("sDeviceIdControlador");
			// The controller is told the order arrived before positioning starts. This is a
			// blocking call, made on the messaging service's worker thread.
			String rc = new clsWebService(this).InformarAControladorDeQueSeHaRecibidoLaOrdenDeRefresco(clsGlobal.ObtenerDeviceId(this), sDeviceIdControlador);
			oLog.Escribir("InformarAControladorDeQueSeHaRecibidoLaOrdenDeRefresco rc=" + rc);
			startService(new Intent(this, clsServicioDePosicionamientoPlayServices.class).putExtra("sDeviceIdControlador", sDeviceIdControlador));
		}
		else if ("NuevaPosicion".equals(sAccion))
		{
			clsPosicion oPosicion = new clsPosicion();
			// Every numeric field must be present and parseable. Otherwise this throws before
			// anything is stored.
			oPosicion.lFechaHoraPosicion = HoraLocal(cDatos.get("lFechaHora"));
			oPosicion.dLatitud = Float.parseFloat(cDatos.get("dLatitud"));
			oPosicion.dLongitud = Float.parseFloat(cDatos.get("dLongitud"));
			oPosicion.iPrecision = Integer.parseInt(cDatos.get("iPrecision"));
			oPosicion.iVelocidad = Integer.parseInt(cDatos.get("iVelocidad"));
			oPosicion.iBateria = Integer.parseInt(cDatos.get("iBateria"));
			oPosicion.sDireccion = cDatos.get("sDireccion");
			clsBaseDeDatos oBD = new clsBaseDeDatos(this);
			// Stored even when the device is not in the loaded list.
			ActPrincipal.GuardarPosicion(oBD, sDeviceId, oPosicion);
			oBD.Cerrar();
			clsDispositivo oDispositivo = ActPrincipal.BuscarDispositivo(sDeviceId);
			// Updates the in-memory device so the map shows the new position.
			if (oDispositivo != null) oDispositivo.oPosicion = oPosicion;
			RefrescarMapa(sAccion, sDeviceId);
			startService(new Intent(this, clsServicioDeAlertas.class).putExtra("sComando", "AlertaNuevaPosicion").putExtra("sDeviceId", sDeviceId));
		}
		else if ("SeHaRecibidoLaOrdenDeRefresco".equals(sAccion) || "HaFinalizadoElRefrescoContinuo".equals(sAccion))
		{
			RefrescarMapa(sAccion, sDeviceId);
		}
		else if ("CambioDeEstado".equals(sAccion))
		{
			startService(new Intent(this, clsServicioDeAlertas.class).putExtra("sComando", "AlertaCambioDeEstado").putExtra("sDeviceId", sDeviceId)
					.putExtra("sTipo", cDatos.get("sTipo")).putExtra("iEstado", Integer.parseInt(cDatos.get("iEstado")))
					.putExtra("sNombre", cDatos.get("sNombre")).putExtra("lFechaHora", HoraLocal(cDatos.get("lFechaHora"))));
		}
	}

	/** The server's UTC time as this device's local yyyyMMddHHmmss. */
	long HoraLocal(String sFechaHoraUTC)
	{
		// With the app loaded, the server clock's offset applies. Otherwise the text is read as
		// UTC, and unparseable text gives the current time.
		if (ActPrincipal.oFechaHoraUTC != null) return ActPrincipal.oFechaHoraUTC.ObtenerHoraLocalEquivalente(Long.parseLong(sFechaHoraUTC));
		try
		{
			SimpleDateFormat oFormato = new SimpleDateFormat("yyyyMMddHHmmss");
			oFormato.setTimeZone(TimeZone.getTimeZone("UTC"));
			return clsGlobal.ObtenerFechaHoraUniversal(oFormato.parse(sFechaHoraUTC).getTime());
		}
		catch (Exception ex)
		{
			return clsGlobal.ObtenerFechaHoraUniversal(System.currentTimeMillis());
		}
	}

	/** When the live map shows, it redraws the device on the main thread. */
	void RefrescarMapa(final String sAccion, final String sDeviceId)
	{
		// Push messages arrive off the main thread, and the fragment is touched only on it.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				// Acts only while the live map is the current screen. The type check guards the
				// static reference.
				if (!"mapa".equals(ActPrincipal.sPosicionActual) || !(ActPrincipal.oFragmentoActual instanceof fragMapa)) return;
				fragMapa oMapa = (fragMapa) ActPrincipal.oFragmentoActual;
				if (sAccion.equals("NuevaPosicion")) oMapa.RefrescarDispositivo(sDeviceId);
				else if (sAccion.equals("SeHaRecibidoLaOrdenDeRefresco")) oMapa.RefrescarMapaConSeHaRecibidoLaOrdenDeRefresco(sDeviceId);
				else oMapa.RefrescarMapaConHaFinalizadoElRefrescoContinuo(sDeviceId);
			}
		});
	}
}
