// Stand-in for Firebase's FirebaseInstanceIdService: a Service whose onTokenRefresh() runs off
// the main thread when it is started (the push host starts it once the token exists).
package com.google.firebase.iid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service
{
	public void onTokenRefresh()
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		new Thread()
		{
			public void run()
			{
				onTokenRefresh();
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	/** Used by the push host: gives the service its context. */
	public final void Adjuntar(Context oContexto)
	{
		attachBaseContext(oContexto);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
