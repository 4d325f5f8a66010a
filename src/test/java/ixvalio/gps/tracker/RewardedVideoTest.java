package ixvalio.gps.tracker;

import static ixvalio.gps.tracker.clsEntornoDePrueba.EsperarA;
import static ixvalio.gps.tracker.clsEntornoDePrueba.sDeviceId;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import servidor.ServidorSoap;

@RunWith(RobolectricTestRunner.class)
public class RewardedVideoTest
{
	Application app;

	@Before
	public void Preparar()
	{
		app = clsEntornoDePrueba.Preparar();
	}

	ActRewardedVideo Abrir(Intent oIntent)
	{
		return Robolectric.buildActivity(ActRewardedVideo.class, oIntent).setup().get();
	}

	@Test
	public void ElVideoVistoSeInformaAlServidorYLaPantallaSeCierra() throws Exception
	{
		// Debug mode loads the test ad unit.
		clsPreferencias p = new clsPreferencias(app);
		// Saved before the screen opens, because the ad unit is chosen when the screen is created.
		p.bModoDebug = true;
		p.Salvar();
		ActRewardedVideo a = Abrir(new Intent(app, ActRewardedVideo.class).putExtra("iDiasRewardedVideo", 7));
		assertEquals(String.format(app.getString(R.string.VerVideoPromocionalDias), 7), a.rewardDaysLabel.getText().toString());
		// The main looper is idled so the ad load callback runs before the button is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.watchVideoButton.isEnabled());
		assertEquals(app.getString(R.string.VerVideoPromocional), a.watchVideoButton.getText().toString());
		a.onBackPressed();
		assertFalse(a.isFinishing());  // Back is blocked until the video is watched

		a.watchVideoButton.performClick();
		EsperarA(a::isFinishing, 15);
		assertEquals(1, ServidorSoap.ObtenerInformesDeRewardedVideo().size());
		// The report is text fields in "#name=value" form. Only the prefix is fixed.
		assertTrue(ServidorSoap.ObtenerInformesDeRewardedVideo().get(0).startsWith("#sDeviceId=" + sDeviceId + "#sTipo=Visto#"));
	}

	@Test
	public void UnaCargaFallidaMuestraElErrorLoInformaYDejaSalir() throws Exception
	{
		// The next load fails with code 3. The button must show it as "Error 3", and the report
		// must carry iError=3.
		RewardedVideoAd.failNextLoad(3);
		ActRewardedVideo a = Abrir(new Intent(app, ActRewardedVideo.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Error 3", a.watchVideoButton.getText().toString());
		EsperarA(() -> ServidorSoap.ObtenerInformesDeRewardedVideo().size() == 1, 15);
		assertTrue(ServidorSoap.ObtenerInformesDeRewardedVideo().get(0).startsWith("#sDeviceId=" + sDeviceId + "#sTipo=Error#iError=3#"));
		a.onBackPressed();
		// Unlike the watched case, a failed load lets Back close the screen.
		assertTrue(a.isFinishing());
	}
}
