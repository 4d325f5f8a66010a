package ixvalio.gps.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InicioTest
{
	Application app;

	@Before
	public void Preparar()
	{
		app = clsEntornoDePrueba.Preparar();
	}

	@Test
	public void ElLanzadorAbreLaPrincipalYEstaMuestraLaEulaEnElPrimerUso()
	{
		clsGlobalSharedPreferences.GuardarValor(app, "bEula", false);
		ActSplashActivity oSplash = Robolectric.buildActivity(ActSplashActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Intent oSiguiente = shadowOf(oSplash).getNextStartedActivity();
		assertEquals(ActPrincipal.class.getName(), oSiguiente.getComponent().getClassName());
		assertTrue(oSplash.isFinishing());

		ActPrincipal oPrincipal = Robolectric.buildActivity(ActPrincipal.class, oSiguiente).setup().get();
		assertEquals(ActMostrarEula.class.getName(), shadowOf(oPrincipal).getNextStartedActivity().getComponent().getClassName());
	}
}
