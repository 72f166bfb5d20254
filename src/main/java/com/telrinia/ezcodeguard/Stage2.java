/*
 * Adds the scores of eight checks, four given the Context and four called without it, into one
 * total that checkEnvironment adds to the other groups.
 */
package com.telrinia.ezcodeguard;

import android.content.Context;

/*
    Sums the scores of the second group of environment checks.
*/
public class Stage2 {
    /**
     * Stage21, Stage23 and Stage25 call getPackageManager on context, so it must not be null.
     */
    public static int stage2Check(Context context) {
        int runningScore = 0;

        runningScore += Stage20.stage20Check();
        runningScore += Stage21.stage21Check(context);

        runningScore += Stage23.stage23Check(context);
        runningScore += Stage25.stage25Check(context);

        runningScore += Stage26.stage26Check();
        runningScore += Stage24.stage24Check();

        runningScore += Stage27.stage27Check(context);
        runningScore += Stage22.stage22Check();

        return runningScore;
    }

}
