package ixvalio.gps.tracker;

import static ixvalio.gps.tracker.clsEntornoDePrueba.EsperarA;
import static ixvalio.gps.tracker.clsEntornoDePrueba.OtroDispositivo;
import static ixvalio.gps.tracker.clsEntornoDePrueba.sDeviceId;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorSoap;

/**
 * Pushed updates: the token, a real-time position asked from the map, a refresh order for this
 * device, and a pushed state change. The stand-in server pushes; the push host delivers to
 * FCMMessagingService by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	static final String ANA = "ana";
	Application app;
	/**
	 * Read when each test instance is built, before Preparar runs. The first test compares it with
	 * the value the server stores after onTokenRefresh.
	 */
	String sToken = FirebaseInstanceId.getInstance().getToken();

	@Before
	public void Preparar()
	{
		app = clsEntornoDePrueba.Preparar();
		OtroDispositivo(sDeviceId, "Yo", "Casa", "1234");
		OtroDispositivo(ANA, "Ana", "Casa", "1234");
		// Ana gets a push token so that everything pushed to her queues under "tokenAna", which
		// the tests count and read in order.
		ServidorSoap.Ejecutar("ActualizarGCM_V10", "sDeviceId", ANA, "sRegistroGCM", "tokenAna");
	}

	/** Runs the services the push receiver started (the host runs them on a real phone). */
	Intent ServicioIniciado(Class<?> oClase) throws Exception
	{
		// A one-element array, because the lambda below can only capture effectively final locals.
		final Intent[] aoIntent = new Intent[1];
		EsperarA(() -> {
			// Each poll takes a service off the started queue. Services of another class are
			// dropped, so no other code should read that queue before this call.
			Intent i = shadowOf(app).getNextStartedService();
			if (i != null && i.getComponent().getClassName().equals(oClase.getName())) aoIntent[0] = i;
			return aoIntent[0] != null;
		}, 20);
		return aoIntent[0];
	}

	@Test
	public void ElTokenNuevoLlegaAlServidorYUnErrorDelServidorSeMuestra() throws Exception
	{
		FCMInstanceIDListenerService oServicio = Robolectric.buildService(FCMInstanceIDListenerService.class).create().get();
		oServicio.onTokenRefresh();
		assertEquals(sToken, ServidorSoap.ObtenerDispositivo(sDeviceId).sRegistroFCM);

		// With an ANDROID_ID the server has no device for, the same refresh must end in the
		// "device does not exist" toast instead of being silent.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "desconocido");
		oServicio.onTokenRefresh();
		EsperarA(() -> app.getString(R.string.sError_DispositivoNoExiste).equals(ShadowToast.getTextOfLatestToast()), 10);
	}

	@Test
	public void LaPosicionEnTiempoRealDeOtroLlegaAlMapaAbierto() throws Exception
	{
		// This device registers its own token, so that pushes addressed to it reach this app.
		ServidorSoap.Ejecutar("ActualizarGCM_V10", "sDeviceId", sDeviceId, "sRegistroGCM", sToken);
		MapaTest.Posicion(sDeviceId, MapaTest.POS_YO, 1);
		MapaTest.Posicion(ANA, MapaTest.POS_ANA, 2);
		ActPrincipal a = MapaTest.Abrir(new Intent());
		TextView lbl = (TextView) a.findViewById(R.id.lblRefrescandoDispositivos);
		MapaTest.MasOpciones(a, "Ana").butObtenerPosicionesEnTiempoReal.performClick();
		// The label moves through "Conectando", then "Localizando" once Ana acknowledges the
		// order, then "Actualizado".
		EsperarA(() -> lbl.getText().toString().startsWith(app.getString(R.string.Conectando) + ": Ana"), 10);

		// Ana's phone gets the order, tells so, and sends its new position
		ServidorSoap.Ejecutar("InformarAControladorDeQueSeHaRecibidoLaOrdenDeRefresco_V11", "sDeviceId", ANA, "sDeviceIdControlador", sDeviceId);
		EsperarA(() -> lbl.getText().toString().contains(app.getString(R.string.Localizando) + ": Ana"), 20);
		MapaTest.Posicion(ANA, new LatLng(40.5, -3.6), 0);
		// "Refreshed" shows for a few seconds only, while the marker moves there
		final boolean[] abActualizado = new boolean[1];
		EsperarA(() -> {
			// The flag latches because "Actualizado" may already be gone by the poll where the
			// marker has moved. (?s) lets .* cross line breaks between devices, and [^\n]* keeps
			// the match on Ana's line.
			abActualizado[0] |= lbl.getText().toString().matches("(?s).*" + app.getString(R.string.Actualizado) + ": [^\\n]*Ana.*");
			Marker m = MapaTest.Marcador(MapaTest.Fragmento(a).mapa, "Ana");
			// 0.0001 degrees of latitude is roughly 11 m, close enough to count as the pushed
			// 40.5.
			return abActualizado[0] && Math.abs(m.getPosition().latitude - 40.5) < 0.0001;
		}, 20);
	}

	@Test
	public void UnaOrdenDeRefrescoHaceQueEsteEnvieSuPosicionYLosDosAvisos() throws Exception
	{
		ServidorSoap.Ejecutar("ActualizarGCM_V10", "sDeviceId", sDeviceId, "sRegistroGCM", sToken);
		// Ana orders this device to refresh. The server pushes the order here, and that starts the
		// positioning service.
		ServidorSoap.Ejecutar("RefrescarLocalizacionDeDispositivo_V10", "sDeviceId", ANA, "sDeviceIdControlado", sDeviceId);
		Intent oServicio = ServicioIniciado(clsServicioDePosicionamientoPlayServices.class);
		// The acknowledgement must reach Ana first, before any position is sent.
		EsperarA(() -> ServidorSoap.ObtenerPushPendientes("tokenAna").size() == 1, 10);
		assertTrue(ServidorSoap.ObtenerPushPendientes("tokenAna").get(0).contains("SeHaRecibidoLaOrdenDeRefresco"));

		LocationManager oLocationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before the service is created, so that it can subscribe to that provider.
		shadowOf(oLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The service is rebuilt from the intent the push started and run once (flags 0, startId
		// 1).
		Robolectric.buildService(clsServicioDePosicionamientoPlayServices.class, oServicio).create().startCommand(0, 1);
		Location oLocation = new Location(LocationManager.GPS_PROVIDER);
		oLocation.setLatitude(39.9);
		oLocation.setLongitude(-4.1);
		oLocation.setAccuracy(15);
		oLocation.setTime(System.currentTimeMillis());
		shadowOf(oLocationManager).simulateLocation(oLocation);
		// Exactly three pushes to Ana, in this order: acknowledgement, new position, end of
		// continuous refresh.
		EsperarA(() -> ServidorSoap.ObtenerPushPendientes("tokenAna").size() == 3, 20);
		// The server keeps latitude as text, so the fix's 39.9 is compared as "39.9".
		assertEquals("39.9", ServidorSoap.ObtenerDispositivo(sDeviceId).sLatitud);
		assertTrue(ServidorSoap.ObtenerPushPendientes("tokenAna").get(1).contains("NuevaPosicion"));
		assertTrue(ServidorSoap.ObtenerPushPendientes("tokenAna").get(2).contains("HaFinalizadoElRefrescoContinuo"));
	}

	@Test
	public void UnApagadoEnviadoDeOtroAvisaSiSuAlertaEstaActiva() throws Exception
	{
		ServidorSoap.Ejecutar("ActualizarGCM_V10", "sDeviceId", sDeviceId, "sRegistroGCM", sToken);
		clsBaseDeDatos oBD = new clsBaseDeDatos(app);
		// Ana must exist locally, and she needs an on/off alert with iMostrarNotificacion=1.
		// Without that row no notification is expected.
		oBD.getWritableDatabase().execSQL("INSERT INTO tbDispositivos (sDeviceId, sAlias, bMostrarEnMapa, bMostrarEnHistorico, bDarFocoAlRefrescarMapa, iColorDeRecorrido) VALUES ('ana', 'Ana', 1, 1, 1, 0)");
		oBD.getWritableDatabase().execSQL("INSERT INTO tbAlertasEncendidoApagado (sDeviceId, iMostrarNotificacion, sSonido, iVibracion, bEliminable, iVecesMostrado) VALUES ('ana', 1, '', 0, 0, 0)");
		oBD.Cerrar();
		// A "power" change with iEstado 0 is the switch-off the alert reacts to.
		ServidorSoap.Ejecutar("RegistrarCambioDeEstado_V10", "sDeviceId", ANA, "lFechaHoraUniversal", "" + clsGlobal.ObtenerFechaHoraUniversal(System.currentTimeMillis()),
				"sTipo", "power", "iEstado", "0", "sNombre", "");
		Intent oAlerta = ServicioIniciado(clsServicioDeAlertas.class);
		assertEquals("AlertaCambioDeEstado", oAlerta.getStringExtra("sComando"));
		// onHandleIntent is called directly, so the alert is handled on the test thread before the
		// count below.
		Robolectric.buildIntentService(clsServicioDeAlertas.class, oAlerta).create().get().onHandleIntent(oAlerta);
		NotificationManager oNotificaciones = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(oNotificaciones).size());
	}
}
