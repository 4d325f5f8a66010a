// Stand-in for Firebase's FirebaseInstanceId: hands out this app instance's push token (one per
// process, made here instead of by Google's servers).
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId oInstancia = new FirebaseInstanceId();
	private final String sToken = "token-" + UUID.randomUUID();

	public static FirebaseInstanceId getInstance()
	{
		return oInstancia;
	}

	public String getToken()
	{
		return sToken;
	}
}
