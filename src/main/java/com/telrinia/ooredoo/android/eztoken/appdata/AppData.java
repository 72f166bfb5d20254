/*
 * Singleton over the private SharedPreferences file "appData". Each getter reads one key with a
 * fixed default, and each setter commits that key synchronously. The first getInstance call fixes
 * the context. The push ID is created lazily, and the lock duration and maximum tilt attempts are
 * constants rather than stored values.
 */
package com.telrinia.ooredoo.android.eztoken.appdata;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrinia.ooredoo.android.eztoken.EzTokenApplication;

import java.util.UUID;

/**
 * The app's persisted settings, one instance per process. Every setter is written through at
 * once; callers never save.
 */
public class AppData {

	public static final String PREFS_NAME = "appData";
	public static final String DEFAULT_GATEWAY_URL = "https://2fa.gateway.example";

	/**
	 * Assigned only inside getInstance, under its lock, and never cleared here.
	 */
	private static AppData instance;

	private final SharedPreferences prefs;

	private AppData(Context ctx) {
		// Uses the application context so the singleton keeps no activity alive.
		prefs = ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A null context falls back to the application.
	 */
	public static synchronized AppData getInstance(Context ctx) {
		// ctx matters only on the first call; later calls get the first instance whatever they
		// pass.
		if (instance == null)
			instance = new AppData(ctx != null ? ctx : EzTokenApplication.app);
		return instance;
	}

	/**
	 * Makes the push ID on first use.
	 */
	public void loadAppData() {
		// Writes a random UUID only when none is stored, so the ID stays the same across restarts
		// until the app's data is cleared.
		if (prefs.getString("pushID", null) == null)
			prefs.edit().putString("pushID", UUID.randomUUID().toString()).commit();
	}

	public String getPushID() {
		// Makes sure the ID exists first, so this read finds the stored UUID instead of null.
		loadAppData();
		return prefs.getString("pushID", null);
	}

	public String getGatewayURL() {
		// Returns DEFAULT_GATEWAY_URL until setGatewayURL stores a value.
		return prefs.getString("gatewayURL", DEFAULT_GATEWAY_URL);
	}

	public void setGatewayURL(String url) {
		// commit writes synchronously and reports success; like every setter here, it ignores that
		// result.
		prefs.edit().putString("gatewayURL", url).commit();
	}

	public String getUserBioHash() {
		// An empty string, not null, when nothing is stored.
		return prefs.getString("userBioHash", "");
	}

	public boolean isAppActivated() {
		return prefs.getBoolean("appActivated", false);
	}

	public void setAppActivated(boolean value) {
		prefs.edit().putBoolean("appActivated", value).commit();
	}

	public boolean isPinEnabled() {
		return prefs.getBoolean("pinEnabled", false);
	}

	public void setPinEnabled(boolean value) {
		prefs.edit().putBoolean("pinEnabled", value).commit();
	}

	public boolean isFingerScannerEnabled() {
		return prefs.getBoolean("fingerScannerEnabled", false);
	}

	public void setFingerScannerEnabled(boolean value) {
		prefs.edit().putBoolean("fingerScannerEnabled", value).commit();
	}

	public void setHasFingerScanner(boolean value) {
		prefs.edit().putBoolean("hasFingerScanner", value).commit();
	}

	public boolean isBioAuthEnabled() {
		return prefs.getBoolean("bioAuthEnabled", false);
	}

	public void setBioAuthEnabled(boolean value) {
		prefs.edit().putBoolean("bioAuthEnabled", value).commit();
	}

	public boolean isTiltEnabled() {
		return prefs.getBoolean("tiltEnabled", false);
	}

	public void setTiltEnabled(boolean value) {
		prefs.edit().putBoolean("tiltEnabled", value).commit();
	}

	public void setTiltSetBefore(boolean value) {
		prefs.edit().putBoolean("tiltSetBefore", value).commit();
	}

	/**
	 * A multiple of 10 in 0..350.
	 */
	public int getTiltAngle() {
		return prefs.getInt("tiltAngle", 0);
	}

	public void setTiltAngle(int angle) {
		prefs.edit().putInt("tiltAngle", angle).commit();
	}

	public int getTiltAttempts() {
		return prefs.getInt("tiltAttempts", 0);
	}

	public void setTiltAttempts(int attempts) {
		prefs.edit().putInt("tiltAttempts", attempts).commit();
	}

	public int getMaxTiltAttempts() {
		// Fixed at 3 and never read from preferences.
		return 3;
	}

	public boolean isAppLocked() {
		return prefs.getBoolean("appLocked", false);
	}

	public void setAppLocked(boolean value) {
		prefs.edit().putBoolean("appLocked", value).commit();
	}

	/**
	 * Five minutes, in milliseconds.
	 */
	public long getLockDuration() {
		return 300000L;
	}

	public long getLockTime() {
		// 0 when no time is stored or after resetLockTime.
		return prefs.getLong("lockTime", 0L);
	}

	public void setLockTime(long time) {
		prefs.edit().putLong("lockTime", time).commit();
	}

	public void resetLockTime() {
		// Stores 0, the same value getLockTime returns for a missing key.
		setLockTime(0L);
	}
}
