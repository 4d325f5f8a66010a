// Stand-in for the Firebase push host, started with the app like Firebase's own init provider.
// It hands the token to the app's FirebaseInstanceIdService (com.google.firebase.INSTANCE_ID_EVENT)
// and long-polls the stand-in server (setting ixvalio.servidor, GET /fcm?token=...) for the
// messages pushed to this token, each a line of #key=value# with URL-encoded values, which it
// delivers to the app's FirebaseMessagingService (com.google.firebase.MESSAGING_EVENT).
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class FirebaseInitProvider extends ContentProvider
{
	private static volatile Context oContexto;
	private static Thread oHilo;

	@Override
	public boolean onCreate()
	{
		oContexto = getContext().getApplicationContext();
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
		synchronized (FirebaseInitProvider.class)
		{
			if (oHilo == null)
			{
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
		return true;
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
						+ FirebaseInstanceId.getInstance().getToken()).openConnection();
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

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }

	@Override
	public String getType(Uri uri) { return null; }

	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
