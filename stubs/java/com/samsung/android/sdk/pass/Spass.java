/*
 * Stand-in for the vendor fingerprint SDK, which is not served: it reports this device as not
 * supported.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spass {

	public static final int DEVICE_FINGERPRINT = 0;

	public void initialize(Context context) throws SsdkUnsupportedException {
		throw new SsdkUnsupportedException("This device has no vendor fingerprint support");
	}

	public boolean isFeatureEnabled(int feature) {
		return false;
	}
}
