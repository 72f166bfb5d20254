/*
 * Scans QR codes through the camera and turns each scan into an activation request, a transaction
 * authorization, or an alert that sends the user back home. onCreate reads the launch extras,
 * checks the camera permission and builds a CameraSource that feeds a barcode detector, whose
 * per-barcode trackers draw on the GraphicOverlay. The activity registers as the overlay's
 * delegate, so scanned codes arrive in onBarcodeDetected. onResume starts the preview and a
 * once-per-second autofocus loop that onPause removes; with scanMode 0 it first asks whether the
 * activation QR is online or offline. onBarcodeDetected decodes the payload, may strip a header
 * and unzip it, parses it as JSON and picks the next screen from scanMode, the JSON keys and
 * network state.
 */
package com.telrinia.ooredoo.android.eztoken.barcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.activity.AuthorizationActivity;
import com.telrinia.ooredoo.android.eztoken.activity.HomeActivity;
import com.telrinia.ooredoo.android.eztoken.activity.ProcessingActivity;
import com.telrinia.ooredoo.android.eztoken.barcode.ui.camera.CameraSource;
import com.telrinia.ooredoo.android.eztoken.barcode.ui.camera.CameraSourcePreview;
import com.telrinia.ooredoo.android.eztoken.barcode.ui.camera.GraphicOverlay;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scans QR codes with the camera and routes them to activation or transaction authorization.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity implements GraphicOverlay.BarcodeDetectorInterfaceDelegate {

    private static final String TAG = "Barcode-reader";
    /**
     * Service name, user id and group id come from the launch extras and default to empty strings;
     * they are only read in the offline signing branch of a transaction scan.
     */
    private String svcName = "";
    private String uid = "";
    private String gid = "";
    /**
     * Holds the unzipped text of a header-tagged QR, or null. It is assigned only when a scanned
     * payload carries the header, and it is not cleared at the start of each detection, so once
     * set it keeps its value for later scans in this activity.
     */
    private String actQRContent = null;

    // intent request code to handle updating play services if needed.
    private static final int RC_HANDLE_GMS = 99001;

    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    // constants used to pass extra data in the intent
    public static final String AutoFocus = "AutoFocus";
    public static final String UseFlash = "UseFlash";
    public static final String BarcodeObject = "Barcode";

    /**
     * Null until createCameraSource runs, which needs the camera permission, and set back to null
     * when starting the preview fails. onTouchEvent, startCameraSource and the scale listener all
     * check it for null before use.
     */
    private CameraSource mCameraSource;
    private CameraSourcePreview mPreview;
    /**
     * Shared by the tracker factory, which draws barcode graphics on it, and by the preview, which
     * is started with it.
     */
    private GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Created with the activity, so it posts to the main thread. It carries only the repeating
     * autofocus runnable, and onPause clears everything posted to it.
     */
    private final Handler focusHandler = new Handler();
    /**
     * Stays -1 when the activity is started without extras. 0 makes onResume ask for the
     * activation QR type first, 2 selects the transaction path in onBarcodeDetected, and every
     * other value takes the activation path.
     */
    private int scanMode = -1;
    /**
     * 0 for online activation QRs and 1 for offline ones, as set by the choice dialog; it keeps 0
     * when no choice is asked for. onBarcodeDetected uses it to decide whether a network
     * connection is required.
     */
    private int activationQRTypeScanned = 0;

    /**
     * Initializes the UI and creates the detector pipeline.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.barcode_capture);

        mPreview = (CameraSourcePreview) findViewById(R.id.preview);
        mGraphicOverlay = (GraphicOverlay<BarcodeGraphic>) findViewById(R.id.graphicOverlay);
        // Registering as the delegate is what routes scanned codes from the overlay into
        // onBarcodeDetected.
        mGraphicOverlay.setBarCodeDetectorInterfaceDelegate(this);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // getInt returns 0 when the bundle exists but has no "scanMode" key, which sends
                // onResume to the online/offline choice dialog.
                scanMode = bundle.getInt("scanMode");
                uid = bundle.getString("uid", "");
                gid = bundle.getString("gid", "");
                svcName = bundle.getString("svcname", "");
            }
        }

        // read parameters from the intent used to launch the activity.
        boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, true);
        boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // With the permission granted the source is built now; otherwise it is built in
        // onRequestPermissionsResult. Until then mCameraSource stays null and startCameraSource
        // does nothing with the camera.
        if (rc == PackageManager.PERMISSION_GRANTED) {
            createCameraSource(autoFocus, useFlash);
        } else {
            requestCameraPermission();
        }

        // Created last; onTouchEvent passes every touch to it, and its listener applies pinch zoom
        // when the gesture ends.
        scaleGestureDetector = new ScaleGestureDetector(this, new ScaleListener());
    }

    /**
     * Requests the camera permission, or shows an alert when a rationale
     * should be shown to the user.
     */
    private void requestCameraPermission() {

        Log.w(TAG, "Camera permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA};

        // The framework reports false here on the first request and after the user has chosen not
        // to be asked again, so the system prompt is requested directly without the explanatory
        // alert.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
            return;
        }

        // Inside the anonymous listener "this" refers to the listener, so the activity is captured
        // in a local for requestPermissions.
        final Activity thisActivity = this;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(thisActivity, permissions,
                        RC_HANDLE_CAMERA_PERM);
            }
        };
        // When a rationale is due, the alert's OK button asks for the permission again.
        new AlertDialog.Builder(this).setTitle(R.string.cam_perm_err_title)
                .setMessage(R.string.cam_perm_err_msg)
                .setPositiveButton(R.string.btn_ok, listener)
                .show();

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Each touch event, moves included, reaches the scale detector first and then also
        // triggers a one-off autofocus request.
        boolean b = scaleGestureDetector.onTouchEvent(e);

        if (mCameraSource != null) {
            mCameraSource.autoFocus(new CameraSource.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success) {
                    System.out.println(">> focus onTouch...");
                }
            });
        }

        // The event counts as handled when the scale detector handled it; otherwise the default
        // activity handling decides.
        return b || super.onTouchEvent(e);
    }

    /**
     * Creates the camera source that feeds the barcode detector.
     * <p>
     * Suppressing InlinedApi since there is a check that the minimum version is met before using
     * the constant.
     */
    @SuppressLint("InlinedApi")
    private void createCameraSource(boolean autoFocus, boolean useFlash) {
        Context context = getApplicationContext();

        // A barcode detector is created to track barcodes.  An associated multi-processor instance
        // is set to receive the barcode detection results, track the barcodes, and maintain
        // graphics for each barcode on screen.  The factory is used by the multi-processor to
        // create a separate tracker instance for each barcode.
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(context).build();
        // The factory receives the overlay so that each tracker the multi-processor creates can
        // draw its barcode on screen.
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(mGraphicOverlay);
        barcodeDetector.setProcessor(
                new MultiProcessor.Builder<>(barcodeFactory).build());

        // Even when the detector is not operational, the camera source is still built below; the
        // alert only informs, and with fin set to true its OK button finishes the activity.
        if (!barcodeDetector.isOperational()) {
            // isOperational() tells whether the native libraries needed for detection
            // are available on the device yet.
            Log.w(TAG, "Detector dependencies are not yet available.");

            // Check for low storage, which keeps the native library from being downloaded.
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver returns the current sticky broadcast for the filter,
            // which is non-null while the device-storage-low state is active.
            boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

            if (hasLowStorage) {
                showAlert(getString(R.string.cam_not_operational_title),
                        getString(R.string.cam_not_operational_low_space_msg),
                        true);
            } else {
                showAlert(getString(R.string.cam_not_operational_title),
                        getString(R.string.cam_not_operational_msg),
                        true);
            }
        }


        CameraSource.Builder builder = new CameraSource.Builder(getApplicationContext(), barcodeDetector)
                .setFacing(0)
                .setRequestedPreviewSize(480, 640)
                .setRequestedFps(15.0f);


        // make sure that auto focus is an available option
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Continuous picture focus is requested only when autoFocus is true and the platform
            // is at least API 14; otherwise a null focus mode is passed.
            builder = builder.setFocusMode(
                    autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
        }

        // The torch flash mode is requested only when the UseFlash extra is true.
        mCameraSource = builder
                .setFlashMode(useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
                .build();
    }

    /**
     * Starts the camera, first asking for the activation QR type when scanMode is 0.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // In scanMode 0 the camera is not started here; it starts from the choice dialog's radio
        // listeners, so every resume in that mode shows the dialog again.
        if (scanMode == 0) {
            showAlertOnlineOrOffline();
        } else {
            startCameraSource();
        }
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The preview and the focus loop are stopped on pause, the preview released only in
        // onDestroy. A later onResume therefore starts both again.
        focusHandler.removeCallbacksAndMessages(null);
        // A null check is kept even though onCreate always looks the preview up.
        if (mPreview != null) {
            mPreview.stop();
        }
    }

    /**
     * Releases the resources associated with the camera source, the associated detectors, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        // Only the preview is released here; mCameraSource keeps its reference after release.
        super.onDestroy();
        if (mPreview != null) {
            mPreview.release();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results for other request codes are logged and handed to the default handling unchanged.
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An interrupted request yields an empty results array, which fails this test and is
        // handled like a denial below.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            // we have permission, so create the camerasource
            boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, false);
            boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);
            // Only builds the source; the preview is started by a later startCameraSource call.
            createCameraSource(autoFocus, useFlash);
            return;
        }

        // For an empty results array the log shows "(empty)" in place of the result code.
        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        // The only button finishes the activity, so the scanner is never left open without camera
        // access.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Multitracker sample")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.ok, listener)
        .show();
    }

    //==============================================================================================
    // Camera Source Preview
    //==============================================================================================

    /**
     * Starts or restarts the camera source, if it exists, and keeps refocusing it every second.
     */
    private void startCameraSource() throws SecurityException {
        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext());

        // When Play services are missing or outdated, the error dialog is shown and execution
        // still continues to start the camera.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        // Null when the permission has not been granted yet or a previous start failed; in both
        // cases nothing is started and no focus loop is posted.
        if (mCameraSource != null) {

            try {

                // start may throw IOException, handled below; the method also declares
                // SecurityException for camera access without permission.
                mPreview.start(mCameraSource, mGraphicOverlay);
                // The initial zoom is applied only after the preview has started on the source.
                mCameraSource.doZoom(1.5f);

                // The runnable reposts itself, so autofocus is requested every 1000 ms until
                // onPause removes it.
                Runnable focusRunnable = new Runnable() {
                    @Override
                    public void run() {

                        mCameraSource.autoFocus(new CameraSource.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean success) {
                                System.out.println(">> focus? " + success);
                            }
                        });

                        focusHandler.postDelayed(this, 1000);
                    }
                };
                // Each successful call posts its own loop, so two calls without an onPause in
                // between would run two loops; onPause removes them all at once.
                focusHandler.postDelayed(focusRunnable, 1000);

            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // After a failed start the source is released and dropped, so later resumes skip
                // the camera until a new source is built by onCreate or a permission grant.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    /**
     * Called when a barcode is detected.
     */
    @Override
    public void onBarcodeDetected(Barcode barcode) {
        System.out.println("====> eztoken onbarcodedetected!! ===");

        if (barcode == null) {
            return;
        }

        // The raw scanned text is kept unchanged; it is what gets forwarded for activation when no
        // zipped content was found.
        final String jsonMsg = barcode.rawValue;

        // Prepared up front for ProcessingActivity and used by both the online transaction branch
        // and every activation branch, including the exception handlers.
        Intent intent = new Intent(this, ProcessingActivity.class);

        // Declared outside the try block so the UnsupportedEncodingException handler can test
        // whether a ref was read.
        String txref = null;

        try {
            // Every QR payload is Base64-decoded first; any exception thrown here falls to the
            // last catch and shows the invalid QR alert.
            byte[] decoded = Base64.decode(barcode.rawValue);

            String qrHeaderStr = "@EZQR";
            byte[] qrHeader = new byte[qrHeaderStr.length()];
            // The header is five bytes, so a 105-byte decoded payload splits into header bytes 0
            // to 4 and 100 content bytes from index 5. A payload shorter than five bytes makes
            // this length negative, and the resulting exception reaches the last catch and shows
            // the invalid QR alert.
            byte[] qrContent = new byte[decoded.length - qrHeader.length];

            System.arraycopy(decoded, 0, qrHeader, 0, qrHeader.length);
            String strHeader = new String(qrHeader, "UTF-8");

            String json;
            // Only when the first five bytes spell the header is the rest treated as a zip
            // archive; actQRContent is then null if unzipping fails, which the empty check below
            // catches.
            if (strHeader.equals(qrHeaderStr)) {
                System.arraycopy(decoded, qrHeader.length, qrContent, 0, qrContent.length);
                actQRContent = unzipBytes(qrContent);

                json = actQRContent;
            } else {
                // Without the header, the whole decoded byte array is read as UTF-8 JSON text.
                json = new String(decoded, "UTF-8");
            }

            // Null or empty text shows the invalid QR alert and returns before any screen is
            // launched.
            if (json == null || json.length() == 0) {
                showInvalidQRCodeScannedAlert();

                return;
            }

            // A payload that is not valid JSON does not show an error here. The JSONException
            // handler sends it on as activation data, unless this is a transaction scan.
            JSONObject jsonData = new JSONObject(json.trim());

            // A missing "ref" key leaves txref null, which excludes this QR from both transaction
            // branches.
            if (jsonData.has("ref")) {
                txref = jsonData.getString("ref");
            }

            // The presence of a "msg" key marks an offline signing QR, handled locally instead of
            // being pulled from the gateway.
            boolean isSigningQR = jsonData.has("msg");

            // scanMode 2 is the transaction scan. It needs a non-empty "ref" in the QR. With no
            // ref, or an empty one, the invalid transaction QR alert is shown below instead. A ref
            // without "msg" is pulled from the gateway.
            if (scanMode == 2 && txref != null && txref.length() > 0) {
                if (isSigningQR) {
                    if (uid.equalsIgnoreCase("")) {

                    } else if (gid.equalsIgnoreCase("")) {

                    } else if (svcName.equalsIgnoreCase("")) {

                    } else {
                        // getString and getInt throw JSONException when "uid" or "gid" is missing
                        // or of the wrong type, which in scanMode 2 ends in the invalid
                        // transaction alert.
                        String suid = jsonData.getString("uid");
                        // The group id is compared as text, so a QR gid of 7 becomes "7" and
                        // matches a "7" extra but not "07".
                        String sgid = String.valueOf(jsonData.getInt("gid"));
                        jsonData.getString("msg");

                        // The user id matches ignoring case, while the group id must match
                        // exactly.
                        if (uid.equalsIgnoreCase(suid) && gid.equals(sgid)) {
                            System.out.println("========== ScanditQRScannerActivity:: got an offline qr-code =========");

                            final Intent in = new Intent(this, AuthorizationActivity.class);

                            Bundle bundle = new Bundle();
                            // The trimmed JSON is handed over under the "com.parse.Data" key,
                            // flagged as coming from a scan and as offline.
                            bundle.putString("com.parse.Data", json.trim());
                            bundle.putBoolean("isFromScan", true);
                            bundle.putBoolean("isOffline", true);

                            in.putExtras(bundle);

                            startActivity(in);
                            finish();

                            System.out.println("========== ScanditQRScannerActivity:: launching auth screen =========");

                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        } else {
                            // A QR for a different user or group shows the wrong-account alert,
                            // whose OK returns to the home screen.
                            showWrongAccountQRScannedAlert();
                        }
                    }
                } else {
                    // A ref without "msg" needs the network, and the raw scanned text rather than
                    // the decoded JSON is passed on for the pull action.
                    if (isNetworkAvailable()) {
                        System.out.println("==================== got an online qr-code ===================");

                        intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, barcode.rawValue);
                        intent.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_AUTHORIZATION_PULL);

                        startActivity(intent);
                        finish();

                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    } else {
                        showNoInternetAlert();
                    }
                }
            } else if (scanMode == 2) {
                // scanMode 2 with a missing or empty ref always ends here, whatever other keys the
                // QR has.
                showInvalidTxQRCodeScannedAlert();
            } else {
                // Every scanMode other than 2 takes the activation path. Type 0 with network and
                // type 1 launch processing; type 0 without network shows the no-internet alert.
                boolean showSingleQR = false;
                if (activationQRTypeScanned == 0 && isNetworkAvailable()) {
                    showSingleQR = true;
                } else if (activationQRTypeScanned == 1) {
                    showSingleQR = true;
                }

                if (showSingleQR) {
                    // For header-tagged QRs the unzipped text is re-encoded as Base64 using the
                    // default charset; otherwise the scanned text is forwarded as scanned.
                    if (actQRContent != null) {
                        String base64 = android.util.Base64.encodeToString(actQRContent.getBytes(), android.util.Base64.DEFAULT);
                        intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, base64);
                    } else {
                        intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, jsonMsg);
                    }

                    intent.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_ACTIVATION);
                    System.out.println(">>BarcodeCaptureActivity:: activationQRTypeScanned " + activationQRTypeScanned);
                    // The chosen QR type travels with the activation request; the exception
                    // handlers below do not add this extra.
                    intent.putExtra("activationQRTypeScanned", activationQRTypeScanned);

                    startActivity(intent);
                    finish();

                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                } else if (activationQRTypeScanned == 0 && !isNetworkAvailable()) {
                    showNoInternetAlert();
                }
            }
        } catch (JSONException e) {
            if (scanMode == 2) {
                showInvalidTxQRCodeScannedAlert();
            } else {
                if (actQRContent != null) {
                    String base64 = android.util.Base64.encodeToString(actQRContent.getBytes(), android.util.Base64.DEFAULT);
                    intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, base64);
                } else {
                    intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, jsonMsg);
                }

                intent.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_ACTIVATION);

                startActivity(intent);
                finish();

                overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
        } catch (UnsupportedEncodingException e) {
            // The UTF-8 conversions that can raise this all run before "ref" is read, so txref is
            // still null here and scanMode 2 always shows the alert.
            if (scanMode == 2 && txref == null) {
                showInvalidTxQRCodeScannedAlert();
            } else {
                if (actQRContent != null) {
                    String base64 = android.util.Base64.encodeToString(actQRContent.getBytes(), android.util.Base64.DEFAULT);
                    intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, base64);
                } else {
                    intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, jsonMsg);
                }

                intent.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_ACTIVATION);

                startActivity(intent);
                finish();

                overridePendingTransition(R.anim.right_in, R.anim.left_out);
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
            showInvalidQRCodeScannedAlert();
        }
    }

    /**
     * Builds a one-button dialog from the generic layout with the bundled font; its OK cancels the
     * dialog, opens the home screen and finishes this activity. The four other alerts below follow
     * the same steps with their own title and message.
     */
    private void showNoInternetAlert() {
        //set typeface
        Typeface mCodaTypeface = null;

        AssetManager am = getAssets();
        if (am != null) {
            Locale current = getResources().getConfiguration().locale;
            String language = Locale.getDefault().getLanguage();

            String fontFileName = "fonts/OpenSans-Regular.ttf";

            mCodaTypeface = Typeface.createFromAsset(am, fontFileName);
        }

        final Dialog builder = new Dialog(this, R.style.MyDialogTheme);

        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.dlog_generic, null);

        // The window background is made transparent so only the inflated layout's own drawing is
        // visible.
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        builder.setContentView(convertView);

        TextView titleTxt = (TextView) convertView.findViewById(R.id.tvTitle);
        TextView msgTxt = (TextView) convertView.findViewById(R.id.tvMessage);
        Button btnPositive = (Button) convertView.findViewById(R.id.btnPositive);
        Button btnNegative = (Button) convertView.findViewById(R.id.btnNegative);

        if (mCodaTypeface != null) {
            titleTxt.setTypeface(mCodaTypeface);
            msgTxt.setTypeface(mCodaTypeface);
            btnPositive.setTypeface(mCodaTypeface);
            btnNegative.setTypeface(mCodaTypeface);
        }

        titleTxt.setText(R.string.alert_internet_connection_error_title);

        msgTxt.setText(R.string.alert_internet_connection_error_msg);
        msgTxt.setGravity(Gravity.CENTER);

        // Only the positive button is used, so the negative one is hidden.
        btnNegative.setVisibility(View.GONE);

        btnPositive.setText(R.string.btn_ok);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is cancelled before the activity finishes, so it is not left attached
                // to a finishing window.
                builder.cancel();

                Intent home_intent = new Intent(BarcodeCaptureActivity.this, HomeActivity.class);
                startActivity(home_intent);

                finish();

                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        builder.show();
    }

    /**
     * Shown when an offline signing QR names a different user or group than the one passed in the
     * extras.
     */
    private void showWrongAccountQRScannedAlert() {
        //set typeface
        Typeface mCodaTypeface = null;

        AssetManager am = getAssets();
        if (am != null) {
            Locale current = getResources().getConfiguration().locale;
            String language = Locale.getDefault().getLanguage();

            String fontFileName = "fonts/OpenSans-Regular.ttf";

            mCodaTypeface = Typeface.createFromAsset(am, fontFileName);
        }

        final Dialog builder = new Dialog(this, R.style.MyDialogTheme);

        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.dlog_generic, null);

        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        builder.setContentView(convertView);

        TextView titleTxt = (TextView) convertView.findViewById(R.id.tvTitle);
        TextView msgTxt = (TextView) convertView.findViewById(R.id.tvMessage);
        Button btnPositive = (Button) convertView.findViewById(R.id.btnPositive);
        Button btnNegative = (Button) convertView.findViewById(R.id.btnNegative);

        if (mCodaTypeface != null) {
            titleTxt.setTypeface(mCodaTypeface);
            msgTxt.setTypeface(mCodaTypeface);
            btnPositive.setTypeface(mCodaTypeface);
            btnNegative.setTypeface(mCodaTypeface);
        }

        titleTxt.setText(R.string.scan_qr_wrong_account_alert_title);

        msgTxt.setText(R.string.scan_qr_wrong_account_alert_msg);
        msgTxt.setGravity(Gravity.CENTER);

        btnNegative.setVisibility(View.GONE);

        btnPositive.setText(R.string.btn_ok);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.cancel();

                Intent home_intent = new Intent(BarcodeCaptureActivity.this, HomeActivity.class);
                startActivity(home_intent);

                finish();

                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        builder.show();
    }

    /**
     * Shown for empty decoded payloads and for unexpected exceptions during decoding.
     */
    private void showInvalidQRCodeScannedAlert() {
        //set typeface
        Typeface mCodaTypeface = null;

        AssetManager am = getAssets();
        if (am != null) {
            Locale current = getResources().getConfiguration().locale;
            String language = Locale.getDefault().getLanguage();

            String fontFileName = "fonts/OpenSans-Regular.ttf";

            mCodaTypeface = Typeface.createFromAsset(am, fontFileName);
        }

        final Dialog builder = new Dialog(this, R.style.MyDialogTheme);

        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.dlog_generic, null);

        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        builder.setContentView(convertView);

        TextView titleTxt = (TextView) convertView.findViewById(R.id.tvTitle);
        TextView msgTxt = (TextView) convertView.findViewById(R.id.tvMessage);
        Button btnPositive = (Button) convertView.findViewById(R.id.btnPositive);
        Button btnNegative = (Button) convertView.findViewById(R.id.btnNegative);

        if (mCodaTypeface != null) {
            titleTxt.setTypeface(mCodaTypeface);
            msgTxt.setTypeface(mCodaTypeface);
            btnPositive.setTypeface(mCodaTypeface);
            btnNegative.setTypeface(mCodaTypeface);
        }

        titleTxt.setText(R.string.scan_invalid_qr_alert_title);

        msgTxt.setText(R.string.scan_invalid_qr_alert_msg);
        msgTxt.setGravity(Gravity.CENTER);

        btnNegative.setVisibility(View.GONE);

        btnPositive.setText(R.string.btn_ok);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.cancel();

                Intent home_intent = new Intent(BarcodeCaptureActivity.this, HomeActivity.class);
                // Unlike the no-internet, wrong-account and invalid-transaction alerts, this alert
                // and the activation-failed alert pass showSplash as false to the home screen.
                home_intent.putExtra("showSplash", false);
                startActivity(home_intent);
                finish();

                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        builder.show();
    }

    /**
     * Shows the activation-failed title and message, then returns home with showSplash set to
     * false.
     */
    private void showInvalidActQRCodeScannedAlert() {
        //set typeface
        Typeface mCodaTypeface = null;

        AssetManager am = getAssets();
        if (am != null) {
            Locale current = getResources().getConfiguration().locale;
            String language = Locale.getDefault().getLanguage();

            String fontFileName = "fonts/OpenSans-Regular.ttf";

            mCodaTypeface = Typeface.createFromAsset(am, fontFileName);
        }

        final Dialog builder = new Dialog(this, R.style.MyDialogTheme);

        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.dlog_generic, null);

        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        builder.setContentView(convertView);

        TextView titleTxt = (TextView) convertView.findViewById(R.id.tvTitle);
        TextView msgTxt = (TextView) convertView.findViewById(R.id.tvMessage);
        Button btnPositive = (Button) convertView.findViewById(R.id.btnPositive);
        Button btnNegative = (Button) convertView.findViewById(R.id.btnNegative);

        if (mCodaTypeface != null) {
            titleTxt.setTypeface(mCodaTypeface);
            msgTxt.setTypeface(mCodaTypeface);
            btnPositive.setTypeface(mCodaTypeface);
            btnNegative.setTypeface(mCodaTypeface);
        }

        titleTxt.setText(R.string.activation_failed_title);

        msgTxt.setText(R.string.activation_failed_msg);
        msgTxt.setGravity(Gravity.CENTER);

        btnNegative.setVisibility(View.GONE);

        btnPositive.setText(R.string.btn_ok);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.cancel();

                Intent home_intent = new Intent(BarcodeCaptureActivity.this, HomeActivity.class);
                home_intent.putExtra("showSplash", false);
                startActivity(home_intent);
                finish();

                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        builder.show();
    }

    /**
     * Shown in scanMode 2 for a missing or empty ref, for JSON failures and for encoding failures.
     */
    private void showInvalidTxQRCodeScannedAlert() {
        //set typeface
        Typeface mCodaTypeface = null;

        AssetManager am = getAssets();
        if (am != null) {
            Locale current = getResources().getConfiguration().locale;
            String language = Locale.getDefault().getLanguage();

            String fontFileName = "fonts/OpenSans-Regular.ttf";

            mCodaTypeface = Typeface.createFromAsset(am, fontFileName);
        }

        final Dialog builder = new Dialog(this, R.style.MyDialogTheme);

        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.dlog_generic, null);

        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        builder.setContentView(convertView);

        TextView titleTxt = (TextView) convertView.findViewById(R.id.tvTitle);
        TextView msgTxt = (TextView) convertView.findViewById(R.id.tvMessage);
        Button btnPositive = (Button) convertView.findViewById(R.id.btnPositive);
        Button btnNegative = (Button) convertView.findViewById(R.id.btnNegative);

        if (mCodaTypeface != null) {
            titleTxt.setTypeface(mCodaTypeface);
            msgTxt.setTypeface(mCodaTypeface);
            btnPositive.setTypeface(mCodaTypeface);
            btnNegative.setTypeface(mCodaTypeface);
        }

        titleTxt.setText(R.string.scan_invalid_txn_qr_alert_title);

        msgTxt.setText(R.string.scan_invalid_txn_qr_alert_msg);
        msgTxt.setGravity(Gravity.CENTER);

        btnNegative.setVisibility(View.GONE);

        btnPositive.setText(R.string.btn_ok);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                builder.cancel();

                Intent home_intent = new Intent(BarcodeCaptureActivity.this, HomeActivity.class);
                startActivity(home_intent);

                finish();

                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        builder.show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();

        // The transition override after finishing gives the same reverse slide used by the other
        // paths back home.
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // unavailable.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reads only the first zip entry, copying it in 1024-byte chunks, and returns its UTF-8 text
     * trimmed, so an entry holding "  {...}\n" yields "{...}". Returns null when the archive has
     * no entry or any exception occurs, and an empty entry yields an empty string; both end in the
     * invalid QR alert.
     */
    private String unzipBytes(byte[] zippedBytes) {
        String res = null;
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(zippedBytes);
            ZipInputStream zis = new ZipInputStream(byteArrayInputStream);
            ZipEntry ze = zis.getNextEntry();
            if (ze != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, len);
                }
                bos.flush();
                byte[] unzipBytes = bos.toByteArray();
                res = new String(unzipBytes, "UTF-8").trim();
                zis.close();
                bos.close();

            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return res;
    }

    /**
     * Shows a plain alert whose OK dismisses it and, when fin is true, finishes the activity; both
     * calls in createCameraSource pass true.
     */
    private void showAlert(String title, String msg, final boolean fin) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (fin) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * Returning false from onScale leaves the event unhandled, so the detector keeps accumulating
     * the gesture and onScaleEnd applies one zoom step for the whole pinch.
     */
    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on reporting the gesture after it starts.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (mCameraSource != null) {
                mCameraSource.doZoom(detector.getScaleFactor());
            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled, in which the user picks online or offline
     * activation; either pick records the type and starts the camera, and the button leaves the
     * scanner.
     */
    private void showAlertOnlineOrOffline() {
        final Dialog builder = new Dialog(this, R.style.MyDialogTheme);
        builder.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.dlog_qr_choice, null);
        builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        builder.setContentView(convertView);

        RadioButton onlineRadioBtn = (RadioButton) convertView.findViewById(R.id.onlineRadioBtn);
        RadioButton.OnCheckedChangeListener onlineOnCheckedChangeListener = new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the checking of a radio button acts; unchecking is ignored.
                if (isChecked == true) {
                    System.out.println(">>online radio checked");
                    // Read later in onBarcodeDetected, where type 0 requires a network connection
                    // before activation is launched.
                    activationQRTypeScanned = 0;
                    if (builder != null) builder.cancel();

                    // The camera is started only after the choice is made, so no code can be
                    // scanned before the type is known.
                    startCameraSource();
                }
            }
        };
        onlineRadioBtn.setOnCheckedChangeListener(onlineOnCheckedChangeListener);

        RadioButton offlineRadioBtn = (RadioButton) convertView.findViewById(R.id.offlineRadioBtn);
        RadioButton.OnCheckedChangeListener offlineOnCheckedChangeListener = new RadioButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked == true) {
                    System.out.println(">>offline radio checked");
                    // Type 1 lets an activation QR be forwarded even without a network connection.
                    activationQRTypeScanned = 1;
                    if (builder != null) builder.cancel();

                    startCameraSource();
                }
            }
        };
        offlineRadioBtn.setOnCheckedChangeListener(offlineOnCheckedChangeListener);


        Button btnPositive = (Button) convertView.findViewById(R.id.btnPositive);
        // The positive button serves as cancel: it closes the dialog and finishes the activity
        // without starting the camera.
        btnPositive.setText(R.string.btn_cancel);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (builder != null) builder.cancel();
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });
        builder.show();
    }
}
