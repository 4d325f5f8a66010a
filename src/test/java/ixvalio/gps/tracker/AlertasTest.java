package ixvalio.gps.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import servidor.ServidorSoap;

@RunWith(RobolectricTestRunner.class)
public class AlertasTest
{
	// The notification ids of dispositivo2 (each device has its own)
	static final int iContador = Math.abs("dispositivo2".hashCode() % 10000);

	static final String sTono = "content://media/internal/audio/media/25";
	Application app;
	NotificationManager oGestor;
	ShadowNotificationManager oNotificaciones;

	@Before
	public void Preparar()
	{
		app = clsEntornoDePrueba.Preparar();
		oGestor = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		oNotificaciones = shadowOf(oGestor);
	}

	//================ Ayudantes ===================================================================
	void SQL(String sSQL, Object... aoValores)
	{
		clsBaseDeDatos oBD = new clsBaseDeDatos(app);
		oBD.getWritableDatabase().execSQL(sSQL, aoValores);
		oBD.Cerrar();
	}

	/** First column of the first row as text, or null when there is no row. */
	String Valor(String sSQL, String... asValores)
	{
		clsBaseDeDatos oBD = new clsBaseDeDatos(app);
		Cursor c = oBD.getReadableDatabase().rawQuery(sSQL, asValores);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		oBD.Cerrar();
		return s;
	}

	/** The other phone "Ana" (dispositivo2) as the alert service knows it: a row in tbDispositivos. */
	void Ana()
	{
		SQL("INSERT INTO tbDispositivos (sDeviceId, sAlias, bMostrarEnMapa, bMostrarEnHistorico, bDarFocoAlRefrescarMapa, iColorDeRecorrido) VALUES ('dispositivo2', 'Ana', 1, 1, 1, 0)");
	}

	void Perimetro(int iPerimetro, String sNombre, double dLatitud, int bTemporal)
	{
		SQL("INSERT INTO tbPerimetrosDelControlador (iPerimetro, sNombre, dLatitud, dLongitud, iRadio, bEnUsoEnAlgunaAlarma, bTemporal) VALUES (?, ?, ?, -3.0, 100, 0, ?)",
				iPerimetro, sNombre, dLatitud, bTemporal);
	}

	void Posicion(long lFechaHora, double dLatitud, int iBateria)
	{
		SQL("INSERT INTO tbPosiciones (sDeviceId, lFechaHora, dLatitud, dLongitud, iPrecision, iVelocidad, iBateria, sDireccion) VALUES ('dispositivo2', ?, ?, -3.0, 20, 0, ?, '')",
				lFechaHora, dLatitud, iBateria);
	}

	/** Runs one command through the real IntentService body, as the system would on its worker thread. */
	void Servicio(Intent oIntent)
	{
		clsServicioDeAlertas oServicio = Robolectric.buildService(clsServicioDeAlertas.class, oIntent).create().get();
		oServicio.onHandleIntent(oIntent);
	}

	Intent NuevaPosicion()
	{
		return new Intent(app, clsServicioDeAlertas.class).putExtra("sComando", "AlertaNuevaPosicion").putExtra("sDeviceId", "dispositivo2");
	}

	Intent CambioDeEstado(int iEstado)
	{
		return new Intent(app, clsServicioDeAlertas.class).putExtra("sComando", "AlertaCambioDeEstado").putExtra("sDeviceId", "dispositivo2")
				.putExtra("sTipo", "power").putExtra("iEstado", iEstado).putExtra("sNombre", "").putExtra("lFechaHora", 20240101120000L);
	}

	String Titulo(Notification oNotificacion)
	{
		return String.valueOf(oNotificacion.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	/** The ringtone picker the screen opened answers with sTono. */
	void ResponderSelectorDeTono(Activity oActividad)
	{
		ShadowActivity.IntentForResult oPedido = shadowOf(oActividad).getNextStartedActivityForResult();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, oPedido.intent.getAction());
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, oPedido.intent.getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, 0));
		shadowOf(oActividad).receiveResult(oPedido.intent, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse(sTono)));
	}

	/** This phone and Ana share a circle on the server. */
	void Circulo()
	{
		clsEntornoDePrueba.OtroDispositivo("dispositivo1", "Yo", "Familia", "clave1");
		clsEntornoDePrueba.OtroDispositivo("dispositivo2", "Ana", "Familia", "clave1");
	}

	/** ActPrincipal opened on the alerts screen; its rows for the first device (this one) are waited for. */
	ActivityController<ActPrincipal> AbrirAlertas() throws Exception
	{
		final ActivityController<ActPrincipal> oControl = Robolectric.buildActivity(ActPrincipal.class,
				new Intent(app, ActPrincipal.class).putExtra("sExtra", "MostrarAlertas")).setup();
		clsEntornoDePrueba.EsperarA(() -> Alertas(oControl.get()) != null && Alertas(oControl.get()).llAlertas.getChildCount() > 0, 20);
		return oControl;
	}

	fragAlertas Alertas(ActPrincipal oPrincipal)
	{
		Fragment f = oPrincipal.getSupportFragmentManager().findFragmentById(R.id.flContenido);
		return f instanceof fragAlertas ? (fragAlertas) f : null;
	}

	String Nombre(View oFila)
	{
		return ((TextView) oFila.findViewById(R.id.lblNombreDeAlerta)).getText().toString();
	}

	//================ Pantalla de alertas ========================================================
	@Test
	public void ElegirUnDispositivoMuestraSusAlertasYAlSalirSeGuardanSeProgramaLaSincronizacionYSeCompruebaSuPosicion() throws Exception
	{
		Perimetro(1, "Casa", 40.0, 0);
		Perimetro(2, "Colegio", 40.01, 0);
		Perimetro(3, "Excursión", 40.02, 1);
		Circulo();
		clsPreferencias oPreferencias = new clsPreferencias(app);   // the tone and vibration chosen as defaults
		oPreferencias.sAlertasTonoPorDefecto = sTono;
		oPreferencias.iAlertasVibracionPorDefecto = 2;
		oPreferencias.Salvar();
		ServidorSoap.Ejecutar("ActualizarPosicion_V13", "sDeviceId", "dispositivo2", "lFechaHoraUniversal", "" + clsGlobal.ObtenerFechaHoraUniversal(System.currentTimeMillis()),
				"sLatitud", "40.0", "sLongitud", "-3.0", "iPrecision", "20", "iVelocidad", "0", "iBateria", "10",
				"iLocationProviders", "1", "iMinutosEntrePosiciones", "10", "iDatosActivados", "1", "sExtra", "");
		ActivityController<ActPrincipal> oControl = AbrirAlertas();
		ActPrincipal oPrincipal = oControl.get();
		fragAlertas oAlertas = Alertas(oPrincipal);
		assertEquals("Yo", oAlertas.lblDispositivo.getText().toString());

		oAlertas.llCabecera.performClick();
		ShadowActivity.IntentForResult oPedido = shadowOf(oPrincipal).getNextStartedActivityForResult();
		assertEquals(ActSeleccionarUnDispositivo.class.getName(), oPedido.intent.getComponent().getClassName());
		ActSeleccionarUnDispositivo oSeleccion = Robolectric.buildActivity(ActSeleccionarUnDispositivo.class, oPedido.intent).setup().get();
		assertEquals(app.getString(R.string.SeleccioneDispositivoParaAlerta), oSeleccion.lblTitulo.getText().toString());
		LinearLayout ll = oSeleccion.llCirculosYDispositivos;
		for (int i = 0; i < ll.getChildCount(); i++)
		{
			clsDispositivo o = (clsDispositivo) ll.getChildAt(i).getTag(R.id.Etiqueta2);
			if (o != null && o.sDeviceId.equals("dispositivo2")) ll.getChildAt(i).performClick();
		}
		assertTrue(oSeleccion.isFinishing());
		shadowOf(oPrincipal).receiveResult(oPedido.intent, shadowOf(oSeleccion).getResultCode(), shadowOf(oSeleccion).getResultIntent());

		// Two permanent perimeters (the temporary one is left out), then on/off, then battery
		assertEquals("Ana", oAlertas.lblDispositivo.getText().toString());
		LinearLayout llFilas = oAlertas.llAlertas;
		assertEquals(4, llFilas.getChildCount());
		View oCasa = null;
		for (int i = 0; i < 2; i++)
		{
			assertTrue(Nombre(llFilas.getChildAt(i)).startsWith("Perímetro "));
			if (Nombre(llFilas.getChildAt(i)).contains("Casa")) oCasa = llFilas.getChildAt(i);
		}
		assertEquals(app.getString(R.string.AlertaEncendidoApagado), Nombre(llFilas.getChildAt(2)));
		assertEquals(app.getString(R.string.AlertaBateria), Nombre(llFilas.getChildAt(3)));

		// Switched on: stored when the screen is left, and the perimeter sync alarm is armed
		oCasa.findViewById(R.id.imgIcono).performClick();
		llFilas.getChildAt(2).findViewById(R.id.imgIcono).performClick();
		llFilas.getChildAt(3).findViewById(R.id.imgIcono).performClick();
		long lAntes = System.currentTimeMillis();
		oControl.pause();
		assertEquals("1", Valor("SELECT iMostrarNotificacion FROM tbAlertasEncendidoApagado WHERE sDeviceId='dispositivo2'"));
		assertEquals("1", Valor("SELECT iMostrarNotificacion FROM tbAlertasBateria WHERE sDeviceId='dispositivo2' AND sSonido=? AND iVibracion=2", sTono));
		assertEquals("3", Valor("SELECT iEntrarSalir FROM tbAlertasPerimetros WHERE sDeviceId='dispositivo2' AND iPerimetro=1"));
		assertEquals("0", Valor("SELECT COUNT(*) FROM tbAlertasPerimetros WHERE iPerimetro<>1"));
		boolean bAlarma = false;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(clsRecibidorWakefulDeAlarmaSincronizarPerimetros.class.getName()))
				bAlarma = a.getTriggerAtMs() >= lAntes + 5 * 60 * 1000;
		assertTrue(bAlarma);

		// Switched off again
		oControl.resume();
		oCasa.findViewById(R.id.imgIcono).performClick();
		llFilas.getChildAt(2).findViewById(R.id.imgIcono).performClick();
		oControl.pause();
		assertEquals("0", Valor("SELECT iMostrarNotificacion FROM tbAlertasEncendidoApagado WHERE sDeviceId='dispositivo2'"));
		assertNull(Valor("SELECT iEntrarSalir FROM tbAlertasPerimetros WHERE sDeviceId='dispositivo2'"));

		// Leaving the screen asks the alert service to check Ana's stored position: battery 10%
		oControl.stop();
		Intent oServicio = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().equals(clsServicioDeAlertas.class.getName())) oServicio = i;
		assertEquals("AlertaNuevaPosicion", oServicio.getStringExtra("sComando"));
		assertEquals("dispositivo2", oServicio.getStringExtra("sDeviceId"));
		Servicio(oServicio);
		assertEquals("Ana: " + app.getString(R.string.BateriaAl) + " 10%", Titulo(oNotificaciones.getNotification("IxvalioTrackerViewer#Bateria#dispositivo2", 10000 + iContador)));
	}

	@Test
	public void ElTonoYLaVibracionPorDefectoSeGuardanYSeAplicanATodasLasAlertas() throws Exception
	{
		SQL("INSERT INTO tbAlertasBateria (sDeviceId, iBateria, iMostrarNotificacion, sSonido, iVibracion, bEliminable, iVecesMostrado) VALUES ('dispositivo2', 15, 1, '', 0, 1, 0)");
		Circulo();
		ActivityController<ActPrincipal> oControl = AbrirAlertas();
		ActPrincipal oPrincipal = oControl.get();
		assertTrue(shadowOf(oPrincipal).clickMenuItem(R.id.actionbar_Configurar));
		ShadowActivity.IntentForResult oPedido = shadowOf(oPrincipal).getNextStartedActivityForResult();
		assertEquals(ActConfiguracionPorDefectoDeAlertas.class.getName(), oPedido.intent.getComponent().getClassName());

		ActivityController<ActConfiguracionPorDefectoDeAlertas> oDef = Robolectric.buildActivity(ActConfiguracionPorDefectoDeAlertas.class, oPedido.intent).setup();
		TextView lblVibracion = oDef.get().lblVibracion;
		assertEquals(1, lblVibracion.getTag());
		for (int iEsperada : new int[] { 2, 0, 1, 2 })
		{
			lblVibracion.performClick();
			assertEquals(iEsperada, lblVibracion.getTag());
		}
		assertTrue(lblVibracion.getText().toString().endsWith(app.getString(R.string.VibracionLarga)));
		oDef.get().lblTono.performClick();
		ResponderSelectorDeTono(oDef.get());
		assertEquals(sTono, oDef.get().lblTono.getTag());

		oDef.pause();
		clsPreferencias oGuardadas = new clsPreferencias(app);
		assertEquals(sTono, oGuardadas.sAlertasTonoPorDefecto);
		assertEquals(2, oGuardadas.iAlertasVibracionPorDefecto);

		// Back on the alerts screen the defaults are applied to every device's alerts
		oDef.stop().destroy();
		shadowOf(oPrincipal).receiveResult(oPedido.intent, Activity.RESULT_CANCELED, null);
		assertEquals("2", Valor("SELECT COUNT(*) FROM tbAlertasBateria WHERE sSonido=? AND iVibracion=2", sTono));
		assertEquals("0", Valor("SELECT COUNT(*) FROM tbAlertasEncendidoApagado WHERE sSonido<>? OR iVibracion<>2", sTono));
	}

	//================ Servicio de alertas ========================================================
	@Test
	public void SalirDeUnPerimetroConAlertaDeSalidaAvisaYLaAlertaTemporalSeBorraTrasAvisar()
	{
		Ana();
		Perimetro(1, "Casa", 40.0, 0);
		Perimetro(2, "Colegio", 40.01, 1);
		SQL("INSERT INTO tbAlertasPerimetros (sDeviceId, iPerimetro, iEntrarSalir, sSonido, iVibracion, bEliminable, iVecesMostrado, iDentroFuera, bTemporal) VALUES ('dispositivo2', 1, 2, ?, 1, 1, 0, 0, 0)", sTono);
		SQL("INSERT INTO tbAlertasPerimetros (sDeviceId, iPerimetro, iEntrarSalir, sSonido, iVibracion, bEliminable, iVecesMostrado, iDentroFuera, bTemporal) VALUES ('dispositivo2', 2, 2, '', 0, 1, 0, 0, 1)");
		Posicion(20240101120000L, 41.0, 80);   // about 111 km north of both
		Servicio(NuevaPosicion());

		assertEquals(2, oNotificaciones.size());
		Notification n = oNotificaciones.getNotification("IxvalioTrackerViewer#Perimetro#dispositivo2#1", 20000 + iContador);
		assertEquals("Ana " + app.getString(R.string.SaleDePerimetro) + " Casa", Titulo(n));
		assertEquals(Uri.parse(sTono), n.sound);
		Intent oAbrir = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ActPrincipal.class.getName(), oAbrir.getComponent().getClassName());
		assertEquals("DarFocoADispositivo#dispositivo2", oAbrir.getStringExtra("sExtra"));
		assertNotNull(oNotificaciones.getNotification("IxvalioTrackerViewer#Perimetro#dispositivo2#2", 20000 + iContador));

		assertEquals("1,2", Valor("SELECT iVecesMostrado || ',' || iDentroFuera FROM tbAlertasPerimetros WHERE iPerimetro=1"));
		assertNull(Valor("SELECT iPerimetro FROM tbAlertasPerimetros WHERE iPerimetro=2"));
		assertNull(Valor("SELECT iPerimetro FROM tbPerimetrosDelControlador WHERE iPerimetro=2"));
	}

	@Test
	public void UnaAlertaDeEntrarYSalirAvisaUnaVezPorCrucePeroNoDeLaPrimeraPosicionNiDeLasImprecisas()
	{
		Ana();
		Perimetro(1, "Casa", 40.0, 0);
		SQL("INSERT INTO tbAlertasPerimetros (sDeviceId, iPerimetro, iEntrarSalir, sSonido, iVibracion, bEliminable, iVecesMostrado, iDentroFuera, bTemporal) VALUES ('dispositivo2', 1, 3, '', 0, 1, 0, 0, 0)");
		String sTag = "IxvalioTrackerViewer#Perimetro#dispositivo2#1";

		Posicion(20240101120000L, 40.0, 80);            // inside: the first check only records it
		Servicio(NuevaPosicion());
		assertEquals(0, oNotificaciones.size());

		Posicion(20240101120100L, 40.0005, 80);         // still inside: no notice
		Servicio(NuevaPosicion());
		assertEquals(0, oNotificaciones.size());

		// 250 m away with 20 m accuracy is outside; 250 m with 500 m accuracy is undecided
		Posicion(20240101120200L, 40.00225, 80);
		SQL("UPDATE tbPosiciones SET iPrecision=500 WHERE lFechaHora=20240101120200");
		Servicio(NuevaPosicion());
		assertEquals(0, oNotificaciones.size());
		assertEquals("1", Valor("SELECT iDentroFuera FROM tbAlertasPerimetros"));

		Posicion(20240101120300L, 40.00225, 80);
		Servicio(NuevaPosicion());
		assertEquals("Ana " + app.getString(R.string.SaleDePerimetro) + " Casa", Titulo(oNotificaciones.getNotification(sTag, 20000 + iContador)));
		assertEquals("2", Valor("SELECT iDentroFuera FROM tbAlertasPerimetros"));

		Posicion(20240101120400L, 40.0, 80);            // back inside
		Servicio(NuevaPosicion());
		assertEquals("Ana " + app.getString(R.string.EntraEnPerimetro) + " Casa", Titulo(oNotificaciones.getNotification(sTag, 20000 + iContador)));
	}

	@Test
	public void LaBateriaPorDebajoDelNivelAvisaUnaVezHastaQueSeRecupera()
	{
		Ana();
		SQL("INSERT INTO tbAlertasBateria (sDeviceId, iBateria, iMostrarNotificacion, sSonido, iVibracion, bEliminable, iVecesMostrado) VALUES ('dispositivo2', 15, 1, '', 2, 1, 0)");
		String sTag = "IxvalioTrackerViewer#Bateria#dispositivo2";

		Posicion(20240101120000L, 40.0, 10);
		Servicio(NuevaPosicion());
		Notification n = oNotificaciones.getNotification(sTag, 10000 + iContador);
		assertEquals("Ana: " + app.getString(R.string.BateriaAl) + " 10%", Titulo(n));
		assertArrayEquals(new long[] { 0, 1000, 500, 1000 }, n.vibrate);
		assertEquals("DarFocoADispositivo#dispositivo2", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("sExtra"));

		oGestor.cancelAll();
		Posicion(20240101120100L, 40.0, 9);
		Servicio(NuevaPosicion());
		assertEquals(0, oNotificaciones.size());

		Posicion(20240101120200L, 40.0, 60);
		Servicio(NuevaPosicion());
		assertEquals("0", Valor("SELECT iVecesMostrado FROM tbAlertasBateria"));
		Posicion(20240101120300L, 40.0, 14);
		Servicio(NuevaPosicion());
		assertEquals("Ana: " + app.getString(R.string.BateriaAl) + " 14%", Titulo(oNotificaciones.getNotification(sTag, 10000 + iContador)));
	}

	@Test
	public void ApagarYEncenderAvisanYCadaAvisoQuitaElContrario()
	{
		Ana();
		SQL("INSERT INTO tbAlertasEncendidoApagado (sDeviceId, iMostrarNotificacion, sSonido, iVibracion, bEliminable, iVecesMostrado) VALUES ('dispositivo2', 1, '', 0, 0, 0)");

		Servicio(CambioDeEstado(0));
		Notification n = oNotificaciones.getNotification("IxvalioTrackerViewer#dispositivo2#OFF", 30000 + iContador);
		assertEquals("Ana: " + app.getString(R.string.Apagado), Titulo(n));
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);   // bEliminable=0

		Servicio(CambioDeEstado(1));
		assertEquals(1, oNotificaciones.size());
		assertEquals("Ana: " + app.getString(R.string.Encendido), Titulo(oNotificaciones.getNotification("IxvalioTrackerViewer#dispositivo2#ON", 30000 + iContador)));
	}

	@Test
	public void LasAlertasDesactivadasNoAvisan()
	{
		Ana();
		Perimetro(1, "Casa", 40.0, 0);   // no alert row: the perimeter alert is off
		SQL("INSERT INTO tbAlertasBateria (sDeviceId, iBateria, iMostrarNotificacion, sSonido, iVibracion, bEliminable, iVecesMostrado) VALUES ('dispositivo2', 15, 0, '', 1, 1, 0)");
		SQL("INSERT INTO tbAlertasEncendidoApagado (sDeviceId, iMostrarNotificacion, sSonido, iVibracion, bEliminable, iVecesMostrado) VALUES ('dispositivo2', 0, '', 1, 1, 0)");
		Posicion(20240101120000L, 41.0, 5);

		Servicio(NuevaPosicion());
		Servicio(CambioDeEstado(0));
		Servicio(CambioDeEstado(1));
		assertEquals(0, oNotificaciones.size());
	}

	//================ Pantallas de detalle de una alerta =========================================
	@Test
	public void LasPantallasDeDetalleDeBateriaYDeEncendidoGuardanTonoYVibracionEnSuTabla()
	{
		SQL("INSERT INTO tbAlertasBateria (sDeviceId, iBateria, iMostrarNotificacion, sSonido, iVibracion, bEliminable, iVecesMostrado) VALUES ('dispositivo2', 15, 1, '', 0, 1, 0)");
		SQL("INSERT INTO tbAlertasEncendidoApagado (sDeviceId, iMostrarNotificacion, sSonido, iVibracion, bEliminable, iVecesMostrado) VALUES ('dispositivo2', 1, '', 0, 1, 0)");
		Class<?>[] aoPantallas = { ActConfiguracionDetalleDeAlertaBateria.class, ActConfiguracionDetalleDeAlertaEncendidoApagado.class };
		String[] asTablas = { "tbAlertasBateria", "tbAlertasEncendidoApagado" };
		for (int i = 0; i < 2; i++)
		{
			Intent oIntent = new Intent(app, aoPantallas[i]).putExtra("sDeviceId", "dispositivo2").putExtra("sSonido", "").putExtra("iVibracion", 0);
			@SuppressWarnings("unchecked")
			ActivityController<? extends Activity> oControl = Robolectric.buildActivity((Class<? extends Activity>) aoPantallas[i], oIntent).setup();
			Activity a = oControl.get();
			a.findViewById(R.id.lblVibracion).performClick();
			a.findViewById(R.id.lblTono).performClick();
			ResponderSelectorDeTono(a);
			oControl.pause();
			assertEquals(sTono + ",1", Valor("SELECT sSonido || ',' || iVibracion FROM " + asTablas[i] + " WHERE sDeviceId='dispositivo2'"));
			assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		}
	}

	@Test
	public void LaPantallaDeDetalleDePerimetroGuardaModoTonoYVibracionAunqueSeRecree()
	{
		SQL("INSERT INTO tbAlertasPerimetros (sDeviceId, iPerimetro, iEntrarSalir, sSonido, iVibracion, bEliminable, iVecesMostrado, iDentroFuera, bTemporal) VALUES ('dispositivo2', 7, 3, '', 0, 1, 0, 0, 0)");
		SQL("INSERT INTO tbAlertasPerimetros (sDeviceId, iPerimetro, iEntrarSalir, sSonido, iVibracion, bEliminable, iVecesMostrado, iDentroFuera, bTemporal) VALUES ('dispositivo2', 8, 3, '', 0, 1, 0, 0, 0)");
		Intent oIntent = new Intent(app, ActConfiguracionDetalleDeAlertaGeoperimetro.class).putExtra("sDeviceId", "dispositivo2")
				.putExtra("iPerimetro", 7).putExtra("iEntrarSalirEnPerimetro", 3).putExtra("sSonido", "").putExtra("iVibracion", 0);
		ActivityController<ActConfiguracionDetalleDeAlertaGeoperimetro> oControl = Robolectric.buildActivity(ActConfiguracionDetalleDeAlertaGeoperimetro.class, oIntent).setup();
		ActConfiguracionDetalleDeAlertaGeoperimetro a = oControl.get();
		a.perimeterView.performClick();                      // 3 -> 1 (enter)
		assertTrue(a.perimeterView.getText().toString().endsWith(app.getString(R.string.EntrarEnPerimetro)));
		a.vibrationView.performClick();
		a.vibrationView.performClick();                      // 0 -> 1 -> 2
		a.toneView.performClick();
		ResponderSelectorDeTono(a);

		oControl.recreate();                                 // e.g. a rotation: unsaved choices survive
		assertEquals(1, oControl.get().perimeterView.getTag());
		oControl.pause();
		assertEquals("1," + sTono + ",2", Valor("SELECT iEntrarSalir || ',' || sSonido || ',' || iVibracion FROM tbAlertasPerimetros WHERE iPerimetro=7"));
		assertEquals("3,,0", Valor("SELECT iEntrarSalir || ',' || sSonido || ',' || iVibracion FROM tbAlertasPerimetros WHERE iPerimetro=8"));
	}
}
