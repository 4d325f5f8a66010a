// Stand-in for Firebase's FirebaseMessagingService: the base of the app's receiver of pushed
// messages. The push host (in the FirebaseInstanceId stand-in) creates it and calls onMessageReceived on its
// own worker thread, as the real host does.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/** Used by the push host: gives the service its context and creates it. */
	public final void Adjuntar(Context oContexto)
	{
		attachBaseContext(oContexto);
		onCreate();
	}
}
