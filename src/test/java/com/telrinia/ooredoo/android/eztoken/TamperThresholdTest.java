package com.telrinia.ooredoo.android.eztoken;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.BatteryManager;

import com.telrinia.ezcodeguard.Stage32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBuild;

/**
 * The app's start on the clean host with one host condition staged before the Application is
 * created: EzTokenApplication's own checks decide whether it starts.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class TamperThresholdTest {

    @Before
    public void noAppStartedYet() {
        EzTokenApplication.app = null;
    }

    /** Creates the Application as Android does; returns what it refused with, or null. */
    private static RuntimeException start() {
        try {
            RuntimeEnvironment.getApplication();
            return null;
        } catch (RuntimeException e) {
            return e;
        }
    }

    @Test
    public void testKeysBuildIsRefused() {
        // Root detection says rooted, but su is not on PATH: the root detector refuses, bare.
        ShadowBuild.setTags("release-keys,test-keys");
        RuntimeException refusal = start();
        assertEquals(RuntimeException.class, refusal.getClass());
        assertNull(refusal.getMessage());
        assertNull(EzTokenApplication.app);
    }

    @Test
    public void scoreOfExactlyTenStarts() {
        // Stage12 (manufacturer "unknown") 5 + Stage13 (brand "Android") 5, as on an old host.
        ShadowBuild.setManufacturer("unknown");
        ShadowBuild.setBrand("Android");
        assertNull(start());
        assertSame(RuntimeEnvironment.getApplication(), EzTokenApplication.app);
    }

    @Test
    public void scoreOverTenIsRefused() {
        ShadowBuild.setManufacturer("unknown");
        ShadowBuild.setBrand("Android");
        ShadowBuild.setDevice("generic");
        assertEquals("Application has been compromised. [15]", start().getMessage());
        assertNull(EzTokenApplication.app);
    }

    @Test
    public void batteryWithoutTechnologyScoresNothing() {
        assertNull(start());
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_TEMPERATURE, 285);
        battery.putExtra(BatteryManager.EXTRA_VOLTAGE, 4100);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
        assertEquals(0, Stage32.stage32Check(RuntimeEnvironment.getApplication()));
    }
}
