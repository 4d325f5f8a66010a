package ixvalio.gps.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import servidor.ServidorSoap;

/**
 * Geo-perimeters: fragPerimetros reached through ActPrincipal's drawer element "MostrarPerimetros",
 * ActNuevoPerimetro, and the perimeter-sync alarm that sends them to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PerimetrosTest.clsGeocoderDePrueba.class)
public class PerimetrosTest
{
	/**
	 * Robolectric 4.18.1's ShadowGeocoder answers only the listener form of getFromLocationName (the
	 * synchronous one the app calls waits for a location service and times out), and keeps its
	 * answers per instance, while the app makes its own Geocoder. This shadow answers by name.
	 */
	@Implements(Geocoder.class)
	public static class clsGeocoderDePrueba
	{
		/**
		 * Static so every Geocoder instance the app creates sees the same answers. It is cleared
		 * in Preparar because it outlives a test.
		 */
		static Map<String, List<Address>> cRespuestas = new HashMap<String, List<Address>>();

		@Implementation
		protected static boolean isPresent() { return true; }

		@Implementation
		protected List<Address> getFromLocationName(String sNombre, int iMaximo)
		{
			List<Address> c = cRespuestas.get(sNombre);
			// An unknown name gives an empty list. A known one is capped at the requested maximum.
			return c == null ? new ArrayList<Address>() : c.subList(0, Math.min(iMaximo, c.size()));
		}
	}

	Application app;
	ActPrincipal oPrincipal;
	fragPerimetros oFragmento;
	GoogleMap oMapa;

	@Before
	public void Preparar()
	{
		app = clsEntornoDePrueba.Preparar();
		clsEntornoDePrueba.OtroDispositivo(clsEntornoDePrueba.sDeviceId, "Yo", "Familia", "1234");
		clsEntornoDePrueba.OtroDispositivo("dispositivo2", "Ana", "Familia", "1234");
		clsGeocoderDePrueba.cRespuestas.clear();
	}

	/** Opens the geo-perimeters screen from ActPrincipal and waits for its map. */
	void Abrir() throws Exception
	{
		Intent oIntent = new Intent(app, ActPrincipal.class).putExtra("sExtra", "MostrarPerimetros");
		oPrincipal = Robolectric.buildActivity(ActPrincipal.class, oIntent).setup().get();
		// The fragment appears after setup, so it is looked up again on each poll.
		clsEntornoDePrueba.EsperarA(() -> {
			oFragmento = (fragPerimetros) oPrincipal.getSupportFragmentManager().findFragmentById(R.id.flContenido);
			return oFragmento != null && oFragmento.mapa != null;
		}, 20);
		oMapa = oFragmento.mapa;
	}

	void Sembrar(String sNombre, double dLatitud, double dLongitud, int iRadio, int bTemporal)
	{
		clsBaseDeDatos oBD = new clsBaseDeDatos(app);
		// Inserted directly with bEnUsoEnAlgunaAlarma 0. Rows with bTemporal 1 are stored but, as
		// the tests show, not drawn.
		oBD.getWritableDatabase().execSQL("INSERT INTO tbPerimetrosDelControlador (sNombre, dLatitud, dLongitud, iRadio, bEnUsoEnAlgunaAlarma, bTemporal) VALUES (?, ?, ?, ?, 0, ?)",
				new Object[] { sNombre, dLatitud, dLongitud, iRadio, bTemporal });
		oBD.Cerrar();
	}

	/** The stored perimeters as "name|lat|lon|radius|temporary", by id. */
	List<String> Guardados()
	{
		List<String> c = new ArrayList<String>();
		clsBaseDeDatos oBD = new clsBaseDeDatos(app);
		Cursor oCursor = oBD.getReadableDatabase().rawQuery("SELECT sNombre, dLatitud, dLongitud, iRadio, bTemporal FROM tbPerimetrosDelControlador ORDER BY iPerimetro", null);
		while (oCursor.moveToNext())
			c.add(oCursor.getString(0) + "|" + String.format(Locale.ROOT, "%.4f|%.4f", oCursor.getDouble(1), oCursor.getDouble(2)) + "|" + oCursor.getInt(3) + "|" + oCursor.getInt(4));
		oCursor.close();
		oBD.Cerrar();
		return c;
	}

	/** Waits for the screen to open ActNuevoPerimetro (from its worker thread) and starts it. */
	ShadowActivity.IntentForResult oPeticion;
	ActNuevoPerimetro EsperarEdicion(int iPeticion) throws Exception
	{
		// Assigned to a field because a lambda cannot assign a local. Pulsar later needs the same
		// request.
		clsEntornoDePrueba.EsperarA(() -> (oPeticion = shadowOf(oPrincipal).getNextStartedActivityForResult()) != null, 10);
		assertEquals(ActNuevoPerimetro.class.getName(), oPeticion.intent.getComponent().getClassName());
		// Requests started from a fragment carry their own code in the low 16 bits, so only those
		// are compared.
		assertEquals(iPeticion, oPeticion.requestCode & 0xffff);
		return Robolectric.buildActivity(ActNuevoPerimetro.class, oPeticion.intent).setup().get();
	}

	void Escribir(Activity oActividad, int iId, String sTexto)
	{
		((TextView) oActividad.findViewById(iId)).setText(sTexto);
	}

	/** Presses a button of ActNuevoPerimetro and hands its result back to the screen. */
	void Pulsar(ActNuevoPerimetro oEdicion, int iBoton)
	{
		oEdicion.findViewById(iBoton).performClick();
		assertTrue(oEdicion.isFinishing());
		// Robolectric does not return results to the caller by itself. The clock step then runs
		// what the result posted.
		shadowOf(oPrincipal).receiveResult(oPeticion.intent, shadowOf(oEdicion).getResultCode(), shadowOf(oEdicion).getResultIntent());
		clsEntornoDePrueba.AvanzarReloj(0);
	}

	Marker Marcador(String sTitulo)
	{
		for (Marker oMarcador : oMapa.ObtenerMarcadores())
			if (sTitulo.equals(oMarcador.getTitle())) return oMarcador;
		return null;
	}

	String TextoDe(int iId)
	{
		return ((TextView) oFragmento.getView().findViewById(iId)).getText().toString();
	}

	ShadowAlarmManager.ScheduledAlarm AlarmaDeSincronizacion()
	{
		// Null means no perimeter sync was scheduled.
		return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
	}

	@Test
	public void UnaPulsacionLargaCreaElPerimetroConNombreYRadioEnYardasYLoDibujaEnMetros() throws Exception
	{
		Abrir();
		ActPrincipal.oPreferencias.bMostrarUnidadesEnKilometros = false;   // as the host's locale gives
		oMapa.SimularPulsacionLargaEnMapa(new LatLng(40.4168, -3.7038));
		// "---" is the title of the provisional marker set by the long press.
		Marker oProvisional = Marcador("---");
		assertNotNull(oProvisional);

		ActNuevoPerimetro oEdicion = EsperarEdicion(fragPerimetros.FLAG_CREAR_PERIMETRO);
		assertEquals("328", ((TextView) oEdicion.findViewById(R.id.txtRadio)).getText().toString());   // 300 m
		assertEquals(40.4168, Double.parseDouble(((TextView) oEdicion.findViewById(R.id.txtLatitud)).getText().toString()), 1e-9);
		// The saved name is "Casa": spaces are trimmed and '#' is dropped. The strings sent to the
		// server use '#' between fields.
		Escribir(oEdicion, R.id.txtNombre, "  Casa#  ");
		Escribir(oEdicion, R.id.txtRadio, "250");
		Pulsar(oEdicion, R.id.butSalvar);

		// 250 yards × 0.9144 = 228.6, stored as 229 m, while the info window still shows the 250
		// typed.
		assertEquals("[Casa|40.4168|-3.7038|229|0]", Guardados().toString());
		Marker oMarcador = Marcador("Casa");
		assertTrue(oMarcador.isDraggable());
		assertNull(Marcador("---"));
		Circle oCirculo = oMapa.ObtenerCirculos().get(0);
		assertEquals(229, oCirculo.getRadius(), 0);
		assertEquals("250 " + app.getString(R.string.yardas), ((TextView) oMapa.DibujarVentanaDeInformacion(oMarcador).findViewById(R.id.lblRadio)).getText().toString());
		assertEquals(40.4168, oCirculo.getCenter().latitude, 1e-4);
		assertEquals("Casa", TextoDe(R.id.lblPerimetros));
		assertNotNull(AlarmaDeSincronizacion());
	}

	@Test
	public void UnNombreVacioOUnRadioFueraDe10A5000SeRechazanConSuMensaje() throws Exception
	{
		Abrir();
		oMapa.SimularPulsacionLargaEnMapa(new LatLng(40.0, -3.0));
		ActNuevoPerimetro oEdicion = EsperarEdicion(fragPerimetros.FLAG_CREAR_PERIMETRO);

		// " # " is empty once trimmed and without '#'.
		Escribir(oEdicion, R.id.txtNombre, " # ");
		oEdicion.findViewById(R.id.butSalvar).performClick();
		assertEquals(app.getString(R.string.NombreDeGeoperimetroNoValido), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		Escribir(oEdicion, R.id.txtNombre, "Casa");
		// 9 and 5001 lie just outside 10–5000, and an empty radius is also rejected.
		for (String sRadio : new String[] { "9", "5001", "" })
		{
			ShadowAlertDialog.reset();
			Escribir(oEdicion, R.id.txtRadio, sRadio);
			oEdicion.findViewById(R.id.butSalvar).performClick();
			assertEquals(sRadio, app.getString(R.string.RadioDeGeoperimetroNoValido), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		}
		assertFalse(oEdicion.isFinishing());

		Escribir(oEdicion, R.id.txtRadio, "5000");
		Pulsar(oEdicion, R.id.butSalvar);
		// 5000 × 0.9144 = 4572 m, the top of the range.
		assertEquals("[Casa|40.0000|-3.0000|4572|0]", Guardados().toString());   // 5000 yards, the host's unit
	}

	@Test
	public void CancelarNoGuardaNadaYQuitaElMarcadorProvisional() throws Exception
	{
		Abrir();
		oMapa.SimularPulsacionLargaEnMapa(new LatLng(40.0, -3.0));
		ActNuevoPerimetro oEdicion = EsperarEdicion(fragPerimetros.FLAG_CREAR_PERIMETRO);
		Escribir(oEdicion, R.id.txtNombre, "Casa");
		Pulsar(oEdicion, R.id.butCancelar);

		assertEquals(Activity.RESULT_CANCELED, shadowOf(oEdicion).getResultCode());
		assertTrue(Guardados().isEmpty());
		assertTrue(oMapa.ObtenerMarcadores().isEmpty());
		// With nothing saved, no sync is scheduled.
		assertNull(AlarmaDeSincronizacion());
	}

	@Test
	public void TocarElMarcadorProvisionalYSuVentanaNoImpideLaEdicion() throws Exception
	{
		Abrir();
		oMapa.SimularPulsacionLargaEnMapa(new LatLng(40.0, -3.0));
		Marker oProvisional = Marcador("---");
		assertTrue(oMapa.SimularClickEnMarcador(oProvisional));
		assertTrue(oMapa.SimularClickEnVentanaDeInformacion(oProvisional));
		EsperarEdicion(fragPerimetros.FLAG_CREAR_PERIMETRO);
	}

	@Test
	public void SalirNadaMasAbrirNoRompeElHiloQueEncuadraLosPerimetros() throws Exception
	{
		Sembrar("Colegio", 40.0, -3.0, 200, 0);
		List<Throwable> cFallos = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler oAnterior = Thread.getDefaultUncaughtExceptionHandler();
		// Catches exceptions thrown on other threads, such as the one that fits the camera.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> cFallos.add(e));
		try
		{
			Abrir();
			// Leave the screen at once, so that thread finishes after the fragment is detached.
			oPrincipal.SeleccionarElemento("MostrarAlertas");
			clsEntornoDePrueba.AvanzarReloj(0);
			assertNull(oFragmento.getActivity());
			Thread.sleep(1500);   // the camera fit waits a second
		}
		finally { Thread.setDefaultUncaughtExceptionHandler(oAnterior); }
		assertEquals("[]", cFallos.toString());
	}

	@Test
	public void PulsarLaVentanaDeInformacionAbreLaEdicionYGuardaLosCambios() throws Exception
	{
		Sembrar("Colegio", 40.0, -3.0, 200, 0);
		Sembrar("Avisame", 41.0, -4.0, 100, 1);
		Abrir();
		ActPrincipal.oPreferencias.bMostrarUnidadesEnKilometros = true;
		// Two rows were seeded, but the temporary one is not drawn.
		assertEquals(1, oMapa.ObtenerMarcadores().size());
		Marker oMarcador = Marcador("Colegio");

		// 0.001° of latitude is about 111 m, inside the 200 m circle, so this tap selects Colegio.
		oMapa.SimularClickEnMapa(new LatLng(40.001, -3.0));
		assertTrue(oMarcador.isInfoWindowShown());
		assertEquals("Colegio", TextoDe(R.id.lblPerimetros));
		oMapa.SimularClickEnVentanaDeInformacion(oMarcador);

		ActNuevoPerimetro oEdicion = EsperarEdicion(fragPerimetros.FLAG_MODIFICAR_PERIMETRO);
		assertEquals("Colegio", ((TextView) oEdicion.findViewById(R.id.txtNombre)).getText().toString());
		// With kilometre units, the radius is shown in metres as stored.
		assertEquals("200", ((TextView) oEdicion.findViewById(R.id.txtRadio)).getText().toString());
		Escribir(oEdicion, R.id.txtNombre, "Escuela");
		Escribir(oEdicion, R.id.txtRadio, "400");
		Pulsar(oEdicion, R.id.butSalvar);

		// The temporary perimeter is left untouched and the id order is kept.
		assertEquals("[Escuela|40.0000|-3.0000|400|0, Avisame|41.0000|-4.0000|100|1]", Guardados().toString());
		assertNotNull(Marcador("Escuela"));
		assertEquals(400, oMapa.ObtenerCirculos().get(0).getRadius(), 0);
		assertNotNull(AlarmaDeSincronizacion());
	}

	@Test
	public void ArrastrarElMarcadorMueveElCentroYLoGuardaYModificarLoMuestraDondeEsta() throws Exception
	{
		Sembrar("Colegio", 40.0, -3.0, 200, 0);
		Abrir();
		oMapa.SimularClickEnMapa(new LatLng(40.0, -3.0));
		assertTrue(oMapa.SimularArrastreDeMarcador(Marcador("Colegio"), new LatLng(40.005, -3.01)));
		// Only the last drag position is kept.
		assertTrue(oMapa.SimularArrastreDeMarcador(Marcador("Colegio"), new LatLng(40.01, -3.02)));

		assertEquals("[Colegio|40.0100|-3.0200|200|0]", Guardados().toString());
		Circle oCirculo = oMapa.ObtenerCirculos().get(0);
		assertEquals(40.01, oCirculo.getCenter().latitude, 1e-4);
		assertEquals(-3.02, oCirculo.getCenter().longitude, 1e-4);
		assertNotNull(AlarmaDeSincronizacion());

		oFragmento.getView().findViewById(R.id.imgModificar).performClick();
		ActNuevoPerimetro oEdicion = EsperarEdicion(fragPerimetros.FLAG_MODIFICAR_PERIMETRO);
		assertEquals(40.01, Double.parseDouble(((TextView) oEdicion.findViewById(R.id.txtLatitud)).getText().toString()), 1e-4);
	}

	@Test
	public void EliminarPideConfirmacionYBorraElPerimetro() throws Exception
	{
		Sembrar("Colegio", 40.0, -3.0, 200, 0);
		Sembrar("Parque", 40.1, -3.1, 300, 0);
		Abrir();
		oMapa.SimularClickEnMapa(new LatLng(40.0, -3.0));
		assertEquals("Colegio", TextoDe(R.id.lblPerimetros));

		oFragmento.getView().findViewById(R.id.imgEliminar).performClick();
		AlertDialog oPregunta = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(String.format(app.getString(R.string.EliminarPerimetro), "Colegio"), shadowOf(oPregunta).getMessage());
		// Declining deletes nothing and schedules no sync.
		oPregunta.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		clsEntornoDePrueba.AvanzarReloj(0);
		assertEquals(2, Guardados().size());
		assertNull(AlarmaDeSincronizacion());

		oFragmento.getView().findViewById(R.id.imgEliminar).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clsEntornoDePrueba.AvanzarReloj(0);
		assertEquals("[Parque|40.1000|-3.1000|300|0]", Guardados().toString());
		assertNull(Marcador("Colegio"));
		assertNotNull(Marcador("Parque"));
		// With nothing selected, the label goes back to the generic title.
		assertEquals(app.getString(R.string.Geoerimetros), TextoDe(R.id.lblPerimetros));
		assertNotNull(AlarmaDeSincronizacion());
	}

	/** Types the text in the open search prompt and accepts it. */
	void Buscar(String sTexto)
	{
		// The search prompt is a support AlertDialog, while the result list at 772 is a framework
		// one.
		android.support.v7.app.AlertDialog oPrompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) oPrompt.getWindow().getDecorView().findViewWithTag("sDireccion")).setText(sTexto);
		oPrompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clsEntornoDePrueba.AvanzarReloj(0);
	}

	@Test
	public void BuscarUnLugarMuestraLasDireccionesYLlevaLaCamaraAlaElegida() throws Exception
	{
		Address oSol = new Address(Locale.ROOT);
		oSol.setAddressLine(0, "Puerta del Sol, Madrid");
		oSol.setCountryName("España");
		oSol.setLatitude(40.4169);
		oSol.setLongitude(-3.7035);
		Address oOtra = new Address(Locale.ROOT);
		oOtra.setAddressLine(0, "Sol, Bilbao");
		oOtra.setCountryName("España");
		oOtra.setLatitude(43.26);
		oOtra.setLongitude(-2.93);
		List<Address> c = new ArrayList<Address>();
		c.add(oOtra);
		c.add(oSol);
		clsGeocoderDePrueba.cRespuestas.put("Sol", c);
		Abrir();

		oFragmento.getView().findViewById(R.id.imgBuscarLugar).performClick();
		// No results shows a toast and reopens the prompt with the text kept.
		Buscar("Atlantida");
		assertEquals(app.getString(R.string.NoHayResultadosParaEsaBusqueda), ShadowToast.getTextOfLatestToast());
		android.support.v7.app.AlertDialog oOtraVez = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(oOtraVez.isShowing());
		assertEquals("Atlantida", ((EditText) oOtraVez.getWindow().getDecorView().findViewWithTag("sDireccion")).getText().toString());

		Buscar("Sol");
		AlertDialog oLista = ShadowAlertDialog.getLatestAlertDialog();
		// Results keep the geocoder's order, each shown as address line plus country.
		assertArrayEquals(new CharSequence[] { "Sol, Bilbao, España", "Puerta del Sol, Madrid, España" }, shadowOf(oLista).getItems());
		shadowOf(oLista).clickOnItem(1);
		assertEquals(40.4169, oMapa.getCameraPosition().target.latitude, 1e-6);
		assertEquals(-3.7035, oMapa.getCameraPosition().target.longitude, 1e-6);
		// Choosing a result moves the camera to zoom 18 and stores no perimeter.
		assertEquals(18, oMapa.getCameraPosition().zoom, 0);
		assertTrue(Guardados().isEmpty());
	}

	@Test
	public void TrasUnCambioLaAlarmaDeSincronizacionSubeLosPerimetrosAlServidor() throws Exception
	{
		Sembrar("Colegio", 40.0, -3.0, 200, 0);
		Sembrar("Avisame", 41.0, -4.0, 100, 1);
		Abrir();
		// Merely opening the screen schedules no sync.
		assertNull(AlarmaDeSincronizacion());
		long lAntes = System.currentTimeMillis();
		oMapa.SimularArrastreDeMarcador(Marcador("Colegio"), new LatLng(40.5, -3.5));

		ShadowAlarmManager.ScheduledAlarm oAlarma = AlarmaDeSincronizacion();
		assertEquals(AlarmManager.RTC_WAKEUP, oAlarma.type);
		long lEspera = oAlarma.triggerAtTime - lAntes;
		// The alarm must fall 5 minutes after the change, allowing 1 s early to 1 min late:
		// 299,000–360,000 ms.
		assertTrue("" + lEspera, lEspera >= 5 * 60 * 1000 - 1000 && lEspera <= 5 * 60 * 1000 + 60 * 1000);
		// Fired by hand, since Robolectric never fires scheduled alarms.
		oAlarma.operation.send();
		// The perimeters are uploaded under the other device of the circle. This phone's id gets
		// none, and temporary ones are left out.
		clsEntornoDePrueba.EsperarA(() -> ServidorSoap.ObtenerPerimetros("dispositivo2") != null, 20);

		String sEnServidor = ServidorSoap.ObtenerPerimetros("dispositivo2");
		assertTrue(sEnServidor, sEnServidor.contains("#sNombre=Colegio#dLatitud=40.5"));
		assertTrue(sEnServidor, sEnServidor.contains("#dLongitud=-3.5#iRadio=200#"));
		assertFalse(sEnServidor, sEnServidor.contains("Avisame"));
		assertNull(ServidorSoap.ObtenerPerimetros(clsEntornoDePrueba.sDeviceId));
	}
}
