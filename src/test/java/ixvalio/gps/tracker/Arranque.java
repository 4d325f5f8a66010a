package ixvalio.gps.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.net.Socket;

import servidor.ServidorSoap;

/**
 * The start command (README): runs the app as its host would, with the stand-in server (started
 * here on port 8765 when none answers there). It launches ActSplashActivity with the launcher
 * intent, follows each activity started from there, prints the texts of the screen in front and
 * writes a picture of it to target/pantalla.png. Not part of the test command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque
{
	@Test
	public void Arrancar() throws Exception
	{
		int iPuerto = Integer.parseInt(System.getProperty("ixvalio.puerto", "8765"));
		try { new Socket("127.0.0.1", iPuerto).close(); }
		catch (Exception ex) { ServidorSoap.Iniciar(iPuerto); }
		System.setProperty("ixvalio.servidor", "http://127.0.0.1:" + iPuerto);
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "arranque");

		Intent oIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), ActSplashActivity.class.getName());
		Activity oDelante = null;
		while (oIntent != null)
		{
			Activity oActividad = Robolectric.buildActivity(Class.forName(oIntent.getComponent().getClassName()).asSubclass(Activity.class), oIntent).setup().get();
			System.out.println("Abierta: " + oActividad.getClass().getSimpleName());
			for (int i = 0; i < 50; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100); }
			if (!oActividad.isFinishing()) oDelante = oActividad;
			oIntent = shadowOf(oActividad).getNextStartedActivity();
		}
		System.out.println("En pantalla: " + oDelante.getClass().getSimpleName());
		View oVista = oDelante.getWindow().getDecorView();
		ImprimirTextos(oVista);
		Bitmap bmp = Bitmap.createBitmap(Math.max(oVista.getWidth(), 1), Math.max(oVista.getHeight(), 1), Bitmap.Config.ARGB_8888);
		oVista.draw(new Canvas(bmp));
		FileOutputStream oFichero = new FileOutputStream("target/pantalla.png");
		bmp.compress(Bitmap.CompressFormat.PNG, 100, oFichero);
		oFichero.close();
		System.out.println("Imagen: target/pantalla.png");
	}

	void ImprimirTextos(View oVista)
	{
		if (oVista.getVisibility() != View.VISIBLE) return;
		if (oVista instanceof TextView && ((TextView) oVista).getText().length() > 0)
			System.out.println("  " + ((TextView) oVista).getText());
		if (oVista instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) oVista).getChildCount(); i++) ImprimirTextos(((ViewGroup) oVista).getChildAt(i));
	}
}
