package ixvalio.gps.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorSoap;

/**
 * Robolectric tests of start-up: launcher, EULA, permissions, password, location and sync alarms,
 * and the database upgrade. Each test starts from clsEntornoDePrueba.Preparar().
 */
@RunWith(RobolectricTestRunner.class)
public class InicioTest
{
	Application app;

	@Before
	public void Preparar()
	{
		app = clsEntornoDePrueba.Preparar();
	}

	/**
	 * Robolectric removes the intent from its queue here, so a second call returns the next
	 * started activity or null.
	 */
	Intent SiguienteActividad(Activity oActividad)
	{
		return shadowOf(oActividad).getNextStartedActivity();
	}

	@Test
	public void ElLanzadorAbreLaPrincipalYEstaMuestraLaEulaEnElPrimerUso()
	{
		// With bEula false, the app takes the first-use path.
		clsGlobalSharedPreferences.GuardarValor(app, "bEula", false);
		ActSplashActivity oSplash = Robolectric.buildActivity(ActSplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Intent oSiguiente = SiguienteActividad(oSplash);
		assertEquals(ActPrincipal.class.getName(), oSiguiente.getComponent().getClassName());
		assertTrue(oSplash.isFinishing());

		ActPrincipal oPrincipal = Robolectric.buildActivity(ActPrincipal.class, oSiguiente).setup().get();
		assertEquals(ActMostrarEula.class.getName(), SiguienteActividad(oPrincipal).getComponent().getClassName());
	}

	@Test
	public void AceptarLaEulaLaGuardaYLaPrincipalPasaALaSiguientePuerta_SalirCierra()
	{
		clsGlobalSharedPreferences.GuardarValor(app, "bEula", false);
		// Denying the permission makes the main screen stop at the permissions gate after the EULA
		// instead of going on.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActMostrarEula oEula = Robolectric.buildActivity(ActMostrarEula.class).setup().get();
		oEula.findViewById(R.id.butAceptar).performClick();
		assertTrue(clsGlobalSharedPreferences.ObtenerValor(app, "bEula", false));
		Intent oReinicio = SiguienteActividad(oEula);
		assertEquals(ActPrincipal.class.getName(), oReinicio.getComponent().getClassName());
		ActPrincipal oPrincipal = Robolectric.buildActivity(ActPrincipal.class, oReinicio).setup().get();
		assertEquals(ActMostrarPermisos.class.getName(), SiguienteActividad(oPrincipal).getComponent().getClassName());

		ActMostrarEula oOtraEula = Robolectric.buildActivity(ActMostrarEula.class).setup().get();
		oOtraEula.findViewById(R.id.butSalir).performClick();
		assertTrue(oOtraEula.isFinishing());
		// Salir only finishes; no other activity is started.
		assertNull(SiguienteActividad(oOtraEula));
	}

	@Test
	public void SinPermisoDeEscrituraSaleSuPantallaYAlConcederloLaAppSigue() throws Exception
	{
		ServidorSoap.Ejecutar("RegistrarDispositivo_V10", "sDeviceId", clsEntornoDePrueba.sDeviceId, "sAlias", "Yo", "sCuenta", "");
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActPrincipal oPrincipal = Robolectric.buildActivity(ActPrincipal.class).setup().get();
		assertEquals(ActMostrarPermisos.class.getName(), SiguienteActividad(oPrincipal).getComponent().getClassName());
		assertTrue(oPrincipal.isFinishing());

		ActMostrarPermisos oPermisos = Robolectric.buildActivity(ActMostrarPermisos.class).setup().get();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 0 is PackageManager.PERMISSION_GRANTED. The shadow grants the permission before the
		// callback, so the restarted main screen finds it already granted.
		oPermisos.onRequestPermissionsResult(123, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
		Intent oReinicio = SiguienteActividad(oPermisos);
		ActPrincipal oNueva = Robolectric.buildActivity(ActPrincipal.class, oReinicio).setup().get();
		// Once no gate is pending, the main screen neither starts another screen nor finishes. It
		// goes on to load the devices.
		assertNull(SiguienteActividad(oNueva));
		assertFalse(oNueva.isFinishing());
		clsEntornoDePrueba.EsperarA(() -> ActPrincipal.cDispositivos != null, 30);
	}

	@Test
	public void ConPasswordUnaErroneaAvisaYSeQuedaLaBuenaSigue() throws Exception
	{
		ServidorSoap.Ejecutar("RegistrarDispositivo_V10", "sDeviceId", clsEntornoDePrueba.sDeviceId, "sAlias", "Yo", "sCuenta", "");
		clsPreferencias oPreferencias = new clsPreferencias(app);
		oPreferencias.sPasswordParaEntrarEnApp = "1234";
		oPreferencias.Salvar();
		ActPrincipal oPrincipal = Robolectric.buildActivity(ActPrincipal.class).setup().get();
		// The password screen is started for result, so it sits in the for-result queue. Devices
		// stay unloaded until the password passes.
		Intent oPedir = shadowOf(oPrincipal).getNextStartedActivityForResult().intent;
		assertEquals(ActPedirPassword.class.getName(), oPedir.getComponent().getClassName());
		assertNull(ActPrincipal.cDispositivos);

		ActPedirPassword oPassword = Robolectric.buildActivity(ActPedirPassword.class, oPedir).setup().get();
		((EditText) oPassword.findViewById(R.id.txtPassword)).setText("999");
		oPassword.findViewById(R.id.butAceptar).performClick();
		clsEntornoDePrueba.AvanzarReloj(0);
		assertEquals(app.getString(R.string.PasswordNoValida), ShadowToast.getTextOfLatestToast());
		assertFalse(oPassword.isFinishing());

		((EditText) oPassword.findViewById(R.id.txtPassword)).setText("1234");
		oPassword.findViewById(R.id.butAceptar).performClick();
		assertTrue(oPassword.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oPassword).getResultCode());
		// Robolectric does not deliver results on its own; this feeds RESULT_OK to the main
		// screen.
		shadowOf(oPrincipal).receiveResult(oPedir, Activity.RESULT_OK, null);
		clsEntornoDePrueba.EsperarA(() -> ActPrincipal.cDispositivos != null, 30);
	}

	/** Runs clsServicioDeInicio's "IniciarServicio" and returns the location alarm it armed. */
	ShadowAlarmManager.ScheduledAlarm IniciarServicio()
	{
		Intent oIntent = new Intent(app, clsServicioDeInicio.class).putExtra("sComando", "IniciarServicio");
		Robolectric.buildIntentService(clsServicioDeInicio.class, oIntent).create().get().onHandleIntent(oIntent);
		AlarmManager oAlarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The service may arm several alarms. Only the one whose PendingIntent targets the
		// location receiver is returned, or null.
		for (ShadowAlarmManager.ScheduledAlarm oAlarma : shadowOf(oAlarmManager).getScheduledAlarms())
		{
			String sClase = shadowOf(oAlarma.operation).getSavedIntent().getComponent().getClassName();
			if (sClase.equals(clsRecibidorWakefulDeAlarmaPosicionActual.class.getName())) return oAlarma;
		}
		return null;
	}

	/** The location alarm fires: its receiver (or screen) starts the positioning service, given a GPS fix. */
	void Localizarse(double dLatitud) throws Exception
	{
		// Other services started earlier are skipped and lost from the queue. The assert fails if
		// the positioning service was never started.
		Intent oServicio = shadowOf(app).getNextStartedService();
		while (oServicio != null && !oServicio.getComponent().getClassName().equals(clsServicioDePosicionamientoPlayServices.class.getName()))
			oServicio = shadowOf(app).getNextStartedService();
		assertNotNull(oServicio);
		LocationManager oLocationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before the service starts, so it has a provider to listen on.
		shadowOf(oLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Robolectric.buildService(clsServicioDePosicionamientoPlayServices.class, oServicio).create().startCommand(0, 1);
		Location oLocation = new Location(LocationManager.GPS_PROVIDER);
		oLocation.setLatitude(dLatitud);
		oLocation.setLongitude(-3.7);
		oLocation.setAccuracy(20);
		oLocation.setTime(System.currentTimeMillis());
		shadowOf(oLocationManager).simulateLocation(oLocation);
		// lRecibiendoLocalizacion returns to 0 when the service has finished with this fix.
		clsEntornoDePrueba.EsperarA(() -> new clsPreferencias(app).lRecibiendoLocalizacion == 0, 60);
	}

	/**
	 * Rows still waiting to be sent to the server.
	 */
	int PosicionesPendientes()
	{
		clsBaseDeDatos oBD = new clsBaseDeDatos(app);
		Cursor c = oBD.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tbPosicionesPendientesDeEnvio", null);
		c.moveToFirst();
		int i = c.getInt(0);
		c.close();
		oBD.Cerrar();
		return i;
	}

	@Test
	public void LaAlarmaDeLocalizacionEnviaLaPosicionYSinServidorEsperaALaSiguiente() throws Exception
	{
		ServidorSoap.Ejecutar("RegistrarDispositivo_V10", "sDeviceId", clsEntornoDePrueba.sDeviceId, "sAlias", "Yo", "sCuenta", "");
		ShadowAlarmManager.ScheduledAlarm oAlarma = IniciarServicio();
		Intent oDisparo = shadowOf(oAlarma.operation).getSavedIntent();
		assertEquals(clsRecibidorWakefulDeAlarmaPosicionActual.class.getName(), oDisparo.getComponent().getClassName());

		// The receiver is called directly with the alarm's saved intent, as the alarm would call
		// it.
		new clsRecibidorWakefulDeAlarmaPosicionActual().onReceive(app, oDisparo);
		Localizarse(40.4);
		assertEquals("40.4", ServidorSoap.ObtenerDispositivo(clsEntornoDePrueba.sDeviceId).sLatitud);
		assertEquals(0, PosicionesPendientes());

		// With the server stopped, the fix cannot be sent and stays queued: one pending row.
		ServidorSoap.Detener();
		new clsRecibidorWakefulDeAlarmaPosicionActual().onReceive(app, oDisparo);
		Localizarse(41.5);
		assertEquals(1, PosicionesPendientes());

		// The port is whatever follows the last colon of the property, e.g. "host:8080" gives
		// 8080. Once the server is back, the next fix empties the queue.
		ServidorSoap.Iniciar(Integer.parseInt(System.getProperty("ixvalio.servidor").replaceAll(".*:", "")));
		new clsRecibidorWakefulDeAlarmaPosicionActual().onReceive(app, oDisparo);
		Localizarse(42.6);
		assertEquals(0, PosicionesPendientes());
		assertEquals("42.6", ServidorSoap.ObtenerDispositivo(clsEntornoDePrueba.sDeviceId).sLatitud);
	}

	@Test
	public void EnModoAlarmClockLaAlarmaAbreActSetAlarmClockQueLocalizaYRearma() throws Exception
	{
		ServidorSoap.Ejecutar("RegistrarDispositivo_V10", "sDeviceId", clsEntornoDePrueba.sDeviceId, "sAlias", "Yo", "sCuenta", "");
		clsPreferencias oPreferencias = new clsPreferencias(app);
		oPreferencias.bModoAlarmClock = true;
		oPreferencias.Salvar();
		IniciarServicio();
		AlarmManager oAlarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// In alarm-clock mode the alarm is an AlarmClockInfo, and its show intent opens
		// ActSetAlarmClock.
		AlarmManager.AlarmClockInfo oReloj = oAlarmManager.getNextAlarmClock();
		Intent oPantalla = shadowOf(oReloj.getShowIntent()).getSavedIntent();
		assertEquals(ActSetAlarmClock.class.getName(), oPantalla.getComponent().getClassName());

		ActSetAlarmClock oActividad = Robolectric.buildActivity(ActSetAlarmClock.class, oPantalla).create().get();
		assertTrue(oActividad.isFinishing());
		// On create, ActSetAlarmClock re-arms the alarm more than a minute ahead and finishes.
		assertTrue(oAlarmManager.getNextAlarmClock().getTriggerTime() > System.currentTimeMillis() + 60000);
		Localizarse(43.7);
		assertEquals("43.7", ServidorSoap.ObtenerDispositivo(clsEntornoDePrueba.sDeviceId).sLatitud);

		// With no circle sharing the location it does not locate, and closes all the same
		oPreferencias = new clsPreferencias(app);
		oPreferencias.bHayCirculosCompartiendoUbicacion = false;
		oPreferencias.Salvar();
		assertTrue(Robolectric.buildActivity(ActSetAlarmClock.class, oPantalla).create().get().isFinishing());
	}

	@Test
	public void LaAlarmaDeSincronizacionEnviaLosPerimetrosAlServidor() throws Exception
	{
		clsBaseDeDatos oBD = new clsBaseDeDatos(app);
		// 'otro' must exist both locally and on the server to receive perimeters.
		oBD.getWritableDatabase().execSQL("INSERT INTO tbDispositivos (sDeviceId, sAlias) VALUES ('otro', 'Otro')");
		oBD.getWritableDatabase().execSQL("INSERT INTO tbPerimetrosDelControlador (iPerimetro, sNombre, dLatitud, dLongitud, iRadio, bEnUsoEnAlgunaAlarma, bTemporal) VALUES (1, 'Casa', 40.5, -3.5, 200, 0, 0)");
		// Perimeter 2 is temporary (bTemporal 1) and must not reach the server.
		oBD.getWritableDatabase().execSQL("INSERT INTO tbPerimetrosDelControlador (iPerimetro, sNombre, dLatitud, dLongitud, iRadio, bEnUsoEnAlgunaAlarma, bTemporal) VALUES (2, 'Temporal', 41.0, -3.0, 100, 1, 1)");
		oBD.Cerrar();
		ServidorSoap.Ejecutar("RegistrarDispositivo_V10", "sDeviceId", "otro", "sAlias", "Otro", "sCuenta", "");

		clsGlobal.EstablecerAlarmaParaSincronizarPerimetros(app, 5);
		AlarmManager oAlarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		PendingIntent oOperacion = shadowOf(oAlarmManager).getNextScheduledAlarm().operation;
		// Fires the alarm's PendingIntent the way the system would.
		oOperacion.send();
		clsEntornoDePrueba.EsperarA(() -> ServidorSoap.ObtenerPerimetros("otro") != null && ServidorSoap.ObtenerPerimetros("otro").contains("Casa"), 30);
		assertFalse(ServidorSoap.ObtenerPerimetros("otro").contains("Temporal"));
	}

	@Test
	public void UnaBaseDeDatosDeLaVersion8SeActualizaConLasColumnasDeUnaNueva()
	{
		// An empty database marked version 8. Opening it through clsBaseDeDatos must run the
		// upgrade and add the tables and columns a new install has.
		SQLiteDatabase oVieja = app.openOrCreateDatabase("dbIxvalioGpsTracker", Context.MODE_PRIVATE, null);
		oVieja.setVersion(8);
		oVieja.close();
		clsBaseDeDatos oBD = new clsBaseDeDatos(app);
		// The alias of the devices and the battery alerts' notification column, as onCreate makes them
		Cursor c = oBD.ObtenerQuery("SELECT d.sAlias, b.iMostrarNotificacion FROM tbDispositivos d, tbAlertasBateria b");
		// A null cursor means the query failed; sUltimoError is shown as the message.
		assertNotNull(oBD.sUltimoError, c);
		c.close();
		oBD.Cerrar();
	}

	@Test
	public void EnModoAlarmClockLaAlarmaRearmadaLlevaSuEsperaYNoLaDeLaAnterior()
	{
		clsPreferencias oPreferencias = new clsPreferencias(app);
		oPreferencias.bModoAlarmClock = true;
		oPreferencias.Salvar();
		long lHora = System.currentTimeMillis() + 60000;
		// Re-arming the same time with a different wait must replace the extras, not keep the
		// first intent's 120.
		clsGlobal.EstablecerAlarmaParaLocalizarse(app, lHora, 120);
		clsGlobal.EstablecerAlarmaParaLocalizarse(app, lHora, 300);
		AlarmManager oAlarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent oPantalla = shadowOf(oAlarmManager.getNextAlarmClock().getShowIntent()).getSavedIntent();
		assertEquals(300, oPantalla.getIntExtra("iSegundosDeProximaEspera", -1));
	}
}
