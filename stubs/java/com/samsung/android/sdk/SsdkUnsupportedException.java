/*
 * Stand-in for the vendor fingerprint SDK, which is not served: it reports this device as not
 * supported.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

	public SsdkUnsupportedException(String message) {
		super(message);
	}
}
