/*
 * Stand-in for the push service's instance-ID client, whose real token needs the vendor's
 * servers: it issues a random ID and a random token per install, kept in the app's preferences
 * until the app data is cleared.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

	private static final String PREFS = "instance_id_standin";
	private static FirebaseInstanceId instance;

	private final SharedPreferences prefs;

	private FirebaseInstanceId(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static synchronized FirebaseInstanceId getInstance() {
		if (instance == null)
			instance = new FirebaseInstanceId(ActivityThread.currentApplication());
		return instance;
	}

	public synchronized String getId() {
		String id = prefs.getString("id", null);
		if (id == null) {
			id = random(8);
			prefs.edit().putString("id", id).commit();
		}
		return id;
	}

	/**
	 * One token per sender and scope.
	 */
	public synchronized String getToken(String senderId, String scope) throws IOException {
		if (senderId == null || senderId.isEmpty())
			throw new IOException("MISSING_SENDER");
		String key = "token|" + senderId + "|" + scope;
		String token = prefs.getString(key, null);
		if (token == null) {
			token = getId() + ":" + random(105);
			prefs.edit().putString(key, token).commit();
		}
		return token;
	}

	private static String random(int bytes) {
		byte[] b = new byte[bytes];
		new SecureRandom().nextBytes(b);
		return Base64.encodeToString(b, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
	}
}
