package ixvalio.gps.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import servidor.ServidorSoap;

/**
 * Registration of this device, the start-up load from the server, and creating and joining a
 * circle, through the app's own screens and the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistroTest
{
	Application app;
	final String ID = clsEntornoDePrueba.sDeviceId;
	TimeZone oZonaOriginal = TimeZone.getDefault();

	@Before
	public void Preparar()
	{
		app = clsEntornoDePrueba.Preparar();
	}

	@After
	public void Restaurar()
	{
		TimeZone.setDefault(oZonaOriginal);
	}

	void RegistrarEnServidor(String sId, String sAlias)
	{
		// The alias is sent encoded, the same way the app sends it, so assertions decode it before
		// comparing.
		ServidorSoap.Ejecutar("RegistrarDispositivo_V10", "sDeviceId", sId, "sAlias", clsGlobal.EncodeText(sAlias), "sCuenta", "");
	}

	/** Fills the screen's fields (ids, then texts) and taps the button. */
	static void Escribir(Activity oPantalla, int iBoton, Object... aCampos)
	{
		// aCampos alternates a view id and its text. An odd count throws
		// ArrayIndexOutOfBoundsException, and a wrong type throws ClassCastException.
		for (int i = 0; i < aCampos.length; i += 2)
			((EditText) oPantalla.findViewById((Integer) aCampos[i])).setText((String) aCampos[i + 1]);
		oPantalla.findViewById(iBoton).performClick();
	}

	/** ActCrearOUnirseAGrupo opens the create (or join) screen; returns that screen's request. */
	ShadowActivity.IntentForResult AbrirDesdeCrearOUnirse(ActCrearOUnirseAGrupo oGrupo, int iBoton, Class<?> oEsperada)
	{
		oGrupo.findViewById(iBoton).performClick();
		// This takes the request off the activity's queue, so each tap must be followed by exactly
		// one call.
		ShadowActivity.IntentForResult oPeticion = shadowOf(oGrupo).getNextStartedActivityForResult();
		assertEquals(oEsperada.getName(), oPeticion.intent.getComponent().getClassName());
		return oPeticion;
	}

	static void EsperarToast(final String sTexto, int iSegundos) throws Exception
	{
		clsEntornoDePrueba.EsperarA(() -> sTexto.equals(ShadowToast.getTextOfLatestToast()), iSegundos);
	}

	@Test
	public void PrimerUsoRegistraElDispositivoIniciaElServicioYAbreCrearOUnirse() throws Exception
	{
		ActPrincipal oPrincipal = Robolectric.buildActivity(ActPrincipal.class).setup().get();
		// Start-up checks registration off the main thread, so the wait polls until the
		// registration screen is requested.
		clsEntornoDePrueba.EsperarA(() -> shadowOf(app).peekNextStartedActivity() != null, 15);
		ShadowActivity.IntentForResult oPeticion = shadowOf(oPrincipal).getNextStartedActivityForResult();
		assertEquals(ActRegistrarDispositivo.class.getName(), oPeticion.intent.getComponent().getClassName());
		// The same start is also queued on the application. It is drained here so that the next
		// peeks only see later starts.
		shadowOf(app).getNextStartedActivity();
		assertNull("nothing is started before the device is registered", shadowOf(app).peekNextStartedService());

		ActRegistrarDispositivo oRegistro = Robolectric.buildActivity(ActRegistrarDispositivo.class, oPeticion.intent).setup().get();
		// Leading and trailing spaces must be trimmed, and the accented letters must survive the
		// encode and decode to the server.
		Escribir(oRegistro, R.id.butAceptar, R.id.txtAlias, " Papá Pérez ");
		// The wait can be dismissed, but Aceptar cannot start a second registration meanwhile.
		oRegistro.prgdlg.cancel();
		assertFalse(oRegistro.findViewById(R.id.butAceptar).isEnabled());
		// Registration only goes on once the server answers, which is why this wait is longer than
		// the others.
		clsEntornoDePrueba.EsperarA(() -> shadowOf(app).peekNextStartedActivity() != null, 25);
		assertEquals("Papá Pérez", clsGlobal.DecodeText(ServidorSoap.ObtenerDispositivo(ID).sAlias));
		Intent oServicio = shadowOf(app).getNextStartedService();
		assertEquals(clsServicioDeInicio.class.getName(), oServicio.getComponent().getClassName());
		assertEquals("IniciarServicio", oServicio.getStringExtra("sComando"));
		ShadowActivity.IntentForResult oGrupo = shadowOf(oRegistro).getNextStartedActivityForResult();
		assertEquals(ActCrearOUnirseAGrupo.class.getName(), oGrupo.intent.getComponent().getClassName());

		// Whatever the circle screen returns, registration ends OK and the main screen loads.
		shadowOf(oRegistro).receiveResult(oGrupo.intent, Activity.RESULT_CANCELED, null);
		assertTrue(oRegistro.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oRegistro).getResultCode());
		shadowOf(oPrincipal).receiveResult(oPeticion.intent, Activity.RESULT_OK, null);
		// Loading and starting the start-up service both happen in the background, so both are
		// awaited.
		clsEntornoDePrueba.EsperarA(() -> ActPrincipal.oDispositivoActual != null && shadowOf(app).peekNextStartedService() != null, 15);
		assertEquals("Papá Pérez", ActPrincipal.oDispositivoActual.sAlias);
		assertEquals("Papá Pérez", ((TextView) oPrincipal.findViewById(R.id.lblAlias)).getText().toString());
		assertTrue(ActPrincipal.cCirculos.isEmpty());
		assertFalse(oPrincipal.isFinishing());
	}

	@Test
	public void CrearUnCirculoLoGuardaEnElServidorYMuestraLaInformacion() throws Exception
	{
		RegistrarEnServidor(ID, "Yo");
		ActCrearOUnirseAGrupo oGrupo = Robolectric.buildActivity(ActCrearOUnirseAGrupo.class).setup().get();
		ShadowActivity.IntentForResult oPeticion = AbrirDesdeCrearOUnirse(oGrupo, R.id.butCrearCirculo, ActCirculoCrear.class);
		final ActCirculoCrear oCrear = Robolectric.buildActivity(ActCirculoCrear.class, oPeticion.intent).setup().get();
		// Both fields must be trimmed: " Familia García " is saved as "Familia García", and
		// "clave1 " as "clave1".
		Escribir(oCrear, R.id.butContinuar, R.id.txtCirculo, " Familia García ", R.id.txtPassword, "clave1 ");
		clsEntornoDePrueba.EsperarA(() -> oCrear.isFinishing(), 15);
		assertEquals(Activity.RESULT_OK, shadowOf(oCrear).getResultCode());

		assertEquals(1, ServidorSoap.ObtenerCirculos().size());
		ServidorSoap.Circulo oCirculo = ServidorSoap.ObtenerCirculos().get(0);
		assertEquals("Familia García", clsGlobal.DecodeText(oCirculo.sCirculo));
		assertEquals("clave1", oCirculo.sPassword);
		assertEquals(ID, oCirculo.sDeviceIdPropietario);
		// The creator is both the owner and an enabled member from the start.
		assertTrue(oCirculo.cHabilitados.contains(ID));

		// The info screen is started plainly, not for a result, so it is read from the
		// application's queue.
		Intent oInfo = shadowOf(app).getNextStartedActivity();
		assertEquals(ActMostrarInfo.class.getName(), oInfo.getComponent().getClassName());
		ActMostrarInfo oMostrar = Robolectric.buildActivity(ActMostrarInfo.class, oInfo).setup().get();
		assertEquals(app.getString(R.string.CirculoCreado, "Familia García", "clave1"),
				((TextView) oMostrar.findViewById(R.id.lblTexto)).getText().toString());

		shadowOf(oGrupo).receiveResult(oPeticion.intent, Activity.RESULT_OK, null);
		assertTrue(oGrupo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oGrupo).getResultCode());
	}

	@Test
	public void UnirseAUnCirculoDeOtroConLaPasswordCorrectaYNoConUnaIncorrecta() throws Exception
	{
		RegistrarEnServidor(ID, "Yo");
		// This creates the circle "Casa" with the password "secreta", owned by dispositivo2. It is
		// the only circle, read below as get(0).
		clsEntornoDePrueba.OtroDispositivo("dispositivo2", "Mamá", "Casa", "secreta");
		ActCrearOUnirseAGrupo oGrupo = Robolectric.buildActivity(ActCrearOUnirseAGrupo.class).setup().get();
		ShadowActivity.IntentForResult oPeticion = AbrirDesdeCrearOUnirse(oGrupo, R.id.butUnirseACirculo, ActCirculoUnirse.class);
		final ActCirculoUnirse oUnirse = Robolectric.buildActivity(ActCirculoUnirse.class, oPeticion.intent).setup().get();
		ServidorSoap.Circulo oCirculo = ServidorSoap.ObtenerCirculos().get(0);

		Escribir(oUnirse, R.id.butContinuar, R.id.txtCirculo, "Casa", R.id.txtPassword, "mala");
		// Server error "043" must be shown as the wrong-password text, which the next line checks.
		EsperarToast(clsGlobal.ObtenerError(app, "043"), 15);
		assertEquals(app.getString(R.string.sError_PasswordDeCirculoIncorrecta), ShadowToast.getTextOfLatestToast());
		assertFalse(oUnirse.isFinishing());
		// A refused join must leave this device in neither the enabled nor the disabled list.
		assertFalse(oCirculo.cHabilitados.contains(ID) || oCirculo.cDeshabilitados.contains(ID));

		// Only the password is rewritten. The circle field keeps "Casa" from the first try.
		Escribir(oUnirse, R.id.butContinuar, R.id.txtPassword, "secreta");
		clsEntornoDePrueba.EsperarA(() -> oUnirse.isFinishing(), 15);
		assertEquals(Activity.RESULT_OK, shadowOf(oUnirse).getResultCode());
		assertTrue(oCirculo.cHabilitados.contains(ID));
		assertEquals("dispositivo2", oCirculo.sDeviceIdPropietario);
	}

	@Test
	public void AlIniciarUnDispositivoRegistradoCargaLoQueTieneElServidor() throws Exception
	{
		// A zone away from UTC, so that a position stored in UTC instead of local time shows.
		TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"));
		RegistrarEnServidor(ID, "Yo");
		clsEntornoDePrueba.OtroDispositivo("dispositivo2", "Mamá", "Casa", "secreta");
		ServidorSoap.Ejecutar("UnirseACirculo_V10", "sCirculo", "Casa", "sPassword", "secreta", "sDeviceId", ID);
		// Mamá's position carries a universal time. The local copy is compared with it further
		// down.
		ServidorSoap.Ejecutar("ActualizarPosicion_V13", "sDeviceId", "dispositivo2", "lFechaHoraUniversal", "20250615123456",
				"sLatitud", "40.5", "sLongitud", "-3.25", "iPrecision", "12", "iVelocidad", "3", "iBateria", "80",
				"iLocationProviders", "1", "iMinutosEntrePosiciones", "5", "iDatosActivados", "1", "sExtra", "");
		ServidorSoap.Ejecutar("SubirImagenDeDispositivo_V10", "sDeviceId", "dispositivo2", "sDeviceIdASubir", "dispositivo2",
				"sBitmap", clsGlobalBitmap.DeBitmapAString(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 50));
		clsPreferencias oPreferencias = new clsPreferencias(app);
		// Cleared here so that the load below is what sets it back to true.
		oPreferencias.bHayCirculosCompartiendoUbicacion = false;
		oPreferencias.Salvar();

		ActPrincipal oPrincipal = Robolectric.buildActivity(ActPrincipal.class).setup().get();
		clsEntornoDePrueba.EsperarA(() -> ActPrincipal.cCirculos != null && shadowOf(app).peekNextStartedService() != null, 15);

		assertEquals(2, ActPrincipal.cDispositivos.size());
		// The list order matters: this device comes first, then the others.
		clsDispositivo oYo = ActPrincipal.cDispositivos.get(0), oMama = ActPrincipal.cDispositivos.get(1);
		assertSame(oYo, ActPrincipal.oDispositivoActual);
		assertEquals(ID, oYo.sDeviceId);
		assertEquals("Mamá", oMama.sAlias);
		assertEquals(1, oMama.iLocationProviders);
		assertNotNull("image through BajarImagenDeDispositivo", oMama.bmpImagen);
		assertEquals(1, ActPrincipal.cCirculos.size());
		clsCirculo oCirculo = ActPrincipal.cCirculos.get(0);
		assertEquals("Casa", oCirculo.sCirculo);
		assertSame(oMama, oCirculo.oDispositivoPropietario);
		// Circle members are listed owner first, then those who joined.
		assertSame(oMama, oCirculo.cDispositivosHabilitados.get(0));
		assertSame(oYo, oCirculo.cDispositivosHabilitados.get(1));
		assertTrue(oYo.bEstaHabilitadoEnAlgunCirculo && oMama.bEstaHabilitadoEnAlgunCirculo);
		assertTrue(new clsPreferencias(app).bHayCirculosCompartiendoUbicacion);
		assertEquals(1, ServidorSoap.ObtenerDispositivo(ID).iVersion);   // ActualizarDatosDeVersion
		assertEquals(clsServicioDeInicio.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		clsBaseDeDatos oBD = new clsBaseDeDatos(app);
		// moveToLast relies on "dispositivo2" sorting after this device's id.
		Cursor c = oBD.getReadableDatabase().rawQuery("SELECT sDeviceId, sAlias, bMostrarEnMapa FROM tbDispositivos ORDER BY sDeviceId", null);
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals("Mamá", c.getString(1));
		assertEquals(1, c.getInt(2));
		c.close();
		c = oBD.getReadableDatabase().rawQuery("SELECT sDeviceId, lFechaHora, dLatitud, iBateria FROM tbPosiciones", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("dispositivo2", c.getString(0));
		// Both values are converted to milliseconds, because the plain difference of two packed
		// date-time numbers is not a span of time.
		long lDiferencia = clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(c.getLong(1)) - clsGlobal.ConvertirFechaHoraUniversalEnMilisegundos(20250615123456L);
		// A stored time that is shifted by the zone offset would miss this 3-second window by
		// hours.
		assertTrue("local time of the position, got " + c.getLong(1), Math.abs(lDiferencia) <= 3000);
		assertEquals(40.5, c.getDouble(2), 0.001);
		assertEquals(80, c.getInt(3));
		c.close();
		oBD.Cerrar();

		// "IniciarApp" loads again: a third phone that joined meanwhile appears.
		clsEntornoDePrueba.OtroDispositivo("dispositivo3", "Hijo", "Casa", "secreta");
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("Accion", "IniciarApp");
		msg.setData(b);
		// A message with Accion "IniciarApp" makes the main screen load everything from the server
		// again.
		ActPrincipal.handlerAux.sendMessage(msg);
		// The lookup is by circle id because the list is rebuilt. The old clsCirculo object is not
		// updated.
		clsEntornoDePrueba.EsperarA(() -> ActPrincipal.BuscarCirculo(oCirculo.iId).cDispositivosHabilitados.size() == 3, 15);
		assertEquals(3, ActPrincipal.cDispositivos.size());
	}

	@Test
	public void LosErroresInofensivosSeAvisanYNoLleganAlServidor() throws Exception
	{
		ActRegistrarDispositivo oRegistro = Robolectric.buildActivity(ActRegistrarDispositivo.class).setup().get();
		// A blank alias and one with '#' must be refused on the screen, before any call to the
		// server.
		Escribir(oRegistro, R.id.butAceptar, R.id.txtAlias, "   ");
		assertEquals(app.getString(R.string.AliasVacio), ShadowToast.getTextOfLatestToast());
		Escribir(oRegistro, R.id.butAceptar, R.id.txtAlias, "Papá#1");
		assertEquals(app.getString(R.string.ElimineLosCaracteresExtrañosDelNombre), ShadowToast.getTextOfLatestToast());
		// Neither refusal may register anything on the server.
		assertNull(ServidorSoap.ObtenerDispositivo(ID));

		RegistrarEnServidor(ID, "Yo");
		ActCirculoCrear oCrear = Robolectric.buildActivity(ActCirculoCrear.class).setup().get();
		Escribir(oCrear, R.id.butContinuar, R.id.txtCirculo, " ", R.id.txtPassword, "clave1");
		assertEquals(app.getString(R.string.NombreVacio), ShadowToast.getTextOfLatestToast());
		Escribir(oCrear, R.id.butContinuar, R.id.txtCirculo, "Casa#2");
		assertEquals(app.getString(R.string.ElimineLosCaracteresExtrañosDelNombre), ShadowToast.getTextOfLatestToast());
		// A password of 1-30 characters passes the screen; the server refuses one under 4 (066).
		Escribir(oCrear, R.id.butContinuar, R.id.txtCirculo, "Casa", R.id.txtPassword, "abc");
		EsperarToast(app.getString(R.string.sError_PasswordDemasiadoCorta), 15);
		assertFalse(oCrear.isFinishing());
		// The server's refusal leaves the screen open and creates no circle.
		assertTrue(ServidorSoap.ObtenerCirculos().isEmpty());
	}

	@Test
	public void SinRegistroLaAppSeCierraYReiniciarConExtrasAbreOtraPrincipal() throws Exception
	{
		ActPrincipal oPrincipal = Robolectric.buildActivity(ActPrincipal.class).setup().get();
		clsEntornoDePrueba.EsperarA(() -> shadowOf(app).peekNextStartedActivity() != null, 15);
		ShadowActivity.IntentForResult oPeticion = shadowOf(oPrincipal).getNextStartedActivityForResult();
		// Cancelling registration must close the main screen, because the app cannot run
		// unregistered.
		shadowOf(oPrincipal).receiveResult(oPeticion.intent, Activity.RESULT_CANCELED, null);
		assertTrue(oPrincipal.isFinishing());

		RegistrarEnServidor(ID, "Yo");
		oPrincipal = Robolectric.buildActivity(ActPrincipal.class).setup().get();
		clsEntornoDePrueba.EsperarA(() -> ActPrincipal.cCirculos != null, 15);
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString("Accion", "ReiniciarAppConExtras");
		b.putString("sAux", "MostrarCirculos");
		msg.setData(b);
		ActPrincipal.handlerAux.sendMessage(msg);
		// The restart runs after a delay, so the clock is moved on 10 seconds before the checks.
		clsEntornoDePrueba.AvanzarReloj(10);
		assertTrue(oPrincipal.isFinishing());
		Intent oNueva = shadowOf(app).getNextStartedActivity();
		assertEquals(ActPrincipal.class.getName(), oNueva.getComponent().getClassName());
		assertEquals("MostrarCirculos", oNueva.getStringExtra("sExtra"));
		// CLEAR_TOP, so the new main screen replaces the old one instead of stacking on it.
		assertTrue((oNueva.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}
}
