/*
 * Adds the scores of nine environment checks, each called with no arguments, into one total that
 * EzTokenApplication.checkEnvironment adds to the totals of the other two groups.
 */
package com.telrinia.ezcodeguard;

/*
    Sums the scores of the first group of environment checks.
*/
public class Stage1 {
    public static int stage1Check() {
        int runningScore = 0;

        runningScore += Stage11.stage11Check();
        runningScore += Stage12.stage12Check();
        runningScore += Stage13.stage13Check();
        runningScore += Stage14.stage14Check();
        runningScore += Stage16.stage16Check();
        runningScore += Stage17.stage17Check();
        runningScore += Stage18.stage18Check();
        runningScore += Stage19.stage19Check();

        runningScore += Stage10.stage10Check();

        return runningScore;
    }

}
