package ixvalio.gps.tracker;

import static ixvalio.gps.tracker.clsEntornoDePrueba.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorSoap;

/**
 * The live map (fragMapa) as ActPrincipal shows it, with its dialog and pickers, against the
 * stand-in server: this phone "Yo" and "Ana" share the circle "Casa".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapaTest
{
	static final String ANA = "ana";
	static final LatLng POS_YO = new LatLng(40.4168, -3.7038), POS_ANA = new LatLng(40.4300, -3.6800);
	/**
	 * Static so the static Abrir can keep it, and the focus test can later send a new intent to
	 * the same running activity.
	 */
	static ActivityController<ActPrincipal> oControlador;
	Application app;

	@Before
	public void Preparar()
	{
		app = clsEntornoDePrueba.Preparar();
		// These fragMapa fields are static and outlive a test, so a focus request left by an
		// earlier test would otherwise act when the map loads here.
		fragMapa.sDarFocoAlTerminarDeCargar = "";
		fragMapa.handlerAux = null;
		OtroDispositivo(sDeviceId, "Yo", "Casa", "1234");
		OtroDispositivo(ANA, "Ana", "Casa", "1234");
	}

	/** The server gets a position of the device, iMinutos ago (local time, as the phones send it). */
	static void Posicion(String sId, LatLng oPos, int iMinutos)
	{
		// The 60000L keeps the product in long. For example, 30 minutes puts the position
		// 1,800,000 ms in the past, which is old enough to make the map ask for a refresh.
		ServidorSoap.Ejecutar("ActualizarPosicion_V13", "sDeviceId", sId,
				"lFechaHoraUniversal", "" + clsGlobal.ObtenerFechaHoraUniversal(System.currentTimeMillis() - iMinutos * 60000L),
				"sLatitud", "" + oPos.latitude, "sLongitud", "" + oPos.longitude, "iPrecision", "40", "iVelocidad", "0",
				"iBateria", "80", "iLocationProviders", "1", "iMinutosEntrePosiciones", "10", "iDatosActivados", "1");
	}

	/** A row of tbPosiciones, iSegundos ago, as a pushed position would leave it. */
	static void Fila(String sId, double dLat, double dLon, long iSegundos, String sDireccion)
	{
		clsPosicion o = new clsPosicion();
		// 0 seconds gives the current time, which the info window shows as JustoAhora.
		o.lFechaHoraPosicion = clsGlobal.ObtenerFechaHoraUniversal(System.currentTimeMillis() - iSegundos * 1000L);
		// Stored at float precision, so assertions compare coordinates with a 1e-4 tolerance.
		o.dLatitud = (float) dLat;
		o.dLongitud = (float) dLon;
		o.iPrecision = 20;
		o.iBateria = 80;
		o.sDireccion = sDireccion;
		clsBaseDeDatos db = new clsBaseDeDatos(RuntimeEnvironment.getApplication());
		// Goes through the app's own save path rather than raw SQL, so the row has the shape the
		// map reads.
		ActPrincipal.GuardarPosicion(db, sId, o);
		db.Cerrar();
	}

	static ActPrincipal Abrir(Intent oIntent) throws Exception
	{
		oControlador = Robolectric.buildActivity(ActPrincipal.class, oIntent).setup();
		final ActPrincipal a = oControlador.get();
		// The map loads asynchronously, so poll until the fragment and its map both exist.
		EsperarA(() -> Fragmento(a) != null && Fragmento(a).mapa != null, 30);
		return a;
	}

	static fragMapa Fragmento(ActPrincipal a)
	{
		// Re-fetched on every call because style changes and reloads replace the fragment. A
		// cached reference would point at the old one.
		return (fragMapa) a.getSupportFragmentManager().findFragmentById(R.id.flContenido);
	}

	static Marker Marcador(GoogleMap oMapa, String sAlias)
	{
		// Markers are matched by the sAlias variable in their snippet, not by title. The result is
		// null when none matches, which is how hidden devices are asserted.
		for (Marker m : oMapa.ObtenerMarcadores())
			if (sAlias.equals(clsConversorDeParametros.ObtenerValorDeVariable(m.getSnippet(), "sAlias", ""))) return m;
		return null;
	}

	static DlgMasOpciones MasOpciones(ActPrincipal a, String sAlias)
	{
		GoogleMap oMapa = Fragmento(a).mapa;
		Marker m = Marcador(oMapa, sAlias);
		// Both asserts check that the simulated marker click and info-window click were handled.
		// The cast below fails if some other dialog is the latest.
		assertTrue(oMapa.SimularClickEnMarcador(m));
		assertTrue(oMapa.SimularClickEnVentanaDeInformacion(m));
		return (DlgMasOpciones) ShadowDialog.getLatestDialog();
	}

	static int Entero(String sSQL)
	{
		clsBaseDeDatos db = new clsBaseDeDatos(RuntimeEnvironment.getApplication());
		Cursor c = db.ObtenerQuery(sSQL);
		// Returns -1 when there is no row, so a missing row is not mistaken for a stored 0.
		int i = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		db.Cerrar();
		return i;
	}

	static String Texto(View v, int iId)
	{
		return ((TextView) v.findViewById(iId)).getText().toString();
	}

	static void ToastEs(String s) throws Exception
	{
		// Toasts can come from background work, so this polls instead of reading the toast once.
		EsperarA(() -> s.equals(ShadowToast.getTextOfLatestToast()), 30);
	}

	@Test
	public void ElMapaMuestraCadaDispositivoVisibleYOcultarloLoQuita() throws Exception
	{
		Posicion(sDeviceId, POS_YO, 1);
		Posicion(ANA, POS_ANA, 1);
		ActPrincipal a = Abrir(new Intent());
		GoogleMap oMapa = Fragmento(a).mapa;
		assertEquals(2, oMapa.ObtenerMarcadores().size());
		assertEquals(2, oMapa.ObtenerCirculos().size());
		Marker m = Marcador(oMapa, "Ana");
		assertEquals(POS_ANA.latitude, m.getPosition().latitude, 1e-4);
		assertEquals(POS_ANA.longitude, m.getPosition().longitude, 1e-4);
		boolean bCirculoEnAna = false;
		for (Circle c : oMapa.ObtenerCirculos())
			bCirculoEnAna |= c.getCenter().equals(m.getPosition()) && c.getRadius() == 40;
		assertTrue(bCirculoEnAna);

		// "Mostrar": the rows are "Casa", "Yo", "Ana"; tapping Ana hides her.
		Fragmento(a).onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_Mostrar));
		Intent oPeticion = shadowOf(a).getNextStartedActivity();
		ActSeleccionarDispositivosParaMostrar oMostrar = Robolectric.buildActivity(ActSeleccionarDispositivosParaMostrar.class, oPeticion).setup().get();
		ViewGroup ll = oMostrar.findViewById(R.id.llCirculosYDispositivos);
		// Child 2 because the rows are the circle, then Yo, then Ana.
		assertEquals(ANA, ((clsDispositivo) ll.getChildAt(2).getTag(R.id.Etiqueta2)).sDeviceId);
		ll.getChildAt(2).performClick();
		oMostrar.finish();
		// The map is redrawn on return even with RESULT_CANCELED. The visibility toggle is stored
		// at tap time.
		shadowOf(a).receiveResult(oPeticion, Activity.RESULT_CANCELED, null);
		assertEquals(1, oMapa.ObtenerMarcadores().size());
		assertNull(Marcador(oMapa, "Ana"));
		assertEquals(1, oMapa.ObtenerCirculos().size());
		assertEquals(0, Entero("SELECT bMostrarEnMapa FROM tbDispositivos WHERE sDeviceId='" + ANA + "'"));
	}

	@Test
	public void PulsarUnMarcadorMuestraSusDatosYSuVentanaAbreMasOpciones() throws Exception
	{
		Posicion(sDeviceId, POS_YO, 1);
		Posicion(ANA, POS_ANA, 1);
		// The address and the "now" timestamp shown below come from this row, not from the server
		// position.
		Fila(ANA, POS_ANA.latitude, POS_ANA.longitude, 0, "Calle Mayor 1");
		ActPrincipal a = Abrir(new Intent());
		GoogleMap oMapa = Fragmento(a).mapa;
		Marker m = Marcador(oMapa, "Ana");
		assertTrue(oMapa.SimularClickEnMarcador(m));
		View v = m.ObtenerVistaDeVentanaDeInformacion();
		assertEquals("Ana", Texto(v, R.id.lblAlias));
		assertEquals(app.getString(R.string.JustoAhora), Texto(v, R.id.lblFechaHora));
		assertEquals("80%", Texto(v, R.id.lblBateria));
		assertEquals("Calle Mayor 1", Texto(v, R.id.lblDireccion));

		assertTrue(oMapa.SimularClickEnVentanaDeInformacion(m));
		DlgMasOpciones d = (DlgMasOpciones) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The dialog holds the same object as ActPrincipal's device list, not a copy.
		assertSame(ActPrincipal.BuscarDispositivo(ANA), d.oDispositivo);
		assertEquals(String.format(app.getString(R.string.ElijeOpcionSobreDispositivo), "Ana"), d.lblTitulo.getText().toString());
	}

	@Test
	public void AvisarCuandoSeMuevaGuardaUnPerimetroYUnaAlertaTemporales() throws Exception
	{
		OtroDispositivo("luis", "Luis", "Casa", "1234");
		Posicion(ANA, POS_ANA, 1);
		ActPrincipal a = Abrir(new Intent());
		DlgMasOpciones d = MasOpciones(a, "Ana");
		// The address is cut at 39 characters, right after an apostrophe
		d.oDispositivo.oPosicion.sDireccion = "Avenida de la Constitucion, numero 7 O'Connell Street";
		d.butInformarCuandoCambieDePosicion.performClick();
		assertFalse(d.isShowing());
		// The doubled quote escapes the apostrophe inside the SQL literal.
		int iPerimetro = Entero("SELECT iPerimetro FROM tbPerimetrosDelControlador WHERE iRadio=100 AND bTemporal=1 AND bEnUsoEnAlgunaAlarma=1"
				+ " AND sNombre='Avenida de la Constitucion, numero 7 O''...'");
		assertTrue(iPerimetro > 0);
		assertEquals(2, Entero("SELECT iEntrarSalir FROM tbAlertasPerimetros WHERE bTemporal=1 AND sDeviceId='" + ANA + "' AND iPerimetro=" + iPerimetro));
		ToastEs(String.format(app.getString(R.string.SerasInformadoCuandoSeMueva), "Ana", "Avenida de la Constitucion, numero 7 O'..."));

		// Luis has no position: nothing is stored and the dialog stays.
		DlgMasOpciones d2 = new DlgMasOpciones(Fragmento(a), ActPrincipal.BuscarDispositivo("luis"));
		d2.show();
		d2.butInformarCuandoCambieDePosicion.performClick();
		ToastEs(app.getString(R.string.SinPosicion));
		assertTrue(d2.isShowing());
		// Still one of each: the attempt for Luis, who has no position, stored nothing.
		assertEquals(1, Entero("SELECT COUNT(*) FROM tbPerimetrosDelControlador"));
		assertEquals(1, Entero("SELECT COUNT(*) FROM tbAlertasPerimetros"));
	}

	@Test
	public void LasPosicionesAntiguasYLasDeTiempoRealSePidenAlServidor() throws Exception
	{
		// Ana needs a registration token before a refresh can be requested for her.
		ServidorSoap.Ejecutar("ActualizarGCM_V10", "sDeviceId", ANA, "sRegistroGCM", "tokenAna");
		Posicion(sDeviceId, POS_YO, 1);
		// Ana's position is 30 minutes old and Yo's is 1 minute old, so only Ana is asked to
		// refresh.
		Posicion(ANA, POS_ANA, 30);
		ActPrincipal a = Abrir(new Intent());
		EsperarA(() -> ServidorSoap.ObtenerPeticionesDeRefresco().size() == 1, 30);
		assertTrue(ServidorSoap.ObtenerPeticionesDeRefresco().get(0).contains("#sDeviceIdControlado=" + ANA + "#"));
		TextView lbl = (TextView) a.findViewById(R.id.lblRefrescandoDispositivos);
		assertEquals(app.getString(R.string.Conectando) + ": Ana...\n" + app.getString(R.string.Actualizado) + ": Yo.", lbl.getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.llRefrescandoDispositivos).getVisibility());

		ServidorSoap.Ejecutar("ActualizarGCM_V10", "sDeviceId", sDeviceId, "sRegistroGCM", "tokenYo");
		MasOpciones(a, "Yo").butObtenerPosicionesEnTiempoReal.performClick();
		EsperarA(() -> ServidorSoap.ObtenerPeticionesDeRefresco().size() == 2, 30);
		// A second device in refresh is joined to the label with " & ".
		EsperarA(() -> lbl.getText().toString().startsWith(app.getString(R.string.Conectando) + ": Ana & Yo"), 20);

		// With the server stopped, a real-time request ends in the NoHayInternet toast.
		ServidorSoap.Detener();
		MasOpciones(a, "Ana").butObtenerPosicionesEnTiempoReal.performClick();
		ToastEs(app.getString(R.string.NoHayInternet));
	}

	@Test
	public void BuscarUnDispositivoCentraElMapaEnEl() throws Exception
	{
		Posicion(sDeviceId, POS_YO, 1);
		Posicion(ANA, POS_ANA, 1);
		ActPrincipal a = Abrir(new Intent());
		GoogleMap oMapa = Fragmento(a).mapa;
		EsperarA(() -> oMapa.getCameraPosition().zoom > 2, 30); // the first fit of both devices
		Fragmento(a).onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_Buscar));
		ActSeleccionarDispositivoParaBuscar b = Robolectric.buildActivity(ActSeleccionarDispositivoParaBuscar.class, shadowOf(a).getNextStartedActivity()).setup().get();
		((ViewGroup) b.findViewById(R.id.llCirculosYDispositivos)).getChildAt(2).performClick();
		assertTrue(b.isFinishing());
		EsperarA(() -> Marcador(oMapa, "Ana").isInfoWindowShown(), 20);
		assertEquals(Marcador(oMapa, "Ana").getPosition(), oMapa.getCameraPosition().target);
		// Focusing a device centres on its marker at zoom 15.
		assertEquals(15, oMapa.getCameraPosition().zoom, 0);
	}

	@Test
	public void BuscarUnDispositivoOcultoPreguntaYLoMuestraEnSuUltimaPosicion() throws Exception
	{
		Posicion(sDeviceId, POS_YO, 1);
		Posicion(ANA, POS_ANA, 1);
		ActPrincipal a = Abrir(new Intent());
		fragMapa f = Fragmento(a);
		EsperarA(() -> f.mapa.getCameraPosition().zoom > 2, 30); // the first fit of both devices
		// The device is hidden only in memory, then the map is redrawn without Ana.
		ActPrincipal.BuscarDispositivo(ANA).bMostrarEnMapa = false;
		f.MostrarMapaConUltimaPosicion(false);
		assertNull(Marcador(f.mapa, "Ana"));

		f.onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_Buscar));
		ActSeleccionarDispositivoParaBuscar b = Robolectric.buildActivity(ActSeleccionarDispositivoParaBuscar.class, shadowOf(a).getNextStartedActivity()).setup().get();
		((ViewGroup) b.findViewById(R.id.llCirculosYDispositivos)).getChildAt(2).performClick();
		// Let the main looper show the confirmation that asks whether to show her again.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, Entero("SELECT bMostrarEnMapa FROM tbDispositivos WHERE sDeviceId='" + ANA + "'"));
		assertTrue(Marcador(f.mapa, "Ana").isInfoWindowShown());
		assertEquals(POS_ANA.latitude, f.mapa.getCameraPosition().target.latitude, 1e-4);
	}

	@Test
	public void ElColorElegidoSeGuardaYSeUsaEnElMarcador() throws Exception
	{
		Posicion(ANA, POS_ANA, 1);
		ActPrincipal a = Abrir(new Intent());
		Fragmento(a).onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_Colores));
		Intent oPeticion = shadowOf(a).getNextStartedActivity();
		ActSeleccionarColorDeDispositivos c = Robolectric.buildActivity(ActSeleccionarColorDeDispositivos.class, oPeticion).setup().get();
		((ViewGroup) c.findViewById(R.id.llDispositivos)).getChildAt(2).performClick(); // Yo, separator, Ana
		Intent oColor = shadowOf(c).getNextStartedActivity();
		ActColorPicker p = Robolectric.buildActivity(ActColorPicker.class, oColor).setup().get();
		p.getWindow().getDecorView().findViewWithTag("#4CAF50").performClick();
		assertTrue(p.isFinishing());
		// Robolectric does not deliver results between activities, so the picker's result is
		// handed back by hand.
		shadowOf(c).receiveResult(oColor, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		final int iVerde = Color.parseColor("#4CAF50");
		// The stored value is the full ARGB int, including alpha, as Color.parseColor returns it.
		assertEquals(iVerde, Entero("SELECT iColorDeRecorrido FROM tbDispositivos WHERE sDeviceId='" + ANA + "'"));

		c.finish();
		shadowOf(a).receiveResult(oPeticion, Activity.RESULT_CANCELED, null);
		GoogleMap oMapa = Fragmento(a).mapa;
		// Only Ana has a position, so her circle is the only one.
		assertEquals(iVerde, oMapa.ObtenerCirculos().get(0).getStrokeColor());
		// GraphicsMode NATIVE on the class makes the icon really drawn, so its pixels can be
		// counted. 16 × 10 = 160 holds only while one dp is one pixel.
		Bitmap bmp = Marcador(oMapa, "Ana").ObtenerIcono().ObtenerBitmap();
		int[] ai = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(ai, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
		int iVerdes = 0;
		for (int i : ai) if (i == iVerde) iVerdes++;
		assertEquals(16 * 10, iVerdes); // the triangle, 16 x 10 dp
	}

	@Test
	public void ElEstiloDeMapaSeAplicaYSeGuarda() throws Exception
	{
		ActPrincipal a = Abrir(new Intent());
		fragMapa f = Fragmento(a);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, f.mapa.getMapType());
		f.onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_EstiloDeMapa));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getListView().performItemClick(null, 1, 1); // Híbrido
		// Changing the style replaces the fragment, so wait for a new one with its map.
		EsperarA(() -> Fragmento(a) != f && Fragmento(a).mapa != null, 30);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, Fragmento(a).mapa.getMapType());
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, clsGlobalSharedPreferences.ObtenerValor(app, "iModoMapa", -1));
	}

	@Test
	public void ElTraficoSeGuardaYSinDispositivosNoHayMapaQueCambiar() throws Exception
	{
		ActPrincipal a = Abrir(new Intent());
		fragMapa f = Fragmento(a);
		f.onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_Trafico));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // Sí
		assertTrue(f.mapa.isTrafficEnabled());
		assertTrue(clsGlobalSharedPreferences.ObtenerValor(app, "bTraficoMapa", false));

		ActPrincipal.cDispositivos.clear();
		a.SeleccionarElemento("MostrarMapa");
		EsperarA(() -> Fragmento(a) != f, 30);
		Fragmento(a).onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_Trafico));
		ToastEs(app.getString(R.string.NoHayDispositivosQueMostrar));
	}

	@Test
	public void ElAprendizajeSeMuestraUnaVezYLoEntiendoLoGuarda() throws Exception
	{
		ActPrincipal a = Abrir(new Intent());
		// The tutorial opens after a delay, so the clock is moved on before looking for it.
		AvanzarReloj(3000);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ActAprendizaje.class.getName(), i.getComponent().getClassName());
		assertEquals(R.layout.layout_aprendizaje_mapa, i.getIntExtra("iLayout", 0));
		ActAprendizaje t = Robolectric.buildActivity(ActAprendizaje.class, i).setup().get();
		t.findViewById(R.id.lblLoEntiendo).performClick();
		assertTrue(t.isFinishing());
		assertTrue(clsGlobalSharedPreferences.ObtenerValor(app, "bSeHaMostradoAprendizajeMapa", false));

		fragMapa f = Fragmento(a);
		a.SeleccionarElemento("MostrarMapa");
		EsperarA(() -> Fragmento(a) != f && Fragmento(a).mapa != null, 30);
		AvanzarReloj(3000);
		assertEquals(R.layout.layout_aprendizaje_mapa_detalle, shadowOf(a).getNextStartedActivity().getIntExtra("iLayout", 0));
		// After the detail tutorial nothing else is queued, so the first tutorial is not shown
		// again.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void LosAvisosSeListanYSeBorran() throws Exception
	{
		clsAvisos.AñadirAviso(app, "Ana ha salido de Casa", "MostrarMapa", "");
		ActPrincipal a = Abrir(new Intent());
		// A PopupMenu supplies a real Menu for the fragment to inflate into.
		Menu oMenu = new PopupMenu(a, new View(a)).getMenu();
		Fragmento(a).onCreateOptionsMenu(oMenu, a.getMenuInflater());
		assertTrue(oMenu.findItem(R.id.actionbar_Avisos).isVisible());
		Fragmento(a).onOptionsItemSelected(oMenu.findItem(R.id.actionbar_Avisos));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Ana ha salido de Casa", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		// Listing the notices also deletes them, so the item is hidden on the next menu build.
		assertEquals(0, Entero("SELECT COUNT(*) FROM tbAvisos"));
		oMenu.clear();
		Fragmento(a).onCreateOptionsMenu(oMenu, a.getMenuInflater());
		assertFalse(oMenu.findItem(R.id.actionbar_Avisos).isVisible());
	}

	@Test
	public void UnaNotificacionDaFocoAlDispositivoAlCargarYConElMapaAbierto() throws Exception
	{
		Posicion(sDeviceId, POS_YO, 1);
		Posicion(ANA, POS_ANA, 1);
		ActPrincipal a = Abrir(new Intent().putExtra("sExtra", "DarFocoADispositivo#" + ANA));
		GoogleMap oMapa = Fragmento(a).mapa;
		assertTrue(Marcador(oMapa, "Ana").isInfoWindowShown());
		assertEquals(Marcador(oMapa, "Ana").getPosition(), oMapa.getCameraPosition().target);
		// The pending focus is cleared once used, which is why Preparar resets it.
		assertEquals("", fragMapa.sDarFocoAlTerminarDeCargar);

		fragMapa f = Fragmento(a);
		// A new intent while the map is open moves the focus without replacing the fragment.
		oControlador.newIntent(new Intent().putExtra("sExtra", "DarFocoADispositivo#" + sDeviceId));
		EsperarA(() -> Marcador(oMapa, "Yo").isInfoWindowShown(), 20);
		assertSame(f, Fragmento(a));
		assertEquals(Marcador(oMapa, "Yo").getPosition(), oMapa.getCameraPosition().target);
	}
}
