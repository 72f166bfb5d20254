/*
 * Application subclass that, at process start, runs environment checks that stop the app by
 * throwing, then makes sure an RSA key pair exists in the Android Keystore under the alias from
 * resources. onCreate fixes the order: checkEnvironment first unless IS_TEST is set, then
 * hasKeyPair, and initKeys only when the pair is missing; a failed generation ends in
 * failCompromised, which throws. Only after all of this succeeds does onCreate publish the
 * instance in app and set isParseInit, so both show that startup completed. Other code reads the
 * static flags and constants directly.
 */
package com.telrinia.ooredoo.android.eztoken;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v7.app.AppCompatDelegate;

import com.telrinia.ezcodeguard.Stage1;
import com.telrinia.ezcodeguard.Stage2;
import com.telrinia.ezcodeguard.Stage3;
import com.telrinia.rootdetection.SecurityContext;
import com.telrinia.rootdetection.rootdetection.RootDetectionManager;
import com.telrinia.rootdetection.rootdetection.RootDetectionResult;

import dexguard.util.DebugDetector;
import dexguard.util.EmulatorDetector;
import dexguard.util.RootDetector;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Calendar;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class EzTokenApplication extends Application {

    /**
     * Set true only at the end of onCreate, after checks and key setup succeed; read through
     * isParseInit().
     */
    private static boolean isParseInit = false;
    /**
     * Assigned only after checks and key setup pass, so it stays null if startup threw.
     */
    public static EzTokenApplication app;

    public static boolean hasBioInit = false;

    /**
     * When true, onCreate skips checkEnvironment; key setup still runs.
     */
    public static boolean IS_TEST = false;

    public static final boolean IS_MOFA_BUILD = false;

    public static final boolean IS_REGULAR_UI = false;
    public static final boolean IS_GATEWAY_URL_EDITABLE = true;
    public static final boolean IS_PIN_INPUT_SUPPORTED = true;

    public static final String APP_ID = "EzToken";
    public final static String USERID = "user";
    public final static int OTP_DURATION = 30;

    private static int isBioInit = 0;

    public static Class currentActivity;

    static {
        // Runs once at class load, before any instance exists, so AppCompat can inflate vector
        // drawables from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static final String parseAppId = "YOUR_PARSE_APP_ID";
    public static final String parseClientId = "YOUR_PARSE_CLIENT_KEY";

    @Override
    public void onCreate() {
        super.onCreate();
        // checkEnvironment reports problems only by throwing, which ends onCreate before any key
        // work.
        if (!IS_TEST)
            checkEnvironment();
        // Without a usable key pair the app cannot run.
        if (!hasKeyPair())
            if (!initKeys())
                failCompromised();

        app = this;
        isParseInit = true;

    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public static boolean isParseInit() {
        return isParseInit;
    }

    public void init() throws Exception {

    }

    public File getAppSettingsDir() {
        // getDir creates the directory if it is absent; MODE_PRIVATE limits it to this app.
        return getDir("eztoken_settings", MODE_PRIVATE);
    }

    private boolean hasKeyPair() {
        boolean flag = false;
        try {
            // The keystore must be loaded before queries; any error is printed and treated as no
            // key pair, which makes onCreate try initKeys.
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            if (ks.containsAlias(this.getString(R.string.alias)))
                flag = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns true only when it generated a new pair; an alias that already exists, or any
     * exception, gives false.
     */
    private boolean initKeys() {
        boolean flag = true;
        for (Provider provider : Security.getProviders()) {

        }
        String KEY_ALIAS = this.getString(R.string.alias);
        String AndroidKeyStore = "AndroidKeyStore";

        try {
            KeyStore ks = KeyStore.getInstance(AndroidKeyStore);
            ks.load(null);

            if (!ks.containsAlias(KEY_ALIAS)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The certificate is valid from now until 30 years ahead; only the pre-API-23 spec
                // uses these dates.
                end.add(Calendar.YEAR, 30);

                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, AndroidKeyStore);
                // Before API 23 the older KeyPairGeneratorSpec builder is used; from API 23 on,
                // KeyGenParameterSpec.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this)
                            .setAlias(KEY_ALIAS)
                            .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                            .setSerialNumber(BigInteger.TEN)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .setKeySize(2048)
                            .setKeyType("RSA")
                            .build();
                    kpg.initialize(spec);
                    kpg.generateKeyPair();
                } else {
                    // This key may only decrypt, using ECB with PKCS#1 padding, and randomized
                    // encryption is not required.
                    kpg.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setRandomizedEncryptionRequired(false)
                            .setKeySize(2048)
                            .build());
                    kpg.generateKeyPair();
                }

            } else {
                flag = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            flag = false;
        }
        return flag;
    }

    private void checkEnvironment() {
        boolean superuserApkExist = false;

        // Sum of all three groups, with a limit of 10: no Bluetooth (5) plus no Wi-Fi (5) gives 10
        // and still passes, while any further point throws.
        int runningScore = Stage1.stage1Check() + Stage2.stage2Check(this) + Stage3.stage3Check(this);
        if (runningScore > 10)
            throw new RuntimeException("Application has been compromised. [" + runningScore + "]");

        // Look for an su binary in every PATH directory.
        Map<String, String> map = System.getenv();
        if (map != null) {
            // With no PATH the su search is skipped and superuserApkExist stays false.
            String path = map.get("PATH");
            if (path != null) {
                // An empty entry, as in "a::b", yields "/su", so the root directory is checked
                // too.
                String parts[] = path.split(":");
                for (String s : parts) {
                    String binarycheck = s + "/su";
                    File su = new File(binarycheck);
                    if (su != null && su.exists()) {
                        superuserApkExist = true;
                    }
                }
            }
        }

        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = this.getPackageManager();
        SecurityContext.getInstance().init(am, pm);
        RootDetectionManager rootDetectionManager = SecurityContext.getInstance().getRootDetectionManager();
        RootDetectionResult result = rootDetectionManager.detect();

        // Throws only when the root detector and the su file on PATH agree; either one alone
        // passes.
        if (result.isRooted() && superuserApkExist) {
            throw new RuntimeException("Application is running in a rooted environment.");
        }

        // Each detector returns an int, and any nonzero value throws a RuntimeException with no
        // message.
        if (DebugDetector.isDebuggable(this) != 0) {
            throw new RuntimeException();
        }
        if (DebugDetector.isDebuggerConnected() != 0) {
            throw new RuntimeException();
        }
        if (EmulatorDetector.isRunningInEmulator(this) != 0) {
            throw new RuntimeException();
        }
        if (RootDetector.isDeviceRooted() != 0) {
            throw new RuntimeException();
        }
    }

    /**
     * Always throws, so onCreate ends before app and isParseInit are set.
     */
    private void failCompromised() {

        throw new RuntimeException("Application has been compromised.\nPlease contact your vendor.");

    }
}
