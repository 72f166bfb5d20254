/*
 * Drives online enrolment end to end: each test asks the GatewayStandIn for an activation QR,
 * hands it to ProcessingActivity the way the scanner does, then checks the resulting screen or
 * alert against both the gateway's token records and the app's stored accounts. setUp points
 * AppData at the gateway and runs the splash until it starts its next screen, so every test begins
 * on a started app; the gateway is stopped after each test. Some tests decode the QR's JSON, edit
 * one field and re-encode it to provoke a specific refusal.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.telrinia.ooredoo.android.eztoken.AppRun;
import com.telrinia.ooredoo.android.eztoken.appdata.AppData;
import com.telrinia.ooredoo.android.eztoken.appdata.EzAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;


import standin.gateway.GatewayStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Enrolling online from an activation QR: ProcessingActivity posts actmp to the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineActivationTest {

    private GatewayStandIn gateway;
    private Application app;

    @Before
    public void startFromSplash() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The gateway's own url() is used everywhere below, so nothing depends on a fixed port.
        gateway = GatewayStandIn.start(0);
        AppData.getInstance(app).setGatewayURL(gateway.url());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
        // The splash starting another screen marks the end of start-up; a false from AppRun.until
        // fails setup instead of letting a test run on a half-started app.
        assertTrue(AppRun.until(() -> shadowOf(splash).peekNextStartedActivity() != null));
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** Hands the QR payload on as the scanner does and runs ProcessingActivity until it moves on or alerts. */
    private ProcessingActivity scanned(String qr) {
        Intent intent = new Intent(app, ProcessingActivity.class);
        // Action 100 is the activation action also used by Steps.enrol, and scan type 0 is what
        // the scanner passes for its online choice (OfflineChoiceTest sees 1 for offline).
        intent.putExtra("processAction", 100);
        intent.putExtra("qrData", qr);
        intent.putExtra("activationQRTypeScanned", 0);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Kept so that an alert left over from an earlier scan in the same test is not taken as
        // this scan's outcome.
        Dialog before = ShadowDialog.getLatestDialog();
        ProcessingActivity pa = Robolectric.buildActivity(ProcessingActivity.class, intent).setup().get();
        // Parsed as start || (new dialog && showing with text): the wait ends on a screen change,
        // or on a Dialog object other than the earlier one that is showing.
        assertTrue(AppRun.until(() -> shadowOf(pa).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != before && alert() != null));
        return pa;
    }

    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is no longer showing.
        return d != null && d.isShowing() ? AppRun.texts(d.getWindow().getDecorView()) : null;
    }

    private static String qr(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String qr) {
        return new String(Base64.getDecoder().decode(qr), StandardCharsets.UTF_8);
    }

    private EzAccountManager accounts() {
        EzAccountManager m = EzAccountManager.getInstance(app);
        // Loaded before each lookup so the assertions see accounts the screen under test has
        // saved.
        m.loadAccounts();
        return m;
    }

    @Test
    public void activationQrEnrolsTheAccountWithTheGatewayAndHomeListsIt() {
        String qr = gateway.createUser("alice", "7", "MyBank", GatewayStandIn.Suite.HOTP);
        ProcessingActivity pa = scanned(qr);

        Intent next = shadowOf(pa).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // The stored serial must equal the one the gateway issued for the same uid and gid, tying
        // the local account to the server's record.
        String sn = accounts().getEzAccountByUidAndGid("alice", "7").getAccountSN();
        assertEquals(gateway.tokenSerial("alice", "7"), sn);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        assertTrue(AppRun.until(() -> AppRun.texts(home).contains("MyBank")));
    }

    @Test
    public void sameAccountAgainOrTamperedCodeIsRefused() {
        String qr = gateway.createUser("alice", "7", "MyBank", GatewayStandIn.Suite.TOTP);
        scanned(qr);
        assertNotNull(gateway.tokenSerial("alice", "7"));

        scanned(qr);
        // The first scan's QR is reused unchanged, so the second attempt is refused as a
        // duplicate.
        assertTrue(alert(), alert().contains("This account has already been added to this device."));

        String bob = decode(gateway.createUser("bob", "7", "MyBank", GatewayStandIn.Suite.HOTP));
        // The key with its quotes and colon, "tac":", is 7 characters long, so at points at the
        // first character of the code's value.
        int at = bob.indexOf("\"tac\":\"") + 7;
        char d = bob.charAt(at + 3);
        // Bumps the fourth character by one modulo ten, e.g. '9' becomes '0' and '4' becomes '5',
        // so the code differs from the issued one in exactly one digit.
        scanned(qr(bob.substring(0, at + 3) + (char) ('0' + (d - '0' + 1) % 10) + bob.substring(at + 4)));
        assertTrue(alert(), alert().contains("Activation Failed"));
        assertNull(gateway.tokenSerial("bob", "7"));
        assertNull(accounts().getEzAccountByUidAndGid("bob", "7"));
    }

    @Test
    public void gatewayRefusalHttpErrorAndNoConnectionStoreNothing() throws Exception {
        String carol = decode(gateway.createUser("carol", "7", "MyBank", GatewayStandIn.Suite.HOTP));

        // Changing gid from the issued 7 to 99 makes the gateway refuse, and the alert carries the
        // server's error code.
        scanned(qr(carol.replace("\"gid\":\"7\"", "\"gid\":\"99\"")));
        assertTrue(alert(), alert().contains("Server Error 20"));

        // Appending a path to the gateway URL inside the QR sends the request where the server
        // serves nothing, hence the 404.
        scanned(qr(carol.replace(gateway.url(), gateway.url() + "/elsewhere")));
        assertTrue(alert(), alert().contains("HTTP Error 404"));

        int closedPort;
        // Binding port 0 takes a free port; closing the socket at the end of the try leaves that
        // port with no listener for the connection attempt.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        scanned(qr(carol.replace(gateway.url(), "http://127.0.0.1:" + closedPort)));
        assertTrue(alert(), alert().contains("Could not connect to the server."));

        // After all three failures neither the gateway nor the device holds anything for this
        // user.
        assertNull(gateway.tokenSerial("carol", "7"));
        assertNull(accounts().getEzAccountByUidAndGid("carol", "7"));
    }
}
