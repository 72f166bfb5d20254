/*
 * Stand-in for the vendor fingerprint SDK, which is not served: it reports this device as not
 * supported, with no registered prints, and refuses to identify.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {

	public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
	public static final int STATUS_AUTHENTIFICATION_PASSWORD_SUCCESS = 100;

	public interface IdentifyListener {
		void onFinished(int eventStatus);

		void onReady();

		void onStarted();
	}

	public interface RegisterListener {
		void onFinished();
	}

	public SpassFingerprint(Context context) {
	}

	public boolean hasRegisteredFinger() {
		return false;
	}

	public void startIdentify(IdentifyListener listener) {
		throw new SpassInvalidStateException("Fingerprint identification is not supported");
	}

	public void cancelIdentify() {
	}

	public int getIdentifiedFingerprintIndex() {
		throw new IllegalStateException("No fingerprint was identified");
	}

	public void registerFinger(Context context, RegisterListener listener) {
		throw new UnsupportedOperationException("Fingerprint registration is not supported");
	}
}
