package com.telrinia.ezcodeguard;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/*
    Scores 3 for each battery value that looks fake (zero temperature, zero voltage, empty technology).
*/
public class Stage32 {

    public static int stage32Check(Context context) {
        int score = 0;
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // With -1 as default a missing extra never scores; only a reported 0 counts.
        int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        if (temp == 0) {
            score = score + 3;
        }
        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        if (voltage == 0) {
            score = score + 3;
        }

        // An empty technology adds 3 (a missing one never scores); all three fake values give 9.
        String tech = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        if (tech != null && tech.isEmpty()) {
            score = score + 3;
        }
        return score;
    }

}
