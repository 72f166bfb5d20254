/*
 * Robolectric tests of how the app starts. A splash screen creates the signing key and opens Home,
 * and stored accounts come back after a restart. Each test runs against a fresh GatewayStandIn
 * whose url() becomes the app's gateway URL. newProcess() drops the two app singletons so that the
 * next getInstance call rebuilds them from the files, preferences and key store already on the
 * host, as a new process would. Each scenario finishes by waiting with AppRun.until for what the
 * screen or the stored data should show.
 */
package com.telrinia.ooredoo.android.eztoken;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.telrinia.ooredoo.android.eztoken.activity.HomeActivity;
import com.telrinia.ooredoo.android.eztoken.activity.ProcessingActivity;
import com.telrinia.ooredoo.android.eztoken.activity.SplashActivity;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.TreeSet;

import standin.gateway.GatewayStandIn;
import standin.host.KeyStoreStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The Robolectric application, read when the test object is built; every test reads and writes
     * app files through it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private GatewayStandIn gateway;

    @Before
    public void newProcessOnTheCleanHost() throws Exception {
        // Runs before the URL is set, so the fresh AppData built by getInstance is the one that
        // holds the new gateway URL; in the other order the URL would land on an instance that is
        // then thrown away.
        newProcess();
        gateway = GatewayStandIn.start(0);
        AppData.getInstance(ctx).setGatewayURL(gateway.url());
    }

    @After
    public void stopGateway() {
        // Each test starts its own gateway in setUp, so each one is stopped here even when the
        // test fails.
        gateway.stop();
    }

    /** A process starts with no app singletons in memory; files and the key store stay. */
    private static void newProcess() {
        // The field names must match the private statics in the app classes; a rename there makes
        // ReflectionHelpers throw here.
        ReflectionHelpers.setStaticField(EzAccountManager.class, "_instance", null);
        ReflectionHelpers.setStaticField(AppData.class, "instance", null);
    }

    private static SplashActivity splash() {
        // setup() runs create, start and resume, and the focus change then reaches the splash as
        // it would on a visible screen; the callers wait for the splash to start its next
        // activity.
        return Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
    }

    @Test
    public void freshInstallReachesHomeWithNoAccountScreen() throws Exception {
        SplashActivity splash = splash();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the next
        // line can still take it.
        assertTrue(AppRun.until(() -> shadowOf(splash).peekNextStartedActivity() != null));
        assertEquals(HomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A first run must leave a key under the app's alias in the Android key store.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        assertTrue(ks.containsAlias(RuntimeEnvironment.getApplication().getString(R.string.alias)));

        // Home is built without the splash's intent; an install with no accounts offers "Add
        // Account".
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(AppRun.until(() -> AppRun.texts(home).contains("Add Account")));
    }

    @Test
    public void laterStartListsStoredAccounts() throws Exception {
        // An otpauth token enrolled through the app's own saving path.
        String uri = "otpauth://totp/Acme:alice@example.com?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"
                + "&issuer=Acme&digits=6&period=30&algorithm=SHA1";
        // ProcessingActivity takes the otpauth URI Base64-encoded with NO_WRAP, and QR_DATA_OAUTH
        // marks it as otpauth data rather than the app's own QR format.
        Intent enrol = new Intent(ctx, ProcessingActivity.class)
                .putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_ACTIVATION)
                .putExtra(ProcessingActivity.EXTRA_QR_DATA, android.util.Base64.encodeToString(uri.getBytes(), android.util.Base64.NO_WRAP))
                .putExtra(ProcessingActivity.QR_DATA_OAUTH, true);
        ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class, enrol).setup().get();
        assertTrue(AppRun.until(() -> shadowOf(processing).peekNextStartedActivity() != null));
        // The accounts are written to the private file "accts", which survives the newProcess()
        // below.
        assertTrue(ctx.getFileStreamPath("accts").exists());

        newProcess();
        SplashActivity splash = splash();
        assertTrue(AppRun.until(() -> shadowOf(splash).peekNextStartedActivity() != null));
        // Home is built from the exact intent the splash started, so any extras the splash adds
        // reach it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        assertTrue(AppRun.until(() -> AppRun.texts(home).contains("alice@example.com")));
        assertTrue(AppRun.texts(home).contains("Acme"));
    }

    @Test
    public void pushWelcomeShowsOnceAcrossRecreation() {
        // The "is_push_welcome" extra asks Home for the welcome dialog.
        Intent welcome = new Intent(ctx, HomeActivity.class).putExtra("is_push_welcome", true);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, welcome).setup();
        assertTrue(AppRun.until(() -> welcomes() == 1));
        // recreate() runs the lifecycle again with the same intent; after three seconds of
        // settling, the count of welcome dialogs must still be 1.
        home.recreate();
        AppRun.settle(3000);
        assertEquals(1, welcomes());
    }

    /**
     * getShownDialogs keeps every dialog shown in the test, so this counts all welcome dialogs
     * ever shown, not just the open ones.
     */
    private static long welcomes() {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.getWindow() != null && AppRun.texts(d.getWindow().getDecorView()).contains("[Welcome]")).count();
    }

    @Test
    public void keySetupFailureShowsDialogAndCloseEndsApp() {
        // With KeyStoreStandIn uninstalled, the splash's key setup fails and it shows the
        // initialization alert instead of opening Home.
        KeyStoreStandIn.uninstall();
        SplashActivity splash = splash();
        assertTrue(AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Application could not be initialized..", shadowOf(dialog).getMessage().toString());

        // The positive button ends the app: the splash finishes and no further activity is queued.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.settle(100);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void focusRegainedOnSplashOpensHomeOnce() {
        // Focus arrives twice; the splash must not start Home a second time when focus comes back.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup()
                .windowFocusChanged(true).windowFocusChanged(false).windowFocusChanged(true).get();
        assertTrue(AppRun.until(() -> shadowOf(splash).peekNextStartedActivity() != null));
        AppRun.settle(1500);
        // getNextStartedActivity consumes the queued intent, so a null on the second call proves
        // exactly one start.
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    /** The accounts file loads with the legacy flag off too, and data of an older class version loads. */
    @Test
    public void storedAccountsLoadWhateverTheFlagOrClassVersion() throws Exception {
        Intent enrol = new Intent(ctx, ProcessingActivity.class)
                .putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_ACTIVATION)
                .putExtra(ProcessingActivity.EXTRA_QR_DATA, android.util.Base64.encodeToString(
                        ("otpauth://totp/Acme:alice?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Acme"
                                + "&digits=6&period=30&algorithm=SHA1").getBytes(), android.util.Base64.NO_WRAP))
                .putExtra(ProcessingActivity.QR_DATA_OAUTH, true);
        Robolectric.buildActivity(ProcessingActivity.class, enrol).setup();
        assertTrue(AppRun.until(() -> ctx.getFileStreamPath("accts").exists()));
        newProcess();
        // The argument is the legacy flag turned off; loading still finds the one enrolled
        // account.
        assertTrue(EzAccountManager.getInstance(ctx).retryLoadingAccounts(false));
        assertEquals(1, EzAccountManager.getInstance(ctx).getAccounts2().size());

        // The same set as an older build stored it in the preference: another serialVersionUID.
        assertTrue(ctx.getFileStreamPath("accts").delete());
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The set is serialized as a TreeSet, the form written into the preference.
        new ObjectOutputStream(b).writeObject(new TreeSet<>(EzAccountManager.getInstance(ctx).getAccounts2()));
        // Each 8-byte window of the stream is compared with the big-endian bytes of that long, and
        // every match gets its lowest bit flipped, so the stream carries a serialVersionUID that
        // differs from it by one.
        byte[] data = b.toByteArray(), uid = ByteBuffer.allocate(8).putLong(-8405245709574419985L).array();
        for (int i = 0; i + 8 <= data.length; i++)
            if (java.util.Arrays.equals(java.util.Arrays.copyOfRange(data, i, i + 8), uid))
                data[i + 7] ^= 1;
        // Base64 DEFAULT into preference "accounts", key "accounts"; commit() writes
        // synchronously, so the data is stored before the singletons are dropped.
        ctx.getSharedPreferences("accounts", Context.MODE_PRIVATE).edit()
                .putString("accounts", android.util.Base64.encodeToString(data, android.util.Base64.DEFAULT)).commit();
        newProcess();
        // loadAccounts must accept the stream despite the changed serialVersionUID and restore the
        // single account.
        assertTrue(EzAccountManager.getInstance(ctx).loadAccounts());
        assertEquals(1, EzAccountManager.getInstance(ctx).getAccounts2().size());
    }
}
