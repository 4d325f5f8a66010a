package ixvalio.gps.tracker;

import static ixvalio.gps.tracker.MapaTest.*;
import static ixvalio.gps.tracker.clsEntornoDePrueba.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The history map (fragMapaHistorico) reached from the live map's menu. "Yo" and "Ana" each have
 * a position every 10 minutes (every other 5-minute slot) over the last 90 minutes, 111 m apart;
 * Ana stood still 30 and 20 minutes ago. Ana's track colour is green, Yo's the default blue.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapaHistoricoTest
{
	/**
	 * Ana's track colour, stored in iColorDeRecorrido. Lines are drawn with it at 0.8 alpha.
	 */
	static final int VERDE = Color.parseColor("#4CAF50");
	Application app;
	ActPrincipal a;
	long lAhora;

	@Before
	public void Preparar()
	{
		app = clsEntornoDePrueba.Preparar();
		// The static handlers are cleared so that none left by an earlier test receives messages.
		fragMapa.handlerAux = null;
		fragMapaHistorico.handlerAux = null;
		OtroDispositivo(sDeviceId, "Yo", "Casa", "1234");
		OtroDispositivo(ANA, "Ana", "Casa", "1234");
		clsBaseDeDatos db = new clsBaseDeDatos(app);
		db.EjecutarSQL("INSERT INTO tbDispositivos (sDeviceId, sAlias, bMostrarEnMapa, bMostrarEnHistorico, bDarFocoAlRefrescarMapa, iColorDeRecorrido) VALUES ('ana', 'Ana', 1, 1, 1, " + VERDE + ")");
		db.Cerrar();
		lAhora = System.currentTimeMillis();
		// Ten rows per device, at j*600 s, so 0, 10, …, 90 minutes ago.
		for (int j = 0; j <= 9; j++)
		{
			Fila(sDeviceId, LatYo(j), -3.70, j * 600, "");
			Fila(ANA, LatAna(j), -3.60, j * 600, "");
		}
	}

	/**
	 * Each step is 0.001°, about 111 m; e.g. LatYo(9) = 40.409.
	 */
	static double LatYo(int j) { return 40.40 + j * 0.001; }

	/**
	 * j=3 reuses j=2's latitude, 40.502, so Ana stood still 30 and 20 minutes ago.
	 */
	static double LatAna(int j) { return 40.50 + (j == 3 ? 2 : j) * 0.001; }

	/**
	 * Null while another fragment fills flContenido.
	 */
	static fragMapaHistorico Historico(ActPrincipal a)
	{
		Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.flContenido);
		return f instanceof fragMapaHistorico ? (fragMapaHistorico) f : null;
	}

	/** The app opens on the live map; its menu "Historial" shows the history, which loads. */
	fragMapaHistorico AbrirHistorico() throws Exception
	{
		a = Abrir(new Intent());
		Fragmento(a).onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_Historial));
		EsperarA(() -> Historico(a) != null && Historico(a).mapa != null, 30);
		return EsperarCarga(Historico(a), 20);
	}

	/** Waits for the load to end: progress closed, the markers drawn, the selected slot highlighted. */
	static fragMapaHistorico EsperarCarga(fragMapaHistorico h, int iMarcadores) throws Exception
	{
		// A highlight circle goes on each device's position in the selected slot: 2 with both
		// devices drawn, none when the map is empty.
		EsperarA(() -> h.prgdlg == null && h.mapa.ObtenerMarcadores().size() == iMarcadores
				&& h.mapa.ObtenerCirculos().size() == Math.min(2, iMarcadores), 60);
		return h;
	}

	/** Picks a date and time for a label with ActSeleccionarFechaHora and returns it to the history. */
	long Elegir(TextView lbl, long lMilisegundos)
	{
		lbl.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		// The picker starts from the label's current value, held in its tag.
		assertEquals((long) (Long) lbl.getTag(), i.getLongExtra("lFechaHora", 0));
		ActSeleccionarFechaHora p = Robolectric.buildActivity(ActSeleccionarFechaHora.class, i).setup().get();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(lMilisegundos);
		p.datepickerFecha.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		p.timepickerHora.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		p.timepickerHora.setCurrentMinute(c.get(Calendar.MINUTE));
		p.butAceptar.performClick();
		shadowOf(a).receiveResult(i, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		return shadowOf(p).getResultIntent().getLongExtra("lFechaHora", 0);
	}

	static List<Polyline> Lineas(GoogleMap m, int iColor)
	{
		List<Polyline> c = new ArrayList<>();
		for (Polyline p : m.ObtenerPolilineas()) if (p.getColor() == iColor) c.add(p);
		return c;
	}

	static List<Marker> MarcadoresEn(GoogleMap m, double dLat)
	{
		List<Marker> c = new ArrayList<>();
		// A 1e-5° tolerance (about 1 m) is far below the 111 m spacing, so only positions on that
		// exact row match.
		for (Marker k : m.ObtenerMarcadores()) if (Math.abs(k.getPosition().latitude - dLat) < 1e-5) c.add(k);
		return c;
	}

	@Test
	public void ElHistorialMuestraElRecorridoDeCadaDispositivo() throws Exception
	{
		fragMapaHistorico h = AbrirHistorico();
		GoogleMap m = h.mapa;
		long lDesde = (Long) h.lblMostrarDesde.getTag(), lHasta = (Long) h.lblMostrarHasta.getTag();
		assertEquals(clsGlobal.FormatearFechaHoraUniversal(app, lDesde), h.lblMostrarDesde.getText().toString());
		// The default range is 120 minutes, in 24 slots of 5 minutes. The difference may be off by
		// up to 1 s.
		assertEquals(120 * 60000L, clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(lHasta) - clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(lDesde), 1000);
		assertEquals(24, h.arrIntervalos.length);
		for (int j = 0; j <= 9; j++)
		{
			assertEquals(1, MarcadoresEn(m, LatYo(j)).size());
			// Ana's stop puts two markers on LatAna(2), from rows j=2 and j=3.
			assertEquals(j == 2 || j == 3 ? 2 : 1, MarcadoresEn(m, LatAna(j)).size());
		}
		// One line between each two consecutive positions, in the device's colour.
		assertEquals(9, Lineas(m, clsGlobal.AdjustAlpha(Color.BLUE, 0.8f)).size());
		List<Polyline> cAna = Lineas(m, clsGlobal.AdjustAlpha(VERDE, 0.8f));
		assertEquals(9, cAna.size());
		boolean bUltimoTramo = false;
		for (Polyline p : cAna)
			bUltimoTramo |= Math.abs(p.getPoints().get(0).latitude - LatAna(1)) < 1e-5 && Math.abs(p.getPoints().get(1).latitude - LatAna(0)) < 1e-5;
		assertTrue(bUltimoTramo);

		// Ana's stop: both markers read from when she arrived to when she was last seen there.
		String sLlegada = clsGlobal.FormatearFechaHoraUniversalCorta(app, clsGlobal.ObtenerFechaHoraUniversal(lAhora - 1800000L));
		String sUltima = clsGlobal.FormatearFechaHoraUniversalCorta(app, clsGlobal.ObtenerFechaHoraUniversal(lAhora - 1200000L));
		for (Marker k : MarcadoresEn(m, LatAna(2)))
			assertEquals(sLlegada + "-" + sUltima, k.getTitle());
		// A marker for a single position has no time range in its title.
		assertFalse(MarcadoresEn(m, LatAna(4)).get(0).getTitle().contains("-"));

		h.onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_MapaNormal));
		EsperarA(() -> a.getSupportFragmentManager().findFragmentById(R.id.flContenido) instanceof fragMapa, 30);
	}

	@Test
	public void ElegirDesdeYHastaCambiaElRecorridoYSinPosicionesNoHayNinguno() throws Exception
	{
		fragMapaHistorico h = AbrirHistorico();
		Elegir(h.lblMostrarHasta, lAhora + 30 * 60000L);
		EsperarCarga(h, 20);
		long lDesde = Elegir(h.lblMostrarDesde, lAhora - 25 * 60000L);
		assertEquals(clsGlobal.FormatearFechaHoraUniversal(app, lDesde), h.lblMostrarDesde.getText().toString());
		// With Desde at now-25 min, 3 positions × 2 devices give 6 markers. LatYo(3), 30 minutes
		// ago, falls outside.
		EsperarCarga(h, 6); // 0, 10 and 20 minutes ago
		assertEquals(1, MarcadoresEn(h.mapa, LatAna(0)).size());
		assertEquals(0, MarcadoresEn(h.mapa, LatYo(3)).size());

		// Yesterday 10:00-11:00: Hasta first (before Desde: refused), then Desde.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(lAhora - 86400000L);
		c.set(Calendar.HOUR_OF_DAY, 11);
		c.set(Calendar.MINUTE, 0);
		Elegir(h.lblMostrarHasta, c.getTimeInMillis());
		Elegir(h.lblMostrarDesde, c.getTimeInMillis() - 3600000L);
		EsperarCarga(h, 0);
		// One hour in 5-minute slots is 12 slots. There are no positions then, so no lines are
		// drawn.
		assertEquals(12, h.arrIntervalos.length);
		assertEquals(0, h.mapa.ObtenerPolilineas().size());
		assertTrue(h.lblFechaHoraSeleccionada.getText().toString().startsWith(app.getString(R.string.Ayer) + ", "));
	}

	@Test
	public void LaBarraYLasFlechasResaltanLasPosicionesDelIntervalo() throws Exception
	{
		fragMapaHistorico h = AbrirHistorico();
		int k = 10;
		while (h.arrIntervalos[k].hashmapPosicion.isEmpty()) k++; // a slot with positions
		h.seekBarraDeTiempo.setProgress(k - 1);
		h.imgDerecha.performClick();
		assertEquals(k, h.seekBarraDeTiempo.getProgress());
		fragMapaHistorico.clsIntervalo oIntervalo = h.arrIntervalos[k];
		assertEquals(2, h.mapa.ObtenerCirculos().size());
		for (String sId : new String[] { sDeviceId, ANA })
		{
			fragMapaHistorico.clsPosicionParaHistorico p = oIntervalo.hashmapPosicion.get(sId);
			assertTrue(p.bPosicionSeleccionada);
			assertTrue(h.mapa.ObtenerCirculos().contains(p.oCircle));
			assertEquals(p.oMarcador.getPosition(), p.oCircle.getCenter());
			assertFalse(h.arrIntervalos[k - 2].hashmapPosicion.get(sId).bPosicionSeleccionada);
		}
		// The label is "Hoy" or "Ayer" plus the slot's end time, in the device's 12- or 24-hour
		// format.
		String sHora = DateFormat.format(DateFormat.is24HourFormat(app) ? "kk:mm" : "h:mm aa", oIntervalo.lMilisegundoHasta).toString();
		boolean bHoy = DateFormat.format("yyyyMMdd", oIntervalo.lMilisegundoHasta).toString().equals(DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString());
		assertEquals(app.getString(bHoy ? R.string.Hoy : R.string.Ayer) + ", " + sHora, h.lblFechaHoraSeleccionada.getText().toString());
	}

	@Test
	public void OcultarUnDispositivoEnLaTiraQuitaSuRecorrido() throws Exception
	{
		fragMapaHistorico h = AbrirHistorico();
		h.llDispositivosAMostrar.getChildAt(1).performClick(); // Yo, Ana
		// Without Ana only Yo's 10 markers remain, and the choice is saved in bMostrarEnHistorico.
		assertEquals(10, h.mapa.ObtenerMarcadores().size());
		assertEquals(0, Lineas(h.mapa, clsGlobal.AdjustAlpha(VERDE, 0.8f)).size());
		assertEquals(0, MarcadoresEn(h.mapa, LatAna(0)).size());
		assertEquals(0, Entero("SELECT bMostrarEnHistorico FROM tbDispositivos WHERE sDeviceId='" + ANA + "'"));

		h.llDispositivosAMostrar.getChildAt(1).performClick();
		EsperarCarga(h, 20);
		assertEquals(1, Entero("SELECT bMostrarEnHistorico FROM tbDispositivos WHERE sDeviceId='" + ANA + "'"));
	}

	@Test
	public void UnIntervaloLargoPreguntaAntesYLosPasosSeDoblanHastaCincuenta() throws Exception
	{
		fragMapaHistorico h = AbrirHistorico();
		long lDesde = Elegir(h.lblMostrarDesde, lAhora - 600 * 60000L);
		long lMinutos = (clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos((Long) h.lblMostrarHasta.getTag()) - clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(lDesde)) / 60000;
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// About 600 minutes would give 120 slots at 5 min and 60 at 10, so it settles on 30 at 20
		// min.
		long lPasos = (lMinutos + 19) / 20; // 5, 10, 20 minutes; the last step ends at Hasta
		assertEquals(String.format(app.getString(R.string.GenerarHistoricoParaXPosiciones), lPasos), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		clsEntornoDePrueba.AvanzarReloj(0);
		// Declining the question leaves the map empty and no progress dialog open.
		assertEquals(0, h.mapa.ObtenerMarcadores().size());
		assertNull(h.prgdlg);

		Elegir(h.lblMostrarDesde, lAhora - 600 * 60000L);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		EsperarA(() -> h.prgdlg == null && h.mapa.ObtenerCirculos().size() == 2, 60);
		assertEquals(lPasos, h.arrIntervalos.length);
		assertEquals(20 * 60000L, h.arrIntervalos[1].lMilisegundoDesde - h.arrIntervalos[0].lMilisegundoDesde);
		assertEquals(1, MarcadoresEn(h.mapa, LatYo(0)).size()); // the newest position, after Desde + 600 min
	}

	@Test
	public void TrasGirarSeRecargaConLaFechaElegidaYElIntervaloSeleccionado() throws Exception
	{
		fragMapaHistorico h = AbrirHistorico();
		long lHasta = Elegir(h.lblMostrarHasta, lAhora + 30 * 60000L);
		EsperarCarga(h, 20);
		h.seekBarraDeTiempo.setProgress(7);
		String sIntervalo = h.lblFechaHoraSeleccionada.getText().toString();

		// Recreating stands in for a rotation. The new fragment must restore Hasta, the bar
		// position and the label.
		oControlador.recreate();
		a = oControlador.get();
		EsperarA(() -> Historico(a) != null && Historico(a) != h && Historico(a).mapa != null, 30);
		fragMapaHistorico h2 = EsperarCarga(Historico(a), 20);
		assertEquals(lHasta, (long) (Long) h2.lblMostrarHasta.getTag());
		assertEquals(7, h2.seekBarraDeTiempo.getProgress());
		assertEquals(sIntervalo, h2.lblFechaHoraSeleccionada.getText().toString());
		assertEquals(2, h2.mapa.ObtenerCirculos().size());
	}

	@Test
	public void LaCopiaAntiguaDelHistorialSinMapaGuardaSuEstado() throws Exception
	{
		a = Abrir(new Intent());
		a.getSupportFragmentManager().beginTransaction().replace(R.id.flContenido, new fragMapaHistorico_000()).commitNow();
		// Saving state with this fragment in flContenido must not throw; nothing else is checked.
		oControlador.saveInstanceState(new Bundle());
	}

	@Test
	public void MostrarRefrescarMapaYBuscarLleganAlHistorial() throws Exception
	{
		fragMapaHistorico h = AbrirHistorico();
		// An extra Ana position 100 minutes ago at 40.70, inside the range.
		Fila(ANA, 40.70, -3.60, 100 * 60, "");
		h.onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_Mostrar));
		Intent i = shadowOf(a).getNextStartedActivity();
		ActSeleccionarDispositivosParaMostrar p = Robolectric.buildActivity(ActSeleccionarDispositivosParaMostrar.class, i).setup().get();
		((android.view.ViewGroup) p.findViewById(R.id.llCirculosYDispositivos)).getChildAt(2).performClick(); // hides Ana on the history
		shadowOf(a).receiveResult(i, android.app.Activity.RESULT_CANCELED, null);
		// Even with RESULT_CANCELED the history reloads without Ana, leaving Yo's 10 markers, and
		// her bMostrarEnMapa stays 1.
		EsperarA(() -> h.prgdlg == null && h.mapa.ObtenerMarcadores().size() == 10, 60);
		assertEquals(1, Entero("SELECT bMostrarEnMapa FROM tbDispositivos WHERE sDeviceId='" + ANA + "'"));

		// Buscar on Ana, hidden there: asked, she is shown again.
		h.onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_Buscar));
		ActSeleccionarDispositivoParaBuscar s = Robolectric.buildActivity(ActSeleccionarDispositivoParaBuscar.class, shadowOf(a).getNextStartedActivity()).setup().get();
		((android.view.ViewGroup) s.findViewById(R.id.llCirculosYDispositivos)).getChildAt(2).performClick();
		clsEntornoDePrueba.AvanzarReloj(0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Shown again, Ana brings 11 markers with the extra row, making 21.
		EsperarCarga(h, 21);
		assertEquals(1, Entero("SELECT bMostrarEnHistorico FROM tbDispositivos WHERE sDeviceId='" + ANA + "'"));

		clsBaseDeDatos db = new clsBaseDeDatos(app);
		db.EjecutarSQL("DELETE FROM tbPosiciones WHERE dLatitud > 40.6");
		db.Cerrar();
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("Accion", "RefrescarMapa");
		msg.setData(b);
		// RefrescarMapa goes through the static handler. The reload drops the deleted row, back to
		// 20.
		fragMapaHistorico.handlerAux.sendMessage(msg);
		EsperarCarga(h, 20);

		// Buscar on Ana: her newest position, centred with its window open.
		h.onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_Buscar));
		s = Robolectric.buildActivity(ActSeleccionarDispositivoParaBuscar.class, shadowOf(a).getNextStartedActivity()).setup().get();
		((android.view.ViewGroup) s.findViewById(R.id.llCirculosYDispositivos)).getChildAt(2).performClick();
		// LatAna(0) is Ana's newest position.
		Marker k = MarcadoresEn(h.mapa, LatAna(0)).get(0);
		EsperarA(() -> k.isInfoWindowShown(), 20);
		assertEquals(k.getPosition(), h.mapa.getCameraPosition().target);
	}
}
