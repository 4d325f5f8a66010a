package ixvalio.gps.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import eu.janmuller.android.simplecropimage.CropImage;
import servidor.ServidorSoap;

/**
 * Issue 6: the devices list (fragMisDispositivos in ActPrincipal) and a device's photo
 * (ActMostrarImagenAmpliada with CropImage).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DispositivosTest.clsGeocoderDePrueba.class)
public class DispositivosTest
{
	static final String YO = clsEntornoDePrueba.sDeviceId;

	/** Every position is in "Calle Mayor 1" (Robolectric's own Geocoder keeps answers per instance). */
	@Implements(Geocoder.class)
	public static class clsGeocoderDePrueba
	{
		/**
		 * Reporting the Geocoder as present makes the list ask it for addresses.
		 */
		@Implementation
		protected static boolean isPresent() { return true; }

		@Implementation
		protected List<Address> getFromLocation(double dLatitud, double dLongitud, int iMaximo)
		{
			Address oAddress = new Address(Locale.getDefault());
			oAddress.setAddressLine(0, "Calle Mayor 1");
			List<Address> c = new ArrayList<Address>();
			c.add(oAddress);
			return c;
		}
	}

	Application app;

	@Before
	public void Preparar()
	{
		app = clsEntornoDePrueba.Preparar();
	}

	/** Another phone reports a position taken lMinutos ago, with its location providers. */
	static void Posicion(String sId, long lMinutos, int iLocationProviders)
	{
		// Time lMinutos before now, as yyyyMMddHHmmss. For example, 10 gives a position ten
		// minutes old, and 8*24*60 = 11520 minutes is eight days.
		String sLocal = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(System.currentTimeMillis() - lMinutos * 60000));
		ServidorSoap.Ejecutar("ActualizarPosicion_V13", "sDeviceId", sId, "lFechaHoraUniversal", sLocal, "sLatitud", "40.4",
				"sLongitud", "-3.7", "iPrecision", "10", "iVelocidad", "0", "iBateria", "80", "iLocationProviders", "" + iLocationProviders,
				"iMinutosEntrePosiciones", "5", "iDatosActivados", "1", "sExtra", "");
	}

	ActPrincipal AbrirMisDispositivos() throws Exception
	{
		final ActPrincipal act = Robolectric.buildActivity(ActPrincipal.class,
				new Intent(app, ActPrincipal.class).putExtra("sExtra", "MostrarDispositivos")).setup().get();
		clsEntornoDePrueba.EsperarA(() -> Lista(act) != null, 15);
		return act;
	}

	static LinearLayout Lista(ActPrincipal act)
	{
		Fragment f = act.getSupportFragmentManager().findFragmentById(R.id.flContenido);
		return f instanceof fragMisDispositivos && f.getView() != null ? ((fragMisDispositivos) f).llDispositivos : null;
	}

	static View Fila(ActPrincipal act, String sId)
	{
		LinearLayout ll = Lista(act);
		// Expects the list to be shown and every child tagged with a clsDispositivo; otherwise it
		// throws.
		for (int i = 0; i < ll.getChildCount(); i++)
			if (((clsDispositivo) ll.getChildAt(i).getTag()).sDeviceId.equals(sId)) return ll.getChildAt(i);
		return null;
	}

	static TextView Etiqueta(View v, int iId)
	{
		return (TextView) v.findViewById(iId);
	}

	static Bitmap Foto(View vFila)
	{
		// Throws if the photo is not a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) vFila.findViewById(R.id.imgFoto)).getDrawable()).getBitmap();
	}

	/** Taps this device's photo in the list and opens the enlarged photo it asks for. */
	static ActMostrarImagenAmpliada AbrirFoto(ActPrincipal act, Intent[] aPeticion)
	{
		Fila(act, YO).findViewById(R.id.imgFoto).performClick();
		aPeticion[0] = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(ActMostrarImagenAmpliada.class.getName(), aPeticion[0].getComponent().getClassName());
		// The photo screen is asked for by device id, and its title shows the alias.
		assertEquals(YO, aPeticion[0].getStringExtra("sDeviceId"));
		ActMostrarImagenAmpliada oFoto = Robolectric.buildActivity(ActMostrarImagenAmpliada.class, aPeticion[0]).setup().get();
		assertEquals("Yo", oFoto.lblTitulo.getText().toString());
		return oFoto;
	}

	/** Answers the gallery with a picture and waits for the crop screen the photo screen starts. */
	Intent Recorte(final ActMostrarImagenAmpliada oFoto) throws Exception
	{
		Intent oGaleria = shadowOf(oFoto).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, oGaleria.getAction());
		// A 600x900 portrait picture, so the crop must bring a non-square image to a square.
		shadowOf(oFoto).receiveResult(oGaleria, Activity.RESULT_OK, new Intent().setData(CirculosTest.Imagen(app, 600, 900)));
		final ComponentName oCrop = new ComponentName(app, CropImage.class);
		clsEntornoDePrueba.EsperarA(() -> shadowOf(oFoto).peekNextStartedActivityForResult() != null
				&& oCrop.equals(shadowOf(oFoto).peekNextStartedActivityForResult().intent.getComponent()), 15);
		return shadowOf(oFoto).getNextStartedActivityForResult().intent;
	}

	//================ LA LISTA =======================================================================
	@Test
	public void LaListaMuestraCadaDispositivoConFotoPosicionAvisosYCirculos() throws Exception
	{
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Familia", "1234");
		clsEntornoDePrueba.OtroDispositivo("ana", "Ana", "Familia", "1234");
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Trabajo", "abcd");
		// Only YO reports version data. YO's version warning stays hidden, while Ana's is shown.
		ServidorSoap.Ejecutar("ActualizarDatosDeVersion_V12", "sDeviceId", YO, "iVersion", "1", "sIdioma", "es", "iVersionAndroid", "35", "sMarcaModelo", "x");
		String sImagen = clsGlobalBitmap.DeBitmapAString(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888), 50);
		ServidorSoap.Ejecutar("SubirImagenDeDispositivo_V10", "sDeviceId", "ana", "sDeviceIdASubir", "ana", "sBitmap", sImagen);
		// Ana's position is 10 minutes old with providers 2, giving the GPS-only warning. YO's is
		// eight days old with providers 1, shown as unknown and with no providers warning.
		Posicion("ana", 10, 2);
		Posicion(YO, 8 * 24 * 60, 1);
		ActPrincipal act = AbrirMisDispositivos();

		assertEquals(2, Lista(act).getChildCount());
		View vYo = Fila(act, YO);
		View vAna = Fila(act, "ana");
		assertEquals("Yo (" + app.getString(R.string.Tu) + ")", Etiqueta(vYo, R.id.lblNombre).getText().toString());
		assertEquals("Ana", Etiqueta(vAna, R.id.lblNombre).getText().toString());
		// The row shows the very bitmap cached for the device.
		assertSame(ActPrincipal.BuscarDispositivo("ana").bmpImagen, Foto(vAna));

		assertEquals(app.getString(R.string.UltimaPosicion) + ": " + app.getString(R.string.Desconocido), Etiqueta(vYo, R.id.lblHoraPosicion).getText().toString());
		assertEquals("Calle Mayor 1", Etiqueta(vAna, R.id.lblPosicion).getText().toString());
		assertFalse(Etiqueta(vAna, R.id.lblHoraPosicion).getText().toString().contains(app.getString(R.string.Desconocido)));

		assertEquals(View.GONE, Etiqueta(vYo, R.id.lblLocationProviders).getVisibility());
		assertEquals(View.GONE, Etiqueta(vYo, R.id.lblVersion).getVisibility());
		assertEquals(String.format(app.getString(R.string.VersionAntiguaEnDispositivoDebeActualizarse), "Ana"), Etiqueta(vAna, R.id.lblVersion).getText().toString());
		TextView lblAviso = Etiqueta(vAna, R.id.lblLocationProviders);
		assertEquals(String.format(app.getString(R.string.LocationProviderSoloGps), "Ana") + " " + app.getString(R.string.MasInfoConParentesis), lblAviso.getText().toString());

		assertEquals(app.getString(R.string.Circulos) + ": Familia & Trabajo", Etiqueta(vYo, R.id.lblCirculos).getText().toString());
		assertEquals(app.getString(R.string.Circulo) + ": Familia", Etiqueta(vAna, R.id.lblCirculos).getText().toString());

		// Tapping the warning opens ActMostrarInfo with the short text and the detail, separated
		// by a blank line.
		lblAviso.performClick();
		assertEquals(ActMostrarInfo.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(String.format(app.getString(R.string.LocationProviderSoloGps), "Ana") + "\n\n"
				+ String.format(app.getString(R.string.LocationProviderDetalle), "Ana"), ActMostrarInfo.sTexto);
	}

	//================ LA FOTO DEL DISPOSITIVO ========================================================
	@Test
	public void LaFotoRecortadaLlegaAlServidorALaListaYALaCabecera() throws Exception
	{
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Familia", "1234");
		final ActPrincipal act = AbrirMisDispositivos();
		Intent[] aPeticion = new Intent[1];
		final ActMostrarImagenAmpliada oFoto = AbrirFoto(act, aPeticion);

		oFoto.imgFoto.performClick();
		Intent oRecorte = Recorte(oFoto);
		CropImage oCrop = Robolectric.buildActivity(CropImage.class, oRecorte).setup().get();
		oCrop.findViewById(CropImage.ID_SAVE).performClick();
		shadowOf(oFoto).receiveResult(oRecorte, Activity.RESULT_OK, shadowOf(oCrop).getResultIntent());

		final ServidorSoap.Dispositivo oServidor = ServidorSoap.ObtenerDispositivo(YO);
		// Waits for the upload to reach the server and for the progress dialog to be cleared.
		clsEntornoDePrueba.EsperarA(() -> oServidor.sImagen.length() > 0 && oFoto.prgdlg == null, 15);
		Bitmap bmp = ActPrincipal.oDispositivoActual.bmpImagen;
		assertEquals(500, bmp.getWidth());
		assertEquals(500, ActPrincipal.DeStringABitmap(oServidor.sImagen).getHeight());
		// The header shows the same bitmap object as the current device.
		assertSame(bmp, ((BitmapDrawable) act.imgDispositivo.getDrawable()).getBitmap());

		oFoto.finish();
		// Handing back the photo screen's result refreshes this device's row.
		shadowOf(act).receiveResult(aPeticion[0], shadowOf(oFoto).getResultCode(), null);
		assertSame(bmp, Foto(Fila(act, YO)));
	}

	@Test
	public void SinPermisoDeLecturaSePideAntesYCancelarElRecorteNoCambiaNada() throws Exception
	{
		clsEntornoDePrueba.OtroDispositivo(YO, "Yo", "Familia", "1234");
		// Without read permission, tapping change shows an explanation first and starts no
		// chooser.
		shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ActPrincipal act = AbrirMisDispositivos();
		ActMostrarImagenAmpliada oFoto = AbrirFoto(act, new Intent[1]);

		oFoto.imgCambiarImagen.performClick();
		assertNull(shadowOf(oFoto).peekNextStartedActivityForResult());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clsEntornoDePrueba.AvanzarReloj(0);
		assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(oFoto).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// The request code is 123, and 0 is PackageManager.PERMISSION_GRANTED; the chooser starts
		// after this.
		oFoto.onRequestPermissionsResult(123, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { 0 });

		Intent oRecorte = Recorte(oFoto);
		CropImage oCrop = Robolectric.buildActivity(CropImage.class, oRecorte).setup().get();
		oCrop.findViewById(CropImage.ID_CANCEL).performClick();
		shadowOf(oFoto).receiveResult(oRecorte, shadowOf(oCrop).getResultCode(), shadowOf(oCrop).getResultIntent());
		clsEntornoDePrueba.AvanzarReloj(2000);
		// The device had no photo before and has none after the cancelled crop.
		assertNull(ActPrincipal.oDispositivoActual.bmpImagen);
		assertEquals("", ServidorSoap.ObtenerDispositivo(YO).sImagen);
	}
}
