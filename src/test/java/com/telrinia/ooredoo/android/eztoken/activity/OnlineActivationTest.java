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

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

import standin.gateway.GatewayStandIn;
import standin.host.KeyStoreStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Enrolling online from an activation QR: ProcessingActivity posts actmp to the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnlineActivationTest {

    private GatewayStandIn gateway;
    private Application app;

    @Before
    public void startFromSplash() throws Exception {
        // the app's singletons live as long as its process: a fresh install starts without them
        for (Class<?> c : new Class<?>[]{EzAccountManager.class, AppData.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        app = RuntimeEnvironment.getApplication();
        Provider keyStore = new Provider("AndroidKeyStore", "1.0", "key store stand-in with entries") {
        };
        keyStore.put("KeyStore.AndroidKeyStore", EntryStore.class.getName());
        keyStore.put("KeyPairGenerator.RSA", KeyStoreStandIn.Generator.class.getName());
        Provider openSsl = new Provider("AndroidOpenSSL", "1.0", "RSA cipher stand-in taking doFinal(out, offset)") {
        };
        openSsl.put("Cipher.RSA/ECB/PKCS1Padding", Pkcs1.class.getName());
        Security.removeProvider("AndroidKeyStore");
        Security.removeProvider("AndroidOpenSSL");
        Security.addProvider(keyStore);
        Security.addProvider(openSsl);
        gateway = GatewayStandIn.start(0);
        AppData.getInstance(app).setGatewayURL(gateway.url());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().windowFocusChanged(true).get();
        assertTrue(AppRun.until(() -> shadowOf(splash).peekNextStartedActivity() != null));
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** Hands the QR payload on as the scanner does and runs ProcessingActivity until it moves on or alerts. */
    private ProcessingActivity scanned(String qr) {
        Intent intent = new Intent(app, ProcessingActivity.class);
        intent.putExtra("processAction", 100);
        intent.putExtra("qrData", qr);
        intent.putExtra("activationQRTypeScanned", 0);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        Dialog before = ShadowDialog.getLatestDialog();
        ProcessingActivity pa = Robolectric.buildActivity(ProcessingActivity.class, intent).setup().get();
        assertTrue(AppRun.until(() -> shadowOf(pa).peekNextStartedActivity() != null
                || ShadowDialog.getLatestDialog() != before && alert() != null));
        return pa;
    }

    /**
     * Host, test side: the key store stand-in with getEntry(alias, null), which AndroidKeyStore answers
     * with the alias's PrivateKeyEntry, and an RSA cipher whose doFinal(out, offset) takes no more input
     * (the app's eData/lData use both; KeyStoreStandIn lacks them).
     */
    public static final class EntryStore extends KeyStoreSpi {
        private final KeyStoreStandIn.Store store = new KeyStoreStandIn.Store();

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            Key key = store.engineGetKey(alias, null);
            return key == null ? null : new KeyStore.PrivateKeyEntry((PrivateKey) key, store.engineGetCertificateChain(alias));
        }

        public Key engineGetKey(String a, char[] p) { return store.engineGetKey(a, p); }
        public Certificate[] engineGetCertificateChain(String a) { return store.engineGetCertificateChain(a); }
        public Certificate engineGetCertificate(String a) { return store.engineGetCertificate(a); }
        public Date engineGetCreationDate(String a) { return store.engineGetCreationDate(a); }
        public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { store.engineSetKeyEntry(a, k, p, c); }
        public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { store.engineSetKeyEntry(a, k, c); }
        public void engineSetCertificateEntry(String a, Certificate c) { store.engineSetCertificateEntry(a, c); }
        public void engineDeleteEntry(String a) { store.engineDeleteEntry(a); }
        public Enumeration<String> engineAliases() { return store.engineAliases(); }
        public boolean engineContainsAlias(String a) { return store.engineContainsAlias(a); }
        public int engineSize() { return store.engineSize(); }
        public boolean engineIsKeyEntry(String a) { return store.engineIsKeyEntry(a); }
        public boolean engineIsCertificateEntry(String a) { return store.engineIsCertificateEntry(a); }
        public String engineGetCertificateAlias(Certificate c) { return store.engineGetCertificateAlias(c); }
        public void engineStore(OutputStream o, char[] p) { store.engineStore(o, p); }
        public void engineLoad(InputStream i, char[] p) { store.engineLoad(i, p); }
    }

    public static final class Pkcs1 extends CipherSpi {
        private final Cipher c;
        private int mode, bytes;

        public Pkcs1() throws Exception {
            c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        }

        protected void engineSetMode(String m) { }
        protected void engineSetPadding(String p) { }
        protected int engineGetBlockSize() { return mode == Cipher.ENCRYPT_MODE ? bytes - 11 : bytes; }
        protected int engineGetOutputSize(int n) { return bytes; }
        protected byte[] engineGetIV() { return null; }
        protected AlgorithmParameters engineGetParameters() { return null; }

        protected void engineInit(int m, Key k, SecureRandom r) throws InvalidKeyException {
            mode = m;
            bytes = (((RSAKey) k).getModulus().bitLength() + 7) / 8;
            c.init(m, k, r != null ? r : new SecureRandom());
        }

        protected void engineInit(int m, Key k, AlgorithmParameterSpec p, SecureRandom r) throws InvalidKeyException { engineInit(m, k, r); }
        protected void engineInit(int m, Key k, AlgorithmParameters p, SecureRandom r) throws InvalidKeyException { engineInit(m, k, r); }
        protected byte[] engineUpdate(byte[] in, int o, int n) { return c.update(in, o, n); }
        protected int engineUpdate(byte[] in, int o, int n, byte[] out, int oo) throws ShortBufferException { return c.update(in, o, n, out, oo); }
        protected byte[] engineDoFinal(byte[] in, int o, int n) throws IllegalBlockSizeException, BadPaddingException { return in == null ? c.doFinal() : c.doFinal(in, o, n); }
        protected int engineDoFinal(byte[] in, int o, int n, byte[] out, int oo) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException { return in == null ? c.doFinal(out, oo) : c.doFinal(in, o, n, out, oo); }
    }

    private static String alert() {
        Dialog d = ShadowDialog.getLatestDialog();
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
        m.loadAccounts();
        return m;
    }

    @Test
    public void activationQrEnrolsTheAccountWithTheGatewayAndHomeListsIt() {
        String qr = gateway.createUser("alice", "7", "MyBank", GatewayStandIn.Suite.HOTP);
        ProcessingActivity pa = scanned(qr);

        Intent next = shadowOf(pa).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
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
        assertTrue(alert(), alert().contains("This account has already been added to this device."));

        String bob = decode(gateway.createUser("bob", "7", "MyBank", GatewayStandIn.Suite.HOTP));
        int at = bob.indexOf("\"tac\":\"") + 7;
        char d = bob.charAt(at + 3);
        scanned(qr(bob.substring(0, at + 3) + (char) ('0' + (d - '0' + 1) % 10) + bob.substring(at + 4)));
        assertTrue(alert(), alert().contains("Activation Failed"));
        assertNull(gateway.tokenSerial("bob", "7"));
        assertNull(accounts().getEzAccountByUidAndGid("bob", "7"));
    }

    @Test
    public void gatewayRefusalHttpErrorAndNoConnectionStoreNothing() throws Exception {
        String carol = decode(gateway.createUser("carol", "7", "MyBank", GatewayStandIn.Suite.HOTP));

        scanned(qr(carol.replace("\"gid\":\"7\"", "\"gid\":\"99\"")));
        assertTrue(alert(), alert().contains("Server Error 20"));

        scanned(qr(carol.replace(gateway.url(), gateway.url() + "/elsewhere")));
        assertTrue(alert(), alert().contains("HTTP Error 404"));

        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        scanned(qr(carol.replace(gateway.url(), "http://127.0.0.1:" + closedPort)));
        assertTrue(alert(), alert().contains("Could not connect to the server."));

        assertNull(gateway.tokenSerial("carol", "7"));
        assertNull(accounts().getEzAccountByUidAndGid("carol", "7"));
    }
}
