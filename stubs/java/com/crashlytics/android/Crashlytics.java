/*
 * Stand-in for the crash-reporting SDK, which is not served: it reports nowhere.
 */
package com.crashlytics.android;

public class Crashlytics {

	public static void setUserIdentifier(String identifier) {
	}
}
