package ixvalio.gps.tracker;

import static ixvalio.gps.tracker.clsEntornoDePrueba.EsperarA;
import static ixvalio.gps.tracker.clsEntornoDePrueba.sDeviceId;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import servidor.ServidorSoap;

/**
 * Location settings, alarm-clock mode, boot and install receivers, geofences and saving
 * preferences. Every test starts with this device sharing in circle Familia.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest
{
	Application app;

	@Before
	public void Preparar()
	{
		app = clsEntornoDePrueba.Preparar();
		// This device is registered and shares its location in a circle.
		clsEntornoDePrueba.OtroDispositivo(sDeviceId, "Yo", "Familia", "1234");
	}

	ActivityController<ActPrincipal> AbrirPrincipal() throws Exception
	{
		final ActivityController<ActPrincipal> c = Robolectric.buildActivity(ActPrincipal.class).setup();
		// Ready once the current device is loaded and a screen has been selected, i.e.
		// sElementoActual is not empty.
		EsperarA(() -> ActPrincipal.oDispositivoActual != null && c.get().sElementoActual.length() > 0, 20);
		return c;
	}

	Fragment Fragmento(ActivityController<ActPrincipal> c)
	{
		return c.get().getSupportFragmentManager().findFragmentById(R.id.flContenido);
	}

	void Idle()
	{
		// Runs only tasks already queued on the main looper, so dialogs appear and posted clicks
		// take effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the label, types the value in its dialog and presses OK. */
	void Editar(TextView lbl, String sTag, String sValor)
	{
		lbl.performClick();
		Idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.getWindow().getDecorView().findViewWithTag(sTag)).setText(sValor);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
	}

	/** The scheduled alarm whose PendingIntent targets that class, or null. */
	ScheduledAlarm Alarma(Class<?> oClase)
	{
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(oClase.getName())) return a;
		return null;
	}

	Intent ServicioIniciado(String sComando)
	{
		Intent i;
		// Intents are consumed while searching. Any others before the match are lost, so callers
		// ask for commands in the order they were started.
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (sComando.equals(i.getStringExtra("sComando"))) return i;
		return null;
	}

	@Test
	public void LaConfiguracionDeLocalizacionGuardaSusValoresYLaProximaAlarmaLosUsa() throws Exception
	{
		ActivityController<ActPrincipal> c = AbrirPrincipal();
		c.get().EnviarMensaje("MostrarConfiguracion", "");
		EsperarA(() -> Fragmento(c) instanceof fragConfiguracionDeLocalizacion, 5);
		fragConfiguracionDeLocalizacion f = (fragConfiguracionDeLocalizacion) Fragmento(c);

		Editar(f.lblMinutosEntrePosiciones, "iMinutosEntrePosiciones", "30");
		// 1441 is outside 5-1440 and is refused, so the value stays 30.
		Editar(f.lblMinutosEntrePosiciones, "iMinutosEntrePosiciones", "1441");
		assertEquals(app.getString(R.string.ValorIncorrecto) + "\n5-1440", ShadowToast.getTextOfLatestToast());
		Editar(f.lblSegundosEsperaPosicion, "iSegundosEsperaPosicion", "30");
		Editar(f.lblSegundosMinimoEsperaPosicion, "iSegundosMinimoEsperaPosicion", "45");
		f.lblActivarWifiParaLocalizacion.performClick();
		Idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Idle();
		// Pausing and stopping is what leaves the values saved before they are read back.
		c.pause().stop();

		clsPreferencias p = new clsPreferencias(app);
		assertEquals(30, p.iMinutosEntrePosiciones);
		assertEquals(75, p.iSegundosEsperaPosicion);  // not above the minimum: minimum + 30
		assertTrue(f.lblSegundosEsperaPosicion.getText().toString().endsWith("\n75 " + app.getString(R.string.Segundos)));
		assertEquals(45, p.iSegundosMinimoEsperaPosicion);
		assertFalse(p.bActivarWifiParaLocalizacion);

		long lAntes = System.currentTimeMillis();
		new clsRecibidorWakefulDeAlarmaPosicionActual().onReceive(app, new Intent(app, clsRecibidorWakefulDeAlarmaPosicionActual.class));
		long lAlarma = Alarma(clsRecibidorWakefulDeAlarmaPosicionActual.class).triggerAtTime;
		// The next alarm falls 30 minutes after the receiver ran; both ends of the run bound it.
		assertTrue(lAlarma >= lAntes + 30 * 60000L && lAlarma <= System.currentTimeMillis() + 30 * 60000L);
	}

	@Test
	public void ElModoDespertadorSeGuardaYElServicioRearmaLaAlarmaDelOtroModo() throws Exception
	{
		ActivityController<ActPrincipal> c = AbrirPrincipal();
		for (boolean bDespertador : new boolean[] { true, false })
		{
			c.get().EnviarMensaje("ConfiguracionModoAlarmClock", "");
			EsperarA(() -> Fragmento(c) instanceof fragConfiguracionDeModoAlarmClock, 5);
			fragConfiguracionDeModoAlarmClock f = (fragConfiguracionDeModoAlarmClock) Fragmento(c);
			while (shadowOf(app).getNextStartedService() != null) ;
			(bDespertador ? f.butModoAlarmClock : f.butModoEstandar).performClick();
			assertEquals(bDespertador, clsPreferencias.ObtenerModoAlarmClock(app));

			EsperarA(() -> Fragmento(c) instanceof fragConfiguracionDeLocalizacion, 10);
			Intent oIniciar = ServicioIniciado("IniciarServicio");
			Robolectric.setupService(clsServicioDeInicio.class).onHandleIntent(oIniciar);
			ScheduledAlarm oDespertador = Alarma(ActSetAlarmClock.class);
			ScheduledAlarm oNormal = Alarma(clsRecibidorWakefulDeAlarmaPosicionActual.class);
			// Alarm-clock mode arms ActSetAlarmClock with AlarmClockInfo, and standard mode arms
			// the wakeful receiver. Each mode arms one and not the other.
			assertEquals(bDespertador, oDespertador != null && oDespertador.getAlarmClockInfo() != null);
			assertEquals(!bDespertador, oNormal != null);
		}
	}

	@Test
	public void AlArrancarSeRearmaLaAlarmaYSeAvisaDelEncendidoYAlApagarDelApagado() throws Exception
	{
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Idle();
		// IniciarServicio is looked up before the power-on command because each lookup discards
		// what precedes the match.
		Intent oIniciar = ServicioIniciado("IniciarServicio");
		assertEquals(20, oIniciar.getIntExtra("iEsperaInicial", 0));
		Intent oEncendido = ServicioIniciado("DipositivoEncendido");
		clsServicioDeInicio s = Robolectric.setupService(clsServicioDeInicio.class);
		s.onHandleIntent(oIniciar.putExtra("iEsperaInicial", 0));  // without the real 20 s wait
		assertNotNull(Alarma(clsRecibidorWakefulDeAlarmaPosicionActual.class));
		s.onHandleIntent(oEncendido);

		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		Idle();
		// Two state changes are expected: power on (iEstado=1), then off (iEstado=0).
		EsperarA(() -> ServidorSoap.ObtenerDispositivo(sDeviceId).cCambiosDeEstado.size() == 2, 15);
		assertTrue(ServidorSoap.ObtenerDispositivo(sDeviceId).cCambiosDeEstado.get(0).contains("#sTipo=power#iEstado=1#"));
		assertTrue(ServidorSoap.ObtenerDispositivo(sDeviceId).cCambiosDeEstado.get(1).contains("#sTipo=power#iEstado=0#"));
	}

	@Test
	public void LasInstalacionesYElModoAhorroSeComprobanYSeInforman() throws Exception
	{
		// Robolectric registers manifest receivers by action only, so a broadcast with data does
		// not reach them: the manifest filter is checked here and the broadcast delivered as the
		// system would.
		Intent oReemplazado = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName()));
		assertEquals(clsRecibidorDeInstalaciones.class.getName(), app.getPackageManager().queryBroadcastReceivers(oReemplazado, 0).get(0).activityInfo.name);

		// The last alarm was missed: this package replaced reports it and re-arms it in 5 s.
		new clsPreferencias(app).GuardarHoraDeProximaLocalizacion(System.currentTimeMillis() - 600000);
		long lAntes = System.currentTimeMillis();
		new clsRecibidorDeInstalaciones().onReceive(app, oReemplazado);
		assertNotNull(ServicioIniciado("IniciarServicio"));
		EsperarA(() -> ServidorSoap.ObtenerDispositivo(sDeviceId).bErrorEnAlarmManager && Alarma(clsRecibidorWakefulDeAlarmaPosicionActual.class) != null, 15);
		long lAlarma = Alarma(clsRecibidorWakefulDeAlarmaPosicionActual.class).triggerAtTime;
		assertTrue(lAlarma >= lAntes + 5000 && lAlarma <= System.currentTimeMillis() + 5000);
		// A replaced package does not report the power-save state; it stays -1.
		assertEquals(-1, ServidorSoap.ObtenerDispositivo(sDeviceId).iModoAhorro);

		// Another package: the power-save state is reported; so it is when the mode changes.
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		shadowOf(pm).setIsPowerSaveMode(true);
		new clsRecibidorDeInstalaciones().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:otra.aplicacion")));
		EsperarA(() -> ServidorSoap.ObtenerDispositivo(sDeviceId).iModoAhorro == 1, 15);
		shadowOf(pm).setIsPowerSaveMode(false);
		app.sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
		EsperarA(() -> ServidorSoap.ObtenerDispositivo(sDeviceId).iModoAhorro == 0, 15);
	}

	@Test
	public void LosPerimetrosDeOtroTelefonoSeVigilanYUnaSalidaArmaUnaAlarmaEnCincoSegundos() throws Exception
	{
		// This geofence was registered before; the server's perimeters must replace it.
		Geofence oViejo = () -> "viejo";
		new clsGeofencing(app).registerGeofences(Collections.singletonList(oViejo));
		Idle();
		ServidorSoap.Ejecutar("SubirPerimetrosAlServidor_V10", "sDeviceId", "dispositivo2", "sDeviceIdControlado", sDeviceId,
				"sPerimetros", "#iPerimetro=3#sNombre=Casa#dLatitud=40.5#dLongitud=-3.5#iRadio=200#\n#iPerimetro=7#sNombre=Colegio#dLatitud=41.0#dLongitud=-4.0#iRadio=90#\n");
		Robolectric.setupService(clsServicioDeInicio.class).onHandleIntent(new Intent().putExtra("sComando", "IniciarServicio"));
		Idle();
		// Perimeters are registered in server order and "viejo" is gone. Transitions 3 is enter
		// plus exit, and duration -1 means never expiring.
		assertEquals("[Geofence[3 40.5,-3.5 r=200.0 transiciones=3 duracion=-1], Geofence[7 41.0,-4.0 r=90.0 transiciones=3 duracion=-1]]",
				LocationServices.getRegisteredGeofences().toString());

		PendingIntent pi = LocationServices.getRegisteredPendingIntent("7");
		while (shadowOf(app).getNextStartedService() != null) ;
		long lAntes = System.currentTimeMillis();
		pi.send(app, 0, GeofencingEvent.buildIntent(Geofence.GEOFENCE_TRANSITION_EXIT, "7"));
		Intent oEvento = shadowOf(app).getNextStartedService();
		Robolectric.setupService(clsGeofencingServicio.class).onHandleIntent(oEvento);

		ScheduledAlarm a = Alarma(clsRecibidorWakefulDeAlarmaPosicionActual.class);
		assertTrue(a.triggerAtTime >= lAntes + 5000 && a.triggerAtTime <= System.currentTimeMillis() + 5000);
		// An exit from perimeter 7 arms the position alarm 5 s ahead, carrying a next wait of 120
		// s.
		assertEquals(120, shadowOf(a.operation).getSavedIntent().getIntExtra("iSegundosDeProximaEspera", 0));
	}

	@Test
	public void SinPasswordGuardadaLasPreferenciasSeGuardanIgual()
	{
		clsBaseDeDatos oBD = new clsBaseDeDatos(app);
		// With both passwords NULL in the stored row, Salvar must still succeed.
		oBD.EjecutarSQL("UPDATE tbPreferencias SET sPasswordParaEntrarEnApp=NULL, sPasswordParaEntrarEnAjustes=NULL");
		oBD.Cerrar();
		clsPreferencias p = new clsPreferencias(app);
		p.iMinutosEntrePosiciones = 30;
		assertTrue(p.Salvar());
		assertEquals(30, new clsPreferencias(app).iMinutosEntrePosiciones);
	}
}
