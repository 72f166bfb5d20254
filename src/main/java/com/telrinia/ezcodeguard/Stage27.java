package com.telrinia.ezcodeguard;

import android.content.Context;
import android.telephony.TelephonyManager;

/*
    Scores 5 when the network operator name is the emulator's "Android".
*/
public class Stage27 {

    public static int stage27Check(Context context) {
        int score = 0;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service or no operator scores 0; a phone without a SIM is not an emulator.
        if (tm != null) {
            String operator = tm.getNetworkOperatorName();
            score = "Android".equals(operator) ? 5 : 0;
        }
        return score;
    }

}
