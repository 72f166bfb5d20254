/*
 * Shows a splash screen with a tinted progress spinner, then runs startup on a background task: it
 * checks the runtime environment, makes sure an RSA key pair exists under the alias "ezentry" in
 * the Android keystore, and initializes the application object. The activity and its context are
 * kept in static fields set in onCreate, and the static helpers and the task read them from there.
 * When startup succeeds, the task opens HomeActivity after 300 ms and finishes the splash. When it
 * fails, the task shows an error dialog whose only button closes the activity.
 */
package com.telrinia.ooredoo.android.eztoken.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.telrinia.ezcodeguard.Stage1;
import com.telrinia.ezcodeguard.Stage2;
import com.telrinia.ezcodeguard.Stage3;
import com.telrinia.ooredoo.android.eztoken.EzTokenApplication;
import com.telrinia.ooredoo.android.eztoken.R;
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
import java.util.Calendar;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class SplashActivity extends AppCompatActivity {

    /**
     * Static so that the static task and helpers can reach the activity; each onCreate overwrites
     * it, so it always points at the most recently created instance.
     */
    private static AppCompatActivity splashActivity;
    private static Context ctx;
    /** Set by the first focus gain, so the startup task runs once per screen. */
    private boolean initStarted;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Both statics must be set before the task starts, because init, initKeys,
        // checkEnvironment and showDlg read ctx, and the task's callbacks read splashActivity.
        ctx = this;
        splashActivity = this;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Work starts on the first focus gain only; a later regain, e.g. after the notification
        // shade, starts no second EzAsyncTask.
        if (hasFocus && !initStarted) {
            initStarted = true;
            final ProgressBar splash_pb = (ProgressBar) findViewById(R.id.splash_pb);
            // mutate() gives this spinner its own drawable state, so the colour filter applied
            // below does not tint other views that share the same drawable.
            final Drawable progressDrawable = splash_pb.getIndeterminateDrawable().mutate();
            progressDrawable.setColorFilter(getResources().getColor(R.color.statusbar), PorterDuff.Mode.MULTIPLY);
            splash_pb.setIndeterminateDrawable(progressDrawable);

            // Posting to the main looper defers the visibility change until the current focus
            // callback has returned.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    splash_pb.setVisibility(View.VISIBLE);
                }
            });

            new EzAsyncTask().execute();
        }
    }

    /**
     * Being a static nested class, the task holds no implicit reference to the activity and
     * reaches it only through the static fields. Its result is true only when the key pair is in
     * place and the application init finished without an exception.
     */
    static class EzAsyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // A RuntimeException thrown by checkEnvironment is not caught in init, so it leaves
            // doInBackground and onPostExecute does not run for it.
            return init();
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {

            System.out.println(">>onPostExecute starts " + aBoolean);

            // onPostExecute runs on the main thread, so this Handler binds to the main looper and
            // the 300 ms delayed start runs there too.
            if (aBoolean) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        splashActivity.startActivity(new Intent(splashActivity, HomeActivity.class));
                        splashActivity.finish();
                        // The custom slide animation is set right after finish() so that it
                        // replaces the default transition to HomeActivity.
                        splashActivity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }, 300);
            }
            else {
                showDlg();
            }
        }
    }

    /**
     * Returns true only when app.init() completes. When no key exists yet, initKeys must also
     * return true first. For example, if key generation throws, initKeys returns false, so
     * app.init is never called, ret stays false and onPostExecute shows the dialog. The IS_TEST
     * flag skips the environment checks entirely.
     */
    private static boolean init() {
        boolean ret = false;

        System.out.println(">> splash init starts....");

        // Exceptions from checkEnvironment are not caught here and end init before any key work.
        if (!EzTokenApplication.IS_TEST) checkEnvironment();

        // A missing key routes through initKeys; an existing key goes straight to app.init.
        if (hasKeyPair() == false) {
            if (initKeys()) {
                try {
                    EzTokenApplication.app.init();
                    ret = true;
                } catch (Exception e) {
                    // The worker thread has no Looper, so the toast is posted to the main thread.
                    new Handler(ctx.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx, "EzBioSDK not initialized", Toast.LENGTH_SHORT).show();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }
        else {
            try {
                EzTokenApplication.app.init();
                ret = true;
            } catch (Exception e) {
                // The worker thread has no Looper, so the toast is posted to the main thread.
                new Handler(ctx.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ctx, "EzBioSDK not initialized", Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }
        }

        return ret;
    }

    /**
     * Any keystore exception is printed and reported as "no key", which sends init down the
     * initKeys branch.
     */
    private static boolean hasKeyPair() {
        boolean ret = false;

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if (keyStore.containsAlias("ezentry")) {
                ret = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Returns true only when this call generated a new pair; if the alias is already present it
     * returns false. The pair is RSA 2048 in the Android keystore, built with one of two spec
     * types depending on the API level.
     */
    private static boolean initKeys() {

        boolean ret = false;
        // Must match the alias checked in hasKeyPair, or a key is generated on every start.
        String KEY_ALIAS = "ezentry";

        String AndroidKeyStore = "AndroidKeyStore";

        try {

            KeyStore keyStore = KeyStore.getInstance(AndroidKeyStore);
            keyStore.load(null);

            // Only succeeds when a new key pair was generated
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The certificate validity runs from now until 30 years from now; for example, a
                // start of today gives an end date 30 years ahead.
                end.add(Calendar.YEAR, 30);

                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", AndroidKeyStore);

                // KeyGenParameterSpec and KeyProperties exist only from API 23 (M). Older releases
                // use KeyPairGeneratorSpec with a self-signed subject "CN=ezentry" and serial
                // number 10.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(ctx)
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
                    // On API 23 and above the key is limited to the decrypt purpose with ECB block
                    // mode and PKCS1 padding, and the randomized-encryption requirement is turned
                    // off.
                    kpg.initialize(new KeyGenParameterSpec.Builder(
                            KEY_ALIAS, KeyProperties.PURPOSE_DECRYPT).setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                            .setEncryptionPaddings("PKCS1Padding")
                            .setRandomizedEncryptionRequired(false)
                            .setKeySize(2048)
                            .build());

                    kpg.generateKeyPair();
                }

                ret = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Throws a RuntimeException at the first failing check; init does not catch it. The three
     * stage scores are summed, and a total above 10 fails: 4+4+3=11 throws, 4+3+3=10 passes.
     */
    private static void checkEnvironment() {

        int x1 = Stage1.stage1Check();
        x1 += Stage2.stage2Check(ctx);
        x1 += Stage3.stage3Check(ctx);

        if (x1 > 10)
            throw new RuntimeException("Application has been compromised. [" + x1 + "]");

        // Look for an su binary in any PATH directory
        boolean ret = false;
        // ret becomes true if any PATH entry holds an "su" file and is never reset. For example,
        // PATH "/sbin:/system/bin" checks "/sbin/su" and "/system/bin/su".
        Map<String, String> env = System.getenv();
        if(env != null)
        {
            String path = env.get("PATH");
            if(path != null)
            {
                String[] dirs = path.split(":");
                for (String dir  : dirs)
                {
                    String suPath = dir + "/su";
                    File suFile = new File(suPath);
                    if(suFile != null && suFile.exists())
                    {
                        ret = true;
                    }
                }
            }

        }

        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(ACTIVITY_SERVICE);
        PackageManager packageManager = ctx.getPackageManager();
        SecurityContext secContext = SecurityContext.getInstance();

        // The security context must be initialized with both managers before its root detection
        // manager is fetched and run.
        secContext.init(activityManager, packageManager);

        RootDetectionManager rootDetMgr = SecurityContext.getInstance()
                .getRootDetectionManager();

        RootDetectionResult rootDetResult = rootDetMgr.detect();

        // Both signals are required here: a rooted result from the library alone, or an su file
        // alone, does not fail this check.
        if(rootDetResult.isRooted() && ret) {
            throw new RuntimeException("Application is running in a rooted environment.");
        }

        // Each detector returns an int, and any non-zero result aborts with a RuntimeException
        // that has no message.
        if (DebugDetector.isDebuggable(ctx) != 0) throw new RuntimeException();
        if (DebugDetector.isDebuggerConnected() != 0) throw new RuntimeException();
        if (EmulatorDetector.isRunningInEmulator(ctx) != 0) throw new RuntimeException();
        if (RootDetector.isDeviceRooted() != 0) throw new RuntimeException();
    }

    /**
     * Built on the static ctx, so it needs the splash activity to still be alive. The dialog
     * cannot be cancelled, which leaves Close, and so finishing the splash, as the only way out.
     */
    private static void showDlg() {

        (new AlertDialog.Builder(ctx))
                .setTitle("Error")
                .setCancelable(false)
                .setMessage("Application could not be initialized..")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        splashActivity.finish();
                    }
                }).create().show();
    }
}
