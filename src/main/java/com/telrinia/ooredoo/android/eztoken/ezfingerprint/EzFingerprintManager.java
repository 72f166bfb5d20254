package com.telrinia.ooredoo.android.eztoken.ezfingerprint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.util.DisplayMetrics;

/**
 * A wrapper for FingerprintManagerCompat with additional
 * features such as {@link FingerprintAuthDelegate} callbacks. as well as the functionality
 * to pass in a custom {@link AlertDialog} required for Authentication
 *
 * This is a singleton class: getInstance(context) creates the instance on its first call
 * and returns the existing instance on later calls.
 */
public class EzFingerprintManager {

    public static final int WRONG_FINGERPRINT_COUNT = 5;
    private FingerprintManagerCompat fingerprintManager;
    private static EzFingerprintManager _instance;
    private Context context;
    private boolean isFingerprintSupported, hasEnrolledFingerprints;
    private CancellationSignal mCancellationSignal;
    private MyAuthenticationCallback mAuthCallback;
    private FingerprintAuthDelegate fingerprintAuthDelegate;

    /**
     * @param context This is required for {@link FingerprintManagerCompat} to be able to
     *                 provide an instance of itself.
     */
    private EzFingerprintManager(Context context) {
        this.context = context;
        init();
    }

    /** Creates the instance on the first call and returns the existing one afterwards.
     * @param context Context, passed in to {@link FingerprintManagerCompat}
     * @return EzFingerprintManager
     */
    public static EzFingerprintManager getInstance(Context context){
        if (_instance == null){
            _instance = new EzFingerprintManager(context);
        }
        return _instance;
    }

    private void init(){
        authResult = -1;
        hasEnrolledFingerprints = false;
        isFingerprintSupported = true;
        if (fingerprintManager == null){
            fingerprintManager = FingerprintManagerCompat.from(context);
        }

        if (!fingerprintManager.isHardwareDetected()){
            isFingerprintSupported = false;
        }else{
            if (fingerprintManager.hasEnrolledFingerprints()){
                hasEnrolledFingerprints = true;
            }
        }
    }

    public static void resetInstance(){
        _instance = null;
    }

    private int authResult;
    private AlertDialog mAuthDialog;

    /**
     * @param delegate Pass in FingerprintAuthDelegate.
     * @param dialog Pass in a custom AlertDialog, shown while authenticating; dismissing it
     * cancels the authentication.
     * @param metrics Display metrics used to size the dialog window.
     */
    public void startAuthentication(FingerprintAuthDelegate delegate, AlertDialog dialog, DisplayMetrics metrics) throws Exception {
        authResult = -1;
        if (delegate == null)
            throw new Exception("delegate cannot be null");
        if (dialog == null)
            throw new Exception("mDialog cannot be null");

        mAuthCallback = new MyAuthenticationCallback();
        mCancellationSignal = new CancellationSignal();

        setFingerprintAuthDelegate(delegate);

        mAuthDialog = dialog;
        mAuthDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(mCancellationSignal != null){
                        mCancellationSignal.cancel();
                    }
                }
            }
        );
        mAuthDialog.show();


        mAuthDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mAuthDialog.getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);

        fingerprintManager.authenticate(null, 0, mCancellationSignal, mAuthCallback, null);
    }

    public void stopAuthentication() throws Exception {
        if(mAuthDialog == null)
            throw new Exception("Cannot call stopAuthentication without calling startAuthentication");
        mAuthDialog.cancel();
        mAuthDialog = null;
    }

    private void setFingerprintAuthDelegate(FingerprintAuthDelegate fingerprintAuthDelegate) {
        this.fingerprintAuthDelegate = fingerprintAuthDelegate;
    }

    public boolean isFingerprintSupported(){
        return isFingerprintSupported;
    }

    public boolean hasEnrolledFingerprints(){
        return hasEnrolledFingerprints;
    }

    class MyAuthenticationCallback extends FingerprintManagerCompat.AuthenticationCallback{
        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            super.onAuthenticationError(errMsgId, errString);
            // Only a success ends the scan before an error; a wrong print or help does not.
            authResult = authResult != 0 ? 3 : authResult;
            if(authResult == 3)
                fingerprintAuthDelegate.authFinished(3, errString.toString());
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
            authResult = 2;
            fingerprintAuthDelegate.authFinished(2, helpString.toString());

        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            authResult = 0;
            fingerprintAuthDelegate.authFinished(0, null);
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            authResult = 1;
            fingerprintAuthDelegate.authFinished(1, null);
        }
    }
}
