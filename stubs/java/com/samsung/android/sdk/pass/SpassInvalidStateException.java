/*
 * Stand-in for the vendor fingerprint SDK, which is not served: it reports this device as not
 * supported.
 */
package com.samsung.android.sdk.pass;

public class SpassInvalidStateException extends IllegalStateException {

	public SpassInvalidStateException(String message) {
		super(message);
	}
}
