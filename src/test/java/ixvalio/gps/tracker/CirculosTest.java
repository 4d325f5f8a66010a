package ixvalio.gps.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import eu.janmuller.android.simplecropimage.CropImage;
import servidor.ServidorSoap;

/**
 * Issue 5: the circles list (fragMisCirculos in ActPrincipal), a circle's settings
 * (ActConfiguracionDeCirculo) and its image (ActMostrarImagenDeCirculo with CropImage), with the
 * stand-in server playing the other phones.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CirculosTest
{
	/**
	 * The device id the app treats as its own; "Tu" labels, owners and rows are checked against
	 * it.
	 */
	static final String YO = clsEntornoDePrueba.sDeviceId;
	Application app;

	@Before
	public void Preparar()
	{
		app = clsEntornoDePrueba.Preparar();
		// Every test starts with this preference true, so the circles screen opens straight on the
		// list.
		clsGlobalSharedPreferences.GuardarValor(app, "bSeHaMostradoAprendizajeCirculos", true);
	}

	//================ AYUDAS =========================================================================
	static void Registrar(String sId, String sAlias)
	{
		// Registers a device with no circle at all; the alias is stored encoded, as the app sends
		// it.
		ServidorSoap.Ejecutar("RegistrarDispositivo_V10", "sDeviceId", sId, "sAlias", clsGlobal.EncodeText(sAlias), "sCuenta", "");
	}

	/**
	 * The server keeps circle names encoded, so each is decoded before comparing. Returns null
	 * when no circle has that name, which the rename tests assert for the old name.
	 */
	static ServidorSoap.Circulo CirculoDelServidor(String sNombre)
	{
		for (ServidorSoap.Circulo c : ServidorSoap.ObtenerCirculos())
			if (sNombre.equals(clsGlobal.DecodeText(c.sCirculo))) return c;
		return null;
	}

	/**
	 * A device is a member whether it shares its location (cHabilitados) or not (cDeshabilitados).
	 * Switching sharing moves it between the two sets, so both must be checked.
	 */
	static boolean Miembro(ServidorSoap.Circulo c, String sId)
	{
		return c.cHabilitados.contains(sId) || c.cDeshabilitados.contains(sId);
	}

	/**
	 * Opens ActPrincipal directly on the circles list through sExtra. The list fills in later, so
	 * this waits, with a limit of 15, until the fragment has built its view.
	 */
	ActPrincipal AbrirMisCirculos() throws Exception
	{
		final ActPrincipal act = Robolectric.buildActivity(ActPrincipal.class,
				new Intent(app, ActPrincipal.class).putExtra("sExtra", "MostrarCirculos")).setup().get();
		clsEntornoDePrueba.EsperarA(() -> Lista(act) != null, 15);
		return act;
	}

	/** The cards of the circles list shown now, or null while another screen shows. */
	static LinearLayout Lista(ActPrincipal act)
	{
		// This is null until the fragment is attached and has a view, which is what the waits poll
		// for.
		Fragment f = act.getSupportFragmentManager().findFragmentById(R.id.flContenido);
		return f instanceof fragMisCirculos && f.getView() != null ? ((fragMisCirculos) f).llCirculos : null;
	}

	static View Tarjeta(ActPrincipal act, String sCirculo)
	{
		LinearLayout ll = Lista(act);
		for (int i = 0; ll != null && i < ll.getChildCount(); i++)
		{
			TextView lbl = (TextView) ll.getChildAt(i).findViewById(R.id.lblNombre);
			// Card titles read "<prefix>: <name>". Matching on ": " plus the name keeps "Casa"
			// from matching a card titled "...: Mi Casa". Children without lblNombre, such as the
			// no-circles label, are skipped.
			if (lbl != null && lbl.getText().toString().endsWith(": " + sCirculo)) return ll.getChildAt(i);
		}
		return null;
	}

	static String Texto(View v, int iId)
	{
		return ((TextView) v.findViewById(iId)).getText().toString();
	}

	/** Taps the circle's card and opens the settings screen the list asked for. */
	static ActConfiguracionDeCirculo AbrirCirculo(ActPrincipal act, String sCirculo)
	{
		Tarjeta(act, sCirculo).performClick();
		// The list starts the settings screen for a result. The test keeps this intent so it can
		// later hand the result back with receiveResult.
		Intent oIntent = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(ActConfiguracionDeCirculo.class.getName(), oIntent.getComponent().getClassName());
		// Building the activity from the same intent keeps the extras that tell it which circle to
		// show.
		return Robolectric.buildActivity(ActConfiguracionDeCirculo.class, oIntent).setup().get();
	}

	static AlertDialog UltimoDialogo()
	{
		// Fails with a ClassCastException if the latest dialog is not an AppCompat AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Depth-first search that returns the first EditText found; the input dialogs used here hold a
	 * single box.
	 */
	static EditText BuscarEditText(View v)
	{
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				EditText e = BuscarEditText(((ViewGroup) v).getChildAt(i));
				if (e != null) return e;
			}
		return null;
	}

	/** Types the text into the open input box and presses its OK button. */
	static void Responder(String sTexto)
	{
		AlertDialog d = UltimoDialogo();
		// The box is searched from the decor view because it is not reachable by a known id.
		BuscarEditText(d.getWindow().getDecorView()).setText(sTexto);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static String Titulo(AlertDialog d)
	{
		// Uses the AppCompat title id, because these are support AlertDialogs.
		return ((TextView) d.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
	}

	/** The device row of the settings screen for a device id, or null. */
	static View Fila(ActConfiguracionDeCirculo c, String sId)
	{
		for (int i = 0; i < c.llDispositivos.getChildCount(); i++)
		{
			// Device rows are tagged with their clsDispositivo; any child with another tag is
			// skipped.
			Object o = c.llDispositivos.getChildAt(i).getTag();
			if (o instanceof clsDispositivo && ((clsDispositivo) o).sDeviceId.equals(sId)) return c.llDispositivos.getChildAt(i);
		}
		return null;
	}

	/** A picture in the app's files, as the gallery would hand it over. */
	static Uri Imagen(Context oContexto, int iAncho, int iAlto) throws Exception
	{
		// The file name is always the same, so each call overwrites the previous picture.
		File f = new File(oContexto.getCacheDir(), "galeria.png");
		Bitmap bmp = Bitmap.createBitmap(iAncho, iAlto, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF3080C0);
		FileOutputStream out = new FileOutputStream(f);
		// PNG is lossless and ignores the quality value.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		// The stream is closed before the Uri is returned, so the file is complete when the app
		// reads it.
		out.close();
		return Uri.fromFile(f);
	}

	/** From the circle's settings: open its image, pick a picture, and get to the crop screen. */
	Intent ElegirImagen(ActConfiguracionDeCirculo c, ActMostrarImagenDeCirculo[] aImagen) throws Exception
	{
		// Settings start the image screen as a plain activity, while the image screen starts the
		// chooser for a result.
		c.imgCambiarFoto.performClick();
		Intent oIntent = shadowOf(c).getNextStartedActivity();
		assertEquals(ActMostrarImagenDeCirculo.class.getName(), oIntent.getComponent().getClassName());
		final ActMostrarImagenDeCirculo oImagen = Robolectric.buildActivity(ActMostrarImagenDeCirculo.class, oIntent).setup().get();
		aImagen[0] = oImagen;
		oImagen.imgCambiarImagen.performClick();
		Intent oGaleria = shadowOf(oImagen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, oGaleria.getAction());
		// The chooser's answer is the file Uri of an 800x600 picture.
		shadowOf(oImagen).receiveResult(oGaleria, Activity.RESULT_OK, new Intent().setData(Imagen(app, 800, 600)));
		// The copy runs on a worker thread, which then starts the crop screen.
		clsEntornoDePrueba.EsperarA(() -> shadowOf(oImagen).peekNextStartedActivityForResult() != null
				&& CropImage.class.getName().equals(shadowOf(oImagen).peekNextStartedActivityForResult().intent.getComponent().getClassName()), 15);
		// Unlike peek, get consumes the started activity, so later checks only see what starts
		// afterwards.
		return shadowOf(oImagen).getNextStartedActivityForResult().intent;
	}

	//================ LA LISTA =======================================================================
	@Test
	public void LaListaMuestraCadaCirculoConSusDispositivosYSuPropietario() throws Exception
	{
		// Ana registers Familia first and owns it; YO joins with the same password. YO creates
		// Trabajo, so YO owns that one.
		clsEntornoDePrueba.OtroDispositivo("ana", "Ana", "Familia", "1234");
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Familia", "1234");
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Trabajo", "abcd");
		ActPrincipal act = AbrirMisCirculos();

		// There is one card per circle, not per member.
		assertEquals(2, Lista(act).getChildCount());
		View vFamilia = Tarjeta(act, "Familia");
		// Member aliases are joined with " & ".
		assertEquals(app.getString(R.string.Dispositivos) + ": Ana & Yo", Texto(vFamilia, R.id.lblDispositivos));
		assertEquals(app.getString(R.string.Propietario) + ": Ana", Texto(vFamilia, R.id.lblPropietario));
		// When the owner is this device, the R.string.Tu mark follows in brackets.
		assertEquals(app.getString(R.string.Propietario) + ": Yo (" + app.getString(R.string.Tu) + ")", Texto(Tarjeta(act, "Trabajo"), R.id.lblPropietario));
	}

	@Test
	public void SinCirculosOfreceCrearOUnirseYElBotonReiniciaLaAppEnLosCirculos() throws Exception
	{
		// YO is registered in no circle, so the list holds only the no-circles label.
		Registrar(YO, "Yo");
		ActPrincipal act = AbrirMisCirculos();
		fragMisCirculos f = (fragMisCirculos) act.getSupportFragmentManager().findFragmentById(R.id.flContenido);

		// With no circles, the list's first child is a plain TextView rather than a card.
		TextView lblSinCirculos = (TextView) Lista(act).getChildAt(0);
		assertEquals(app.getString(R.string.SinCirculos), lblSinCirculos.getText().toString());
		lblSinCirculos.performClick();
		assertEquals(ActCrearOUnirseAGrupo.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());

		f.getView().findViewById(R.id.fabAnadirCirculo).performClick();
		Intent oAnadir = shadowOf(act).getNextStartedActivity();
		assertEquals(ActCrearOUnirseAGrupo.class.getName(), oAnadir.getComponent().getClassName());
		// RESULT_OK from create-or-join finishes ActPrincipal and starts it again on the circles
		// list. The restart is posted, hence the clock advance before the checks.
		shadowOf(act).receiveResult(oAnadir, Activity.RESULT_OK, null);
		clsEntornoDePrueba.AvanzarReloj(100);

		assertTrue(act.isFinishing());
		Intent oReinicio = shadowOf(act).getNextStartedActivity();
		assertEquals(ActPrincipal.class.getName(), oReinicio.getComponent().getClassName());
		assertEquals("MostrarCirculos", oReinicio.getStringExtra("sExtra"));
	}

	//================ CONFIGURACIÓN DE UN CÍRCULO ====================================================
	@Test
	public void RenombrarElCirculoYQuitarUnDispositivoCambianElServidorYLaLista() throws Exception
	{
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Familia", "1234");
		clsEntornoDePrueba.OtroDispositivo("ana", "Ana", "Familia", "1234");
		final ActPrincipal act = AbrirMisCirculos();
		final ActConfiguracionDeCirculo c = AbrirCirculo(act, "Familia");

		c.imgCambiarNombreDeCirculo.performClick();
		// The rename box comes pre-filled with the current name.
		assertEquals("Familia", BuscarEditText(UltimoDialogo().getWindow().getDecorView()).getText().toString());
		Responder("Casa");
		// The progress dialog is cleared only after the server has answered. The wait covers both
		// the list card and the settings title.
		clsEntornoDePrueba.EsperarA(() -> Tarjeta(act, "Casa") != null && c.lblNombre.getText().toString().equals("Casa") && c.prgdlg == null, 15);
		assertNotNull(CirculoDelServidor("Casa"));
		assertNull(CirculoDelServidor("Familia"));

		// Then a device is removed, and the list shows it gone once the settings close
		Fila(c, "ana").findViewById(R.id.imgEliminar).performClick();
		UltimoDialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clsEntornoDePrueba.EsperarA(() -> Fila(c, "ana") == null, 15);
		// Without this result the list is not reloaded and would still show Ana.
		shadowOf(act).receiveResult(c.getIntent(), Activity.RESULT_OK, null);
		// Runs work already posted to the main thread without moving time on.
		clsEntornoDePrueba.AvanzarReloj(0);
		assertEquals(app.getString(R.string.Dispositivos) + ": Yo", Texto(Tarjeta(act, "Casa"), R.id.lblDispositivos));
	}

	@Test
	public void RenombrarDesdeLaListaYCambiarDePantallaAntesDeLaRespuestaTerminaBien() throws Exception
	{
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Familia", "1234");
		ActPrincipal act = AbrirMisCirculos();
		final fragMisCirculos f = (fragMisCirculos) act.getSupportFragmentManager().findFragmentById(R.id.flContenido);
		// The server is held until the user has dismissed the wait and gone to another screen.
		java.lang.reflect.Field oCerrojo = ServidorSoap.class.getDeclaredField("oCerrojo");
		oCerrojo.setAccessible(true);
		synchronized (oCerrojo.get(null))
		{
			f.TareaCambiarNombreDeCirculo(ActPrincipal.cCirculos.get(0), "Casa");
			f.prgdlg.cancel();
			act.SeleccionarElemento("MostrarDispositivos");
			clsEntornoDePrueba.AvanzarReloj(0);
		}
		clsEntornoDePrueba.EsperarA(() -> f.prgdlg == null, 15);
		assertNotNull(CirculoDelServidor("Casa"));
		// The cached circle carries the new name as plain text.
		assertEquals("Casa", ActPrincipal.cCirculos.get(0).sCirculo);
	}

	@Test
	public void UnNombreVacioLargoOConAlmohadillaSeRechazaYSeVuelveAPedirElNombreDelCirculo() throws Exception
	{
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Familia", "1234");
		ActConfiguracionDeCirculo c = AbrirCirculo(AbrirMisCirculos(), "Familia");
		String sTitulo = app.getString(R.string.EscribeNuevoNombreParaCirculo);

		c.imgCambiarNombreDeCirculo.performClick();
		// The names are blank, 31 characters, and containing '#'. Only '#' gets the
		// strange-characters message; the other two get NombreNoValido.
		for (String sNombre : new String[] { "  ", "1234567890123456789012345678901", "Casa#1" })
		{
			Responder(sNombre);
			clsEntornoDePrueba.AvanzarReloj(100);
			String sError = sNombre.contains("#") ? app.getString(R.string.ElimineLosCaracteresExtrañosDelNombre) : app.getString(R.string.NombreNoValido);
			assertEquals(sError, ShadowToast.getTextOfLatestToast());
			// After each rejection the same input box is shown again, so the next name is typed
			// into a fresh dialog.
			assertEquals(sTitulo, Titulo(UltimoDialogo()));
		}
		// None of the rejected names reached the server or the local circle.
		assertNotNull(CirculoDelServidor("Familia"));
		assertEquals("Familia", c.oCirculo.sCirculo);
	}

	@Test
	public void CambiarLaPasswordRechazaLaDemasiadoCortaYGuardaLaNueva() throws Exception
	{
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Familia", "1234");
		final ActConfiguracionDeCirculo c = AbrirCirculo(AbrirMisCirculos(), "Familia");
		final ServidorSoap.Circulo oServidor = CirculoDelServidor("Familia");

		c.imgCambiarPassword.performClick();
		// An empty password is refused locally, with a toast and no server call.
		Responder("");
		clsEntornoDePrueba.AvanzarReloj(100);
		assertEquals(app.getString(R.string.PasswordNoValida), ShadowToast.getTextOfLatestToast());

		// "ab" is sent and refused by the server with the sError_ text; the stored password stays
		// "1234".
		Responder("ab");
		final String sCorta = app.getString(R.string.sError_PasswordDemasiadoCorta);
		clsEntornoDePrueba.EsperarA(() -> sCorta.equals(ShadowToast.getTextOfLatestToast()) && c.prgdlg == null, 15);
		assertEquals("1234", oServidor.sPassword);

		// After a server refusal the box is not reopened, so the button is clicked again.
		c.imgCambiarPassword.performClick();
		Responder("nueva99");
		clsEntornoDePrueba.EsperarA(() -> "nueva99".equals(oServidor.sPassword) && c.prgdlg == null, 15);
	}

	@Test
	public void CompartirLaUbicacionSigueAlServidorYALasPreferenciasYArmaLaAlarma() throws Exception
	{
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Familia", "1234");
		final ActConfiguracionDeCirculo c = AbrirCirculo(AbrirMisCirculos(), "Familia");
		final ServidorSoap.Circulo oServidor = CirculoDelServidor("Familia");
		ShadowAlarmManager oAlarmas = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// A newly joined circle shares this device's location.
		assertTrue(c.chkCompartirLocalizacion.isChecked());

		// Unsharing moves YO to cDeshabilitados and clears the sharing flag in memory and in saved
		// preferences. With no circle sharing, no position alarm stays armed.
		c.chkCompartirLocalizacion.performClick();
		clsEntornoDePrueba.EsperarA(() -> c.prgdlg == null, 20);
		assertTrue(oServidor.cDeshabilitados.contains(YO));
		assertFalse(ActPrincipal.oPreferencias.bHayCirculosCompartiendoUbicacion);
		assertFalse(new clsPreferencias(app).bHayCirculosCompartiendoUbicacion);
		assertTrue(c.oCirculo.cDispositivosDeshabilitados.contains(ActPrincipal.oDispositivoActual));
		assertNull(oAlarmas.getNextScheduledAlarm());
		assertEquals(app.getString(R.string.EsteDispositivoNoComparteSuUbicacionEnEsteCirculo), Texto(Fila(c, YO), R.id.lblPosicion));

		// Sharing again sets the flag and arms the alarm that targets the wakeful position
		// receiver.
		c.chkCompartirLocalizacion.performClick();
		clsEntornoDePrueba.EsperarA(() -> c.prgdlg == null, 20);
		assertTrue(oServidor.cHabilitados.contains(YO));
		assertTrue(new clsPreferencias(app).bHayCirculosCompartiendoUbicacion);
		ShadowAlarmManager.ScheduledAlarm oAlarma = oAlarmas.getNextScheduledAlarm();
		assertEquals(clsRecibidorWakefulDeAlarmaPosicionActual.class.getName(),
				shadowOf(oAlarma.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void SoloElPropietarioQuitaOtroDispositivoDelCirculo() throws Exception
	{
		// YO creates Casa and Ana creates Familia, so YO owns only Casa.
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Casa", "1234");
		clsEntornoDePrueba.OtroDispositivo("ana", "Ana", "Casa", "1234");
		clsEntornoDePrueba.OtroDispositivo("ana", "Ana", "Familia", "1234");
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Familia", "1234");
		clsEntornoDePrueba.OtroDispositivo("luis", "Luis", "Familia", "1234");
		ActPrincipal act = AbrirMisCirculos();

		final ActConfiguracionDeCirculo c = AbrirCirculo(act, "Casa");
		Fila(c, "ana").findViewById(R.id.imgEliminar).performClick();
		UltimoDialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clsEntornoDePrueba.EsperarA(() -> Fila(c, "ana") == null, 15);
		assertFalse(Miembro(CirculoDelServidor("Casa"), "ana"));

		// In Familia, owned by Ana, removing Luis is refused by the server. Luis stays both in the
		// circle and on screen.
		final ActConfiguracionDeCirculo c2 = AbrirCirculo(act, "Familia");
		Fila(c2, "luis").findViewById(R.id.imgEliminar).performClick();
		UltimoDialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final String s044 = app.getString(R.string.sError_DispositivoNoPropietarioDeCirculo);
		clsEntornoDePrueba.EsperarA(() -> s044.equals(ShadowToast.getTextOfLatestToast()) && c2.prgdlg == null, 15);
		assertTrue(Miembro(CirculoDelServidor("Familia"), "luis"));
		assertNotNull(Fila(c2, "luis"));
	}

	@Test
	public void SalirDelCirculoLoQuitaDeLaListaYDelServidor() throws Exception
	{
		clsEntornoDePrueba.OtroDispositivo("ana", "Ana", "Familia", "1234");
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Familia", "1234");
		final ActPrincipal act = AbrirMisCirculos();
		final ActConfiguracionDeCirculo c = AbrirCirculo(act, "Familia");

		// Leaving finishes the settings screen, empties cCirculos and drops YO from the server's
		// circle.
		c.fabSalirDelCirculo.performClick();
		UltimoDialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clsEntornoDePrueba.EsperarA(() -> c.isFinishing(), 15);
		assertTrue(ActPrincipal.cCirculos.isEmpty());
		assertFalse(Miembro(CirculoDelServidor("Familia"), YO));
		// One child remains: the no-circles label.
		clsEntornoDePrueba.EsperarA(() -> Lista(act) != null && Tarjeta(act, "Familia") == null
				&& Lista(act).getChildCount() == 1, 15);
	}

	//================ IMAGEN DEL CÍRCULO =============================================================
	@Test
	public void LaImagenElegidaYRecortadaLlegaAlServidor() throws Exception
	{
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Familia", "1234");
		ActConfiguracionDeCirculo c = AbrirCirculo(AbrirMisCirculos(), "Familia");
		final ServidorSoap.Circulo oServidor = CirculoDelServidor("Familia");
		ActMostrarImagenDeCirculo[] aImagen = new ActMostrarImagenDeCirculo[1];

		Intent oRecorte = ElegirImagen(c, aImagen);
		CropImage oCrop = Robolectric.buildActivity(CropImage.class, oRecorte).setup().get();
		oCrop.findViewById(CropImage.ID_SAVE).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(oCrop).getResultCode());
		shadowOf(aImagen[0]).receiveResult(oRecorte, Activity.RESULT_OK, shadowOf(oCrop).getResultIntent());

		final String sActualizada = app.getString(R.string.ImagenActualizada);
		clsEntornoDePrueba.EsperarA(() -> sActualizada.equals(ShadowToast.getTextOfLatestToast()), 15);
		// The 800x600 picture arrives cropped to 500x500 both on the server and in memory.
		Bitmap bmp = ActPrincipal.DeStringABitmap(oServidor.sImagen);
		assertEquals(500, bmp.getWidth());
		assertEquals(500, bmp.getHeight());
		assertEquals(500, c.oCirculo.bmpImagen.getWidth());
		assertEquals(0, c.imgCabecera.getPaddingTop()); // the default picture's padding goes
	}

	@Test
	public void CancelarElRecorteOUnRecorteIlegibleNoCambianNada() throws Exception
	{
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Familia", "1234");
		ServidorSoap.Circulo oServidor = CirculoDelServidor("Familia");
		// A 100x100 image is uploaded first, so there is an existing image to keep.
		String sImagen = clsGlobalBitmap.DeBitmapAString(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), 50);
		ServidorSoap.Ejecutar("SubirImagenDeCirculo_V10", "sDeviceId", YO, "iCirculo", "" + oServidor.iId, "sBitmap", sImagen);
		ActConfiguracionDeCirculo c = AbrirCirculo(AbrirMisCirculos(), "Familia");
		Bitmap bmpAntes = c.oCirculo.bmpImagen;
		assertNotNull(bmpAntes);
		ActMostrarImagenDeCirculo[] aImagen = new ActMostrarImagenDeCirculo[1];

		Intent oRecorte = ElegirImagen(c, aImagen);
		CropImage oCrop = Robolectric.buildActivity(CropImage.class, oRecorte).setup().get();
		oCrop.findViewById(CropImage.ID_CANCEL).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(oCrop).getResultCode());
		shadowOf(aImagen[0]).receiveResult(oRecorte, Activity.RESULT_CANCELED, shadowOf(oCrop).getResultIntent());
		// Gives any posted work time to run before checking that nothing changed.
		clsEntornoDePrueba.AvanzarReloj(2000);
		assertSame(bmpAntes, c.oCirculo.bmpImagen);

		// A crop answer whose file cannot be decoded keeps the image and uploads nothing.
		File f = new File(oRecorte.getStringExtra(CropImage.IMAGE_PATH));
		FileOutputStream out = new FileOutputStream(f);
		out.write("no es una imagen".getBytes());
		out.close();
		shadowOf(aImagen[0]).receiveResult(oRecorte, Activity.RESULT_OK, new Intent().putExtra(CropImage.IMAGE_PATH, f.getAbsolutePath()));
		clsEntornoDePrueba.AvanzarReloj(100);
		assertEquals(app.getString(R.string.ImagenIlegible), ShadowToast.getTextOfLatestToast());
		assertSame(bmpAntes, c.oCirculo.bmpImagen);
		// The server still holds the image uploaded at the start.
		assertEquals(sImagen, oServidor.sImagen);
	}
}
