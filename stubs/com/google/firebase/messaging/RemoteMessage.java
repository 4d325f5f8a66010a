// Stand-in for Firebase's RemoteMessage: the data of one pushed message.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage
{
	private final Map<String, String> cDatos;

	public RemoteMessage(Map<String, String> cDatos)
	{
		this.cDatos = cDatos;
	}

	public Map<String, String> getData()
	{
		// The map is returned exactly as given, so a null map comes back as null. Firebase's
		// getData never returns null.
		return cDatos;
	}
}
