package ixvalio.gps.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import servidor.ServidorSoap;

/**
 * What every test starts from: the stand-in server running (clean) and the app pointed at it,
 * this device's id, the EULA accepted and the permissions granted, and ActPrincipal's static
 * state cleared.
 */
class clsEntornoDePrueba
{
	static final String sDeviceId = "dispositivo1";

	static Application Preparar()
	{
		// A load (or a history's final selection) that an earlier test left running ends first,
		// and its messages go nowhere
		ActPrincipal.handlerAux = null;
		// Only threads running code of those two classes are waited for, each for up to 60 s; the
		// break means each thread is waited for once, at its first matching frame.
		for (Thread oHilo : Thread.getAllStackTraces().keySet())
			for (StackTraceElement oMarco : oHilo.getStackTrace())
				if ((oMarco.getClassName().startsWith(ActPrincipal.class.getName())
						|| oMarco.getClassName().startsWith(fragMapaHistorico.class.getName())) && oHilo != Thread.currentThread())
				{
					// The main looper runs meanwhile: a history load waits for it after each marker
					for (long lFin = System.currentTimeMillis() + 60000; oHilo.isAlive() && System.currentTimeMillis() < lFin; )
					{
						shadowOf(Looper.getMainLooper()).idle();
						try { oHilo.join(50); } catch (InterruptedException ex) { }
					}
					break;
				}
		// Messages those threads posted before ending run now, before the statics below are reset.
		shadowOf(Looper.getMainLooper()).idle();
		ServidorSoap.Reiniciar();
		// The app is pointed at whatever port Iniciar returns.
		System.setProperty("ixvalio.servidor", "http://127.0.0.1:" + ServidorSoap.Iniciar(0));
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, sDeviceId);
		clsGlobalSharedPreferences.GuardarValor(app, "bEula", true);
		// The battery state a phone always has (a sticky broadcast)
		app.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
				.putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.GET_ACCOUNTS);
		// These are reset so that no test sees state left by an earlier one.
		ActPrincipal.oPreferencias = null;
		ActPrincipal.cDispositivos = null;
		ActPrincipal.cCirculos = null;
		ActPrincipal.oDispositivoActual = null;
		ActPrincipal.handlerAux = null;
		ActPrincipal.oFragmentoActual = null;
		ActPrincipal.sPosicionActual = "";
		return app;
	}

	/** Runs the main looper and waits (up to iSegundos) until the condition holds. */
	static void EsperarA(Callable<Boolean> oCondicion, int iSegundos) throws Exception
	{
		// The 1000L keeps the product a long; 3 s gives a deadline 3000 ms ahead.
		long lFin = System.currentTimeMillis() + iSegundos * 1000L;
		// The condition is always checked at least once, even for iSegundos 0, and each check
		// follows an idle and comes before the deadline test.
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (oCondicion.call()) return;
			if (System.currentTimeMillis() > lFin) throw new AssertionError("La condición no se cumplió en " + iSegundos + " s");
			Thread.sleep(50);
		}
	}

	/** Lets posted and delayed main-looper work run, as time passing would. */
	static void AvanzarReloj(long lMilisegundos)
	{
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(lMilisegundos));
	}

	/** The stand-in server plays another phone: registers it and puts it in a circle. */
	static void OtroDispositivo(String sId, String sAlias, String sCirculo, String sPassword)
	{
		ServidorSoap.Ejecutar("RegistrarDispositivo_V10", "sDeviceId", sId, "sAlias", clsGlobal.EncodeText(sAlias), "sCuenta", "");
		String rc = ServidorSoap.Ejecutar("UnirseACirculo_V10", "sCirculo", sCirculo, "sPassword", sPassword, "sDeviceId", sId);
		// Only an answer starting with 042 leads to registering the circle, by this same device;
		// any other answer is left as it is.
		if (rc.startsWith("042"))
			ServidorSoap.Ejecutar("RegistrarCirculo_V10", "sCirculo", sCirculo, "sPassword", sPassword, "sDeviceId", sId);
	}
}
