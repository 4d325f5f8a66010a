// Stand-in for Firebase's FirebaseInstanceId and its push host: hands out this app instance's push
// token (one per process, made here instead of by Google's servers). On its first use it starts
// the host, as Firebase does when the app starts: it gives the token to the app's
// FirebaseInstanceIdService (com.google.firebase.INSTANCE_ID_EVENT) and long-polls the stand-in
// server (setting ixvalio.servidor, GET /fcm?token=...) for the messages pushed to this token,
// each a line of #key=value# with URL-encoded values, which it delivers to the app's
// FirebaseMessagingService (com.google.firebase.MESSAGING_EVENT).
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId oInstancia = new FirebaseInstanceId();
	private static volatile Context oContexto;
	private static Thread oHilo;
	private final String sToken = "token-" + UUID.randomUUID();

	public static FirebaseInstanceId getInstance()
	{
		try
		{
			// The running app (the host knows it; the real SDK is given it at the app's start)
			oContexto = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		}
		catch (Exception ex)
		{
		}
		synchronized (FirebaseInstanceId.class)
		{
			if (oHilo == null && oContexto != null)
			{
				final Object oServicio = Crear("com.google.firebase.INSTANCE_ID_EVENT");
				if (oServicio instanceof FirebaseInstanceIdService)
				{
					new Thread()
					{
						public void run()
						{
							((FirebaseInstanceIdService) oServicio).onTokenRefresh();
						}
					}.start();
				}
				oHilo = new Thread()
				{
					public void run()
					{
						Escuchar();
					}
				};
				oHilo.setDaemon(true);
				oHilo.start();
			}
		}
		return oInstancia;
	}

	/**
	 * Always returns the token at once, unlike Firebase's getToken, which can give null before a
	 * token exists.
	 */
	public String getToken()
	{
		return sToken;
	}

	/** Creates the app's service that answers the action, with the app as its context. */
	private static Object Crear(String sAccion)
	{
		Context oContextoActual = oContexto;
		Intent oIntent = new Intent(sAccion).setPackage(oContextoActual.getPackageName());
		for (ResolveInfo oInfo : oContextoActual.getPackageManager().queryIntentServices(oIntent, 0))
		{
			try
			{
				// Makes a new object on each call and never runs onCreate, unlike Android, which
				// keeps the service and drives its lifecycle.
				Object oServicio = Class.forName(oInfo.serviceInfo.name).newInstance();
				if (oServicio instanceof FirebaseMessagingService) ((FirebaseMessagingService) oServicio).Adjuntar(oContextoActual);
				if (oServicio instanceof FirebaseInstanceIdService) ((FirebaseInstanceIdService) oServicio).Adjuntar(oContextoActual);
				return oServicio;
			}
			catch (Exception ex)
			{
				return null;
			}
		}
		return null;
	}

	private static void Escuchar()
	{
		while (true)
		{
			String sServidor = System.getProperty("ixvalio.servidor");
			try
			{
				if (sServidor == null) { Thread.sleep(1000); continue; }
				HttpURLConnection oConexion = (HttpURLConnection) new URL(sServidor + "/fcm?token="
						+ oInstancia.sToken).openConnection();
				oConexion.setConnectTimeout(2000);
				oConexion.setReadTimeout(5000);
				BufferedReader oLector = new BufferedReader(new InputStreamReader(oConexion.getInputStream(), "UTF-8"));
				String sLinea;
				while ((sLinea = oLector.readLine()) != null)
				{
					if (!sLinea.startsWith("#")) continue;
					Map<String, String> cDatos = new HashMap<String, String>();
					for (String sPar : sLinea.split("#"))
					{
						int i = sPar.indexOf('=');
						if (i > 0) cDatos.put(sPar.substring(0, i), URLDecoder.decode(sPar.substring(i + 1), "UTF-8"));
					}
					Object oServicio = Crear("com.google.firebase.MESSAGING_EVENT");
					if (oServicio instanceof FirebaseMessagingService)
						((FirebaseMessagingService) oServicio).onMessageReceived(new RemoteMessage(cDatos));
				}
				oLector.close();
			}
			catch (Exception ex)
			{
				try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
			}
		}
	}
}
