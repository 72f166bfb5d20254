/*
 * Adds three runtime checks (debugger, battery readings, installer source) into one total for
 * checkEnvironment.
 */
package com.telrinia.ezcodeguard;

import android.content.Context;

/*
   Runtime integrity checks
*/
public class Stage3 {
    public static int stage3Check(Context context) {
        int runningScore = 0;

        runningScore += Stage31.stage31Check();
        runningScore += Stage32.stage32Check(context);
        runningScore += Stage33.stage33Check(context);

        return runningScore;
    }
}
