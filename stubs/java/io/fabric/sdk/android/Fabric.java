/*
 * Stand-in for the crash-reporting SDK's starter, which is not served: it starts nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static Fabric with(Context context, Object... kits) {
		return new Fabric();
	}
}
