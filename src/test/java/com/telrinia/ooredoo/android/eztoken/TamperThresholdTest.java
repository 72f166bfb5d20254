package com.telrinia.ooredoo.android.eztoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The score rule of EzTokenApplication's start: Stage1 + Stage2 + Stage3 above 10 refuses, 10 passes.
 * Each test starts a fresh EzTokenApplication on a phone whose stages score 0 but for what it stages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TamperThresholdTest {

    private static final String SCORE_REFUSAL = "Application has been compromised. [";

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void phoneScoringZero() {
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI, true);
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3800)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
    }

    /** Runs a new EzTokenApplication's onCreate; returns the message it refused with, or null. */
    private String start() throws Exception {
        EzTokenApplication app = new EzTokenApplication();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, ((Application) ctx).getBaseContext());
        try {
            app.onCreate();
            return null;
        } catch (RuntimeException e) {
            return String.valueOf(e.getMessage());
        }
    }

    @Test
    public void scoreOfExactlyTenPasses() throws Exception {
        // No installer package: Stage33 alone gives 10. Later gates may still refuse, but not on score.
        String refusal = start();
        assertFalse(refusal, refusal != null && refusal.startsWith(SCORE_REFUSAL));
    }

    @Test
    public void scoreOverTenRefuses() throws Exception {
        // Stage33 10 + Stage21 5 (no Bluetooth).
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, false);
        assertEquals(SCORE_REFUSAL + "15]", start());
    }
}
