package com.telrinia.ooredoo.android.eztoken.barcode2;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telrinia.ooredoo.android.eztoken.R;
import com.telrinia.ooredoo.android.eztoken.activity.AuthorizationActivity;
import com.telrinia.ooredoo.android.eztoken.activity.ProcessingActivity;
import com.telrinia.ooredoo.android.eztoken.barcode.ui.camera.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.sdk.mobilesofttoken.client.stmAuthSDK.encoders.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for scanning a barcode/QR code.
 */
public class BarcodeCaptureActivity extends AppCompatActivity {
	private static final String TAG = "BarcodeCaptureActivity";
	/**
	 * Request code sent with the camera permission request; onRequestPermissionsResult handles
	 * only results carrying it and passes any other code to the superclass.
	 */
	private static final int RC_HANDLE_CAMERA_PERM = 1;
	/**
	 * Volume on the ToneGenerator scale of 0 to 100, so the detection beep plays at full volume on
	 * the music stream.
	 */
	private static final int TONE_VOLUME = 100;
	/**
	 * Beep length in milliseconds; the same value delays the generator's release so the tone is
	 * not cut off.
	 */
	private static final int TONE_DURATION = 200;
	/**
	 * Created together with cameraSource in createCameraSource, so both stay null until the camera
	 * permission is granted.
	 */
	private BarcodeDetector barcodeDetector;
	private CameraSource cameraSource;
	/**
	 * Assigned only in createCameraSource; initCamera treats null here as "permission not yet
	 * granted" and registers nothing.
	 */
	private SurfaceView cameraView;
	/**
	 * Non-null once the surface callback has been added, so initCamera adds it only once however
	 * many times onResume runs.
	 */
	private SurfaceHolder.Callback surfaceCallback;
	/**
	 * Account identity from the launch extras, "" when absent; the offline transaction branch acts
	 * only when all three are non-empty, then matches uid case-insensitively and gid exactly
	 * against the QR.
	 */
	private String svcName = "", uid="", gid="";

    private String actQRContent = null;
    
	/**
	 * Stays -1 only when the intent has no extras; 2 selects the transaction routes, 0 shows the
	 * online/offline choice on resume, and every other value, -1 included, takes the activation
	 * routes in onBarcodeDetected.
	 */
	private int scanMode = -1;

	/**
	 * 0 after the online radio button, 1 after the offline one; for activation, 0 needs a network
	 * and 1 does not. surfaceCreated sets it back to 0 whenever the surface is created in scanMode
	 * 0.
	 */
	private int activationQRTypeScanned = 0;

	/**
	 * Loaded in onCreate and used by showAlert; the other dialog helpers load their own copy of
	 * the same font.
	 */
	private Typeface mCodaTypeface = null;

	/**
	 * Set to true on the first detection and never cleared; it stops the autofocus loop in
	 * runnable and keeps the start paths from beginning a new one.
	 */
	private boolean focused = false;
	/**
	 * One step of the autofocus loop: it asks the camera to focus, and when the callback reports,
	 * whether it succeeded or not, it schedules the next step through tryFocus unless a code has
	 * been detected. From a start at t = 0 the first request comes at about 1.5 s, then every 1.5
	 * s plus the time the focus takes.
	 */
	Runnable runnable = new Runnable() {
	    @Override
	    public void run() {
			cameraSource.autoFocus(new CameraSource.AutoFocusCallback() {
				@Override
				public void onAutoFocus(boolean b) {
					System.out.println("auto focused ? "+b);
					if (!focused)
						tryFocus();
				}
			});

	    }
	};
	/**
	 * Codes for showAlert; it also handles -1234, which the radio-button start paths pass when the
	 * camera fails to start.
	 */
	private final int ALERT_ACCOUNT_EXISTS_ERROR = 1;
	private final int ALERT_ACTIVATION_ERROR = 2;

	/**
	 * new Handler() binds to the calling thread's Looper, so that thread must have one, as the
	 * main thread does; the delay is 1500 ms.
	 */
	private void tryFocus()
	{
		new Handler().postDelayed(runnable, 1500);
	}

	/**
	 * A bundle that lacks "scanMode" gives 0 from getInt, which triggers the online/offline
	 * choice, while an intent with no extras at all leaves the field at -1.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// setStatusBarColor exists only from API 21, and it takes effect only with translucent
		// status cleared and system bar backgrounds drawn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(getResources().getColor(R.color.statusbar));
		}
		Intent _intent = getIntent();
		if (_intent != null) {
			Bundle _bundle = _intent.getExtras();

			if (_bundle != null) {
				scanMode = _bundle.getInt("scanMode");
				uid = _bundle.getString("uid", "");
				gid = _bundle.getString("gid", "");
				svcName = _bundle.getString("svcname", "");
			}
		}

		// The layout must be set before any findViewById call below and in createCameraSource.
		setContentView(R.layout.activity_qrcode);

		AssetManager assets = getAssets();
		if (assets != null) {
			mCodaTypeface = Typeface.createFromAsset(assets,
					"fonts/OpenSans-Regular.ttf");
		}

		// The font is applied only when the asset loaded; otherwise txt1 keeps its layout font.
		if (mCodaTypeface != null) {
			((TextView)findViewById(R.id.txt1)).setTypeface(mCodaTypeface);
		}

		// When granted, the camera source is built now; otherwise it is built from
		// onRequestPermissionsResult, and until then initCamera registers nothing and the preview
		// stays blank.
		int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		if (rc == PackageManager.PERMISSION_GRANTED) {
			createCameraSource();
		} else {
			requestCameraPermission();
		}
	}



	/**
	 * Builds the detector and the camera source but does not start the camera; surfaceCreated or a
	 * radio-button listener starts it.
	 */
	private void createCameraSource() {
		cameraView = (SurfaceView)findViewById(R.id.camera_view);
		barcodeDetector =
				new BarcodeDetector.Builder(this)
						.setBarcodeFormats(Barcode.QR_CODE)
						.build();
		// The processor acts only on a non-empty batch, using the first code in it; releasing the
		// detector right away ties this activity to that single scan.
		barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
			@Override
			public void release() {
			}

			@Override
			public void receiveDetections(Detector.Detections<Barcode> detections) {
				SparseArray<Barcode> barcodes = detections.getDetectedItems();
				if (barcodes.size() != 0) {
					String code = barcodes.valueAt(0).displayValue;
					barcodeDetector.release();
					// Ends the autofocus loop at its next callback.
					focused = true;
					AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
					// The beep plays only in normal ringer mode, so silent and vibrate modes scan
					// without a tone.
					if (audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
						final ToneGenerator toneGen1 = new
								ToneGenerator(AudioManager.STREAM_MUSIC, TONE_VOLUME);

						toneGen1.startTone(ToneGenerator.TONE_CDMA_PIP, TONE_DURATION);
						// The generator is released once the beep has played.
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								toneGen1.release();
							}
						}, TONE_DURATION);
					}
					// onBarcodeDetected runs on whichever thread delivers detections; the dialog
					// helpers it calls post their work with runOnUiThread.
					onBarcodeDetected(barcodes.valueAt(0));
				}
			}
		});

		// The defaults hold for displays at most 240 wide and at most 320 tall.
		int requestedPreviewWidth = 240;
		int requestedPreviewHeight = 320;
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);

		System.out.println(">>> display width "+dm.widthPixels+"height "+dm.heightPixels);

		// 241 to 480 wide maps to 480; the two tests in the else branch together match every width
		// above 480, which maps to 720. A 1080-pixel width gives 720.
		if (dm.widthPixels > 240 && dm.widthPixels <= 480) {
			requestedPreviewWidth = 480;
		}
		else if (dm.widthPixels > 480 && dm.widthPixels <= 720 || dm.widthPixels >= 720) {
			requestedPreviewWidth = 720;
		}

		// 321 to 640 tall maps to 640, and anything above 640 maps to 1280, so a 1080 x 1920
		// display requests width 720 and height 1280.
		if (dm.heightPixels > 320 && dm.heightPixels <= 640) {
			requestedPreviewHeight = 640;
		}
		else if (dm.heightPixels > 640 && dm.heightPixels <= 1280 || dm.heightPixels >= 1280) {
			requestedPreviewHeight = 1280;
		}

		System.out.println(">> using width "+requestedPreviewWidth+", height "+requestedPreviewHeight);

		System.out.println(">> using width "+requestedPreviewWidth+", height "+requestedPreviewHeight);

		// The height is passed as the first argument and the width as the second, so the 1080 x
		// 1920 example calls setRequestedPreviewSize(1280, 720). Continuous-video focus is set
		// here, and runnable also requests autofocus on top of it.
		cameraSource = new CameraSource.Builder(this, barcodeDetector)
				.setRequestedPreviewSize(requestedPreviewHeight, requestedPreviewWidth)
				.setFocusMode(android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
				.build();



	}

	/**
	 * Reads only the first entry of the zip data into memory, 1024 bytes at a time, decodes it as
	 * UTF-8 and trims it. It returns null when there is no entry, for example for an empty array,
	 * and also after printing the stack trace of any exception.
	 */
	private String unzipBytes(byte[] bytes) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			ZipInputStream zis = new ZipInputStream(bais);
			ZipEntry ze = zis.getNextEntry();
			if (ze != null) {

				byte[] buffer = new byte[1024];
				int len;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
					baos.write(buffer, 0, len);
				}
				baos.flush();

				byte[] unzippedBytes = baos.toByteArray();

				String unzipped = new String(unzippedBytes, "UTF-8").trim();

				zis.close();
				baos.close();
				return unzipped;
			}else{

				return null;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;
	}


	/**
	 * Callback for when a barcode is detected.
	 */
	public void onBarcodeDetected(Barcode barcode) {
		System.out.println("====> eztoken onbarcodedetected!! ===");
		if (barcode != null) {
			// The trimmed raw text is forwarded as the QR data whenever actQRContent was not set.
			String qrData = barcode.rawValue.trim();
			Intent intent = new Intent(this, ProcessingActivity.class);
			String ref = null;
			try {
				// The first five decoded bytes are compared with "@EZQR", and the rest is the
				// content: 105 decoded bytes give a 5-byte selector and 100 content bytes. Fewer
				// than five bytes make the content length negative, and the resulting
				// NegativeArraySizeException lands in the last catch.
				byte[] decodedQR = Base64.decode(barcode.rawValue);
				String selector="@EZQR";
				byte[] decodedSelector = new byte[selector.length()];

                byte[] decodedContent = new byte[decodedQR.length - decodedSelector.length];

                System.arraycopy(decodedQR, 0, decodedSelector, 0, decodedSelector.length);

                String selectorStr = new String(decodedSelector, "UTF-8");
				String newJSONMsg =null;
                // On a match the content is treated as a zip archive; otherwise the whole decoded
                // array is read as UTF-8 text. Exactly five matching bytes leave empty content, so
                // unzipBytes returns null and the invalid-QR alert follows.
                if (selectorStr.equals(selector)) {

                    System.arraycopy(decodedQR, decodedSelector.length, decodedContent, 0, decodedContent.length);
                	actQRContent = unzipBytes(decodedContent);
                	newJSONMsg = actQRContent;
                }
                else {

                    newJSONMsg = new String(decodedQR,"UTF-8");
                }

				if(newJSONMsg != null && newJSONMsg.length() != 0)
				{
					if(!newJSONMsg.startsWith("otpauth://") && !qrData.startsWith("otpauth://")) {

						JSONObject obj = new JSONObject(newJSONMsg.trim());

						// A "ref" field marks a transaction QR. Its absence, or an empty one, while
						// scanMode is 2 triggers the invalid-transaction alert.
						if (obj.has("ref"))
							ref = obj.getString("ref");

						// A transaction QR that also carries "msg" is handled offline, against the
						// account passed in the extras. One without "msg" is pulled from the gateway.
						boolean hasMessage = obj.has("msg");

						// The transaction route needs scanMode 2 and a non-empty ref.
						if (scanMode == 2 && ref != null && ref.length() > 0) {
							if (!hasMessage) {
								// The online pull forwards the raw scanned text, not the decoded
								// JSON, and does nothing until a network is connected.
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
							} else {
								String _uid = "", _gid = "", msg = "";

								// Without all three launch extras this branch neither navigates
								// nor alerts. A missing uid, gid or msg, or a gid that is not an
								// integer, throws a JSONException that ends in the
								// invalid-transaction alert.
								if (!uid.equalsIgnoreCase("") && !gid.equalsIgnoreCase("") &&
										!svcName.equalsIgnoreCase("")) {
									_uid = obj.getString("uid");
									_gid = String.valueOf(obj.getInt("gid"));
									msg = obj.getString("msg");

									// gid is read as an int and compared as text, so a QR gid of 7
									// matches the extra "7" but not "07".
									if (uid.equalsIgnoreCase(_uid) && gid.equals(_gid)) {
										System.out.println("========== BarcodeCaptureActivity:: got an offline qr-code =========");
										intent = new Intent(this, AuthorizationActivity.class);
										Bundle bundledata = new Bundle();
										// The trimmed JSON is handed over under the
										// "com.parse.Data" key, along with flags marking it as a
										// scanned offline request.
										bundledata.putString("com.parse.Data", newJSONMsg.trim());
										bundledata.putBoolean("isFromScan", true);
										bundledata.putBoolean("isOffline", true);
										intent.putExtras(bundledata);
										startActivity(intent);
										finish();
										System.out.println("========== BarcodeCaptureActivity:: launching auth screen =========");
										overridePendingTransition(R.anim.right_in, R.anim.left_out);
									} else {
										showWrongAccountQRScannedAlert();
									}
								}
							}
						} else if (scanMode == 2) {
							showInvalidTxQRCodeScannedAlert();
						} else {
							// This reads as (type 0 and network) or type 1: an offline choice
							// proceeds without a network, and an online choice without one falls
							// to the no-internet alert.
							if (activationQRTypeScanned == 0 && isNetworkAvailable() ||
									activationQRTypeScanned == 1) {
								// DEFAULT flags wrap the encoded text with newlines; the raw text
								// is used only when no "@EZQR" payload was unzipped.
								if (actQRContent != null) {
									String b64QR = android.util.Base64.encodeToString(actQRContent.getBytes(), android.util.Base64.DEFAULT);
									intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, b64QR);
								} else {
									intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, qrData);
								}

								intent.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_ACTIVATION);
								System.out.println(">>BarcodeCaptureActivity:: activationQRTypeScanned " + activationQRTypeScanned);
								intent.putExtra("activationQRTypeScanned", activationQRTypeScanned);
								startActivity(intent);
								finish();
								overridePendingTransition(R.anim.right_in, R.anim.left_out);
							} else if (activationQRTypeScanned == 0 && !isNetworkAvailable()) {
								//show alert no wifi
								showNoInternetAlert();
							}
						}
					}
					else
					{
						intent.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_ACTIVATION);
						intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, barcode.rawValue);
						intent.putExtra(ProcessingActivity.QR_DATA_OAUTH, true);
						intent.putExtra("activationQRTypeScanned",1);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
				}
				else
				{
					showInvalidQRCodeScannedAlert();
				}

			}catch (JSONException e) {
				// A payload that is not JSON, or a transaction QR missing a field, is treated as an
				// activation QR unless a transaction scan was expected.
				if (scanMode == 2) {
					showInvalidTxQRCodeScannedAlert();
				} else {
					// Same data choice as the JSON path, but this route adds no
					// activationQRTypeScanned extra.
					if (actQRContent != null) {
						String b64QR = android.util.Base64.encodeToString(actQRContent.getBytes(), android.util.Base64.DEFAULT);
						intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, b64QR);
					} else {
						intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, qrData);
					}
					intent.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_ACTIVATION);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
			} catch (UnsupportedEncodingException e) {
				if(barcode.rawValue.startsWith("otpauth://"))
				{
						intent.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_ACTIVATION);
						intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, barcode.rawValue);
						intent.putExtra(ProcessingActivity.QR_DATA_OAUTH, true);
						intent.putExtra("activationQRTypeScanned",1);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.right_in, R.anim.left_out);

				}
				else {

					// ref is still null when the exception came before any JSON was read, so a
					// transaction scan shows the invalid-transaction alert; every other case falls
					// back to activation.
					if (scanMode == 2 && ref == null) {
						showInvalidTxQRCodeScannedAlert();
					} else {
						if (actQRContent != null) {
							String b64QR = android.util.Base64.encodeToString(actQRContent.getBytes(), android.util.Base64.DEFAULT);
							intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, b64QR);
						} else {
							intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, qrData);
						}
						intent.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_ACTIVATION);
						startActivity(intent);
						finish();
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
						e.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{
				if(barcode.rawValue.startsWith("otpauth://"))
				{
					intent.putExtra(ProcessingActivity.PROCESS_ACTION, ProcessingActivity.PROCESS_ACTIVATION);
					intent.putExtra(ProcessingActivity.EXTRA_QR_DATA, barcode.rawValue);
					intent.putExtra(ProcessingActivity.QR_DATA_OAUTH, true);
					intent.putExtra("activationQRTypeScanned",1);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.right_in, R.anim.left_out);
				}
				else
				{
					e.printStackTrace();
					showInvalidQRCodeScannedAlert();
				}
			}
		}
	}

	/**
	 * Requests the camera permission, after an explanation when a rationale needs to be shown.
	 */
	private void requestCameraPermission() {

		// When Android says a rationale should be shown, the alert's OK button makes the request.
		// The camera source is created once the permission is granted.
		final String[] permissions = new String[]{Manifest.permission.CAMERA};

		if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.CAMERA)) {
			ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
			return;
		}
		new AlertDialog.Builder(this).setTitle(R.string.cam_perm_err_title)
				.setMessage(R.string.cam_perm_err_msg)
				.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(BarcodeCaptureActivity.this, permissions, RC_HANDLE_CAMERA_PERM);
					}
				})
				.show();
	}

	/**
	 * Restarts the camera.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// For activation the user first picks online or offline, as in barcode.BarcodeCaptureActivity.
		if (scanMode == 0)
			showAlertOnlineOrOffline();
		// Registers, once, the surface callback that actually starts the camera. The camera cannot
		// start before the surface exists.
		initCamera();
	}

	/**
	 * Releases the camera source and its detector, whether or not a code was scanned.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// cameraSource is null when the permission was never granted.
		if (cameraSource != null) {
			cameraSource.release();
		}
	}

	@Override
	public void onBackPressed() {
		// left_in and right_out reverse the right_in and left_out transition used when moving
		// forward to the next screen.
		super.onBackPressed();

		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * The public (View) signature is the form Android requires for a handler named in a layout's
	 * android:onClick.
	 */
	public void closeScreen(View v){
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Returns true only when there is an active network that reports itself connected; it does not
	 * check whether any server can be reached.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager cm =
				(ConnectivityManager) this.getSystemService(this.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no network is available networkInfo will be null, otherwise check if we are connected
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}
		return false;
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
		if (requestCode != RC_HANDLE_CAMERA_PERM) {
			Log.e(TAG, "Got unexpected permission result: " + requestCode);
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// Once the source exists, the camera starts only after initCamera has registered the
		// surface callback, which it does from onResume.
		if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "Camera permission granted - initialize the camera source");
			// we have permission, so create the camerasource
			createCameraSource();
			return;
		}

		// An interrupted request gives an empty array, which is logged as "(empty)"; a denial logs
		// the result code of the first entry.
		String error = grantResults.length > 0 ? String.valueOf(grantResults[0]) : "(empty)";

		Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
				" Result code = " + error);

		// Without the camera the screen is useless, so OK on the denial dialog closes the
		// activity.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.no_camera_permission)
				.setPositiveButton(R.string.ok, listener)
				.show();
	}

	private void initCamera()
	{
		// cameraView is assigned only in createCameraSource. Until the permission has been
		// granted, nothing is registered here, and a registered callback serves every later resume.
		if (cameraView != null && surfaceCallback == null) {
			cameraView.getHolder().addCallback(surfaceCallback = new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(SurfaceHolder surfaceHolder) {
					try {
						// In scanMode 0 each surface creation resets the choice to online,
						// overriding an earlier offline pick.
						if (scanMode == 0)
							activationQRTypeScanned = 0;
						// Start failures are only printed here, while the radio-button start paths
						// show the -1234 alert instead.
						cameraSource.start(cameraView.getHolder());
						System.out.println("cam started...");
						if (!focused)
						{
							tryFocus();
						}
					} catch (SecurityException ie) {
						System.out.println("Exception starting cam  " + ie.getMessage());
					} catch (Exception ie) {
						System.out.println("Exception starting cam  " + ie.getMessage());
					}
				}

				@Override
				public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

				}

				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					// The camera stops whenever the surface goes away, and surfaceCreated starts
					// it again when the surface returns.
					cameraSource.stop();
				}
			});
		}
	}


	/**
	 * Like the other alert helpers, this one posts to the UI thread, inflates dlog_generic with
	 * only the positive button visible, and finishes the activity on OK.
	 */
	private void showNoInternetAlert(){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Typeface mCodaTypeface = null;
				AssetManager assets = getAssets();
				if (assets != null) {
					Locale locale = getResources().getConfiguration().locale;
					String language = Locale.getDefault().getLanguage();
					mCodaTypeface = Typeface.createFromAsset(assets,
							"fonts/OpenSans-Regular.ttf");
				}

				final Dialog builder = new Dialog(BarcodeCaptureActivity.this, R.style.MyDialogTheme);
				View layout = LayoutInflater.from(BarcodeCaptureActivity.this).inflate(R.layout.dlog_generic, null);
				builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				builder.setContentView(layout);
				TextView title = (TextView) layout.findViewById(R.id.tvTitle);
				TextView message = (TextView) layout.findViewById(R.id.tvMessage);
				Button yesBtn = (Button) layout.findViewById(R.id.btnPositive);
				Button noBtn = (Button) layout.findViewById(R.id.btnNegative);

				if (mCodaTypeface != null) {
					title.setTypeface(mCodaTypeface);
					message.setTypeface(mCodaTypeface);
					yesBtn.setTypeface(mCodaTypeface);
					noBtn.setTypeface(mCodaTypeface);
				}


				title.setText(R.string.alert_internet_connection_error_title);
				message.setText(R.string.alert_internet_connection_error_msg);
				message.setGravity(Gravity.CENTER);
				// Hiding the negative button leaves OK as the only button in the dialog.
				noBtn.setVisibility(View.GONE);
				yesBtn.setText(R.string.btn_ok);
				yesBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						builder.cancel();
						finish();
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * Shown when an offline transaction QR carries a uid or gid that differs from the launch
	 * extras.
	 */
	private void showWrongAccountQRScannedAlert(){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Typeface mCodaTypeface = null;
				AssetManager assets = getAssets();
				if (assets != null) {
					Locale locale = getResources().getConfiguration().locale;
					String language = Locale.getDefault().getLanguage();
					mCodaTypeface = Typeface.createFromAsset(assets,
							"fonts/OpenSans-Regular.ttf");
				}

				final Dialog builder = new Dialog(BarcodeCaptureActivity.this, R.style.MyDialogTheme);
				View layout = LayoutInflater.from(BarcodeCaptureActivity.this).inflate(R.layout.dlog_generic, null);
				builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				builder.setContentView(layout);
				TextView title = (TextView) layout.findViewById(R.id.tvTitle);
				TextView message = (TextView) layout.findViewById(R.id.tvMessage);
				Button yesBtn = (Button) layout.findViewById(R.id.btnPositive);
				Button noBtn = (Button) layout.findViewById(R.id.btnNegative);

				if (mCodaTypeface != null) {
					title.setTypeface(mCodaTypeface);
					message.setTypeface(mCodaTypeface);
					yesBtn.setTypeface(mCodaTypeface);
					noBtn.setTypeface(mCodaTypeface);
				}

				title.setText(R.string.scan_qr_wrong_account_alert_title);
				message.setText(R.string.scan_qr_wrong_account_alert_msg);
				message.setGravity(Gravity.CENTER);
				noBtn.setVisibility(View.GONE);
				yesBtn.setText(R.string.btn_ok);
				yesBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						builder.cancel();
						finish();
					}
				});
				builder.show();
			}
		});
	}

	private void showInvalidQRCodeScannedAlert(){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Typeface mCodaTypeface = null;
				AssetManager assets = getAssets();
				if (assets != null) {
					Locale locale = getResources().getConfiguration().locale;
					String language = Locale.getDefault().getLanguage();
					mCodaTypeface = Typeface.createFromAsset(assets,
							"fonts/OpenSans-Regular.ttf");
				}

				final Dialog builder = new Dialog(BarcodeCaptureActivity.this, R.style.MyDialogTheme);
				View layout = LayoutInflater.from(BarcodeCaptureActivity.this).inflate(R.layout.dlog_generic, null);
				builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				builder.setContentView(layout);
				TextView title = (TextView) layout.findViewById(R.id.tvTitle);
				TextView message = (TextView) layout.findViewById(R.id.tvMessage);
				Button yesBtn = (Button) layout.findViewById(R.id.btnPositive);
				Button noBtn = (Button) layout.findViewById(R.id.btnNegative);

				if (mCodaTypeface != null) {
					title.setTypeface(mCodaTypeface);
					message.setTypeface(mCodaTypeface);
					yesBtn.setTypeface(mCodaTypeface);
					noBtn.setTypeface(mCodaTypeface);
				}

				title.setText(R.string.scan_invalid_qr_alert_title);
				message.setText(R.string.scan_invalid_qr_alert_msg);
				message.setGravity(Gravity.CENTER);
				noBtn.setVisibility(View.GONE);
				yesBtn.setText(R.string.btn_ok);
				yesBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						builder.cancel();
						finish();
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * Uses the same activation-failed strings as the ALERT_ACTIVATION_ERROR case in showAlert.
	 */
	private void showInvalidActQRCodeScannedAlert(){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Typeface mCodaTypeface = null;
				AssetManager assets = getAssets();
				if (assets != null) {
					Locale locale = getResources().getConfiguration().locale;
					String language = Locale.getDefault().getLanguage();
					mCodaTypeface = Typeface.createFromAsset(assets,
							"fonts/OpenSans-Regular.ttf");
				}

				final Dialog builder = new Dialog(BarcodeCaptureActivity.this, R.style.MyDialogTheme);
				View layout = LayoutInflater.from(BarcodeCaptureActivity.this).inflate(R.layout.dlog_generic, null);
				builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				builder.setContentView(layout);
				TextView title = (TextView) layout.findViewById(R.id.tvTitle);
				TextView message = (TextView) layout.findViewById(R.id.tvMessage);
				Button yesBtn = (Button) layout.findViewById(R.id.btnPositive);
				Button noBtn = (Button) layout.findViewById(R.id.btnNegative);

				if (mCodaTypeface != null) {
					title.setTypeface(mCodaTypeface);
					message.setTypeface(mCodaTypeface);
					yesBtn.setTypeface(mCodaTypeface);
					noBtn.setTypeface(mCodaTypeface);
				}

				title.setText(R.string.activation_failed_title);
				message.setText(R.string.activation_failed_msg);
				message.setGravity(Gravity.CENTER);
				noBtn.setVisibility(View.GONE);
				yesBtn.setText(R.string.btn_ok);
				yesBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						builder.cancel();
						finish();
					}
				});
				builder.show();
			}

		});
	}

	private void showInvalidTxQRCodeScannedAlert(){
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Typeface mCodaTypeface = null;
				AssetManager assets = getAssets();
				if (assets != null) {
					Locale locale = getResources().getConfiguration().locale;
					String language = Locale.getDefault().getLanguage();
					mCodaTypeface = Typeface.createFromAsset(assets,
							"fonts/OpenSans-Regular.ttf");
				}

				final Dialog builder = new Dialog(BarcodeCaptureActivity.this, R.style.MyDialogTheme);
				View layout = LayoutInflater.from(BarcodeCaptureActivity.this).inflate(R.layout.dlog_generic, null);
				builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				builder.setContentView(layout);
				// Back and outside taps cannot dismiss this dialog, so OK, which finishes the
				// activity, is the only way out.
				builder.setCancelable(false);
				TextView title = (TextView) layout.findViewById(R.id.tvTitle);
				TextView message = (TextView) layout.findViewById(R.id.tvMessage);
				Button yesBtn = (Button) layout.findViewById(R.id.btnPositive);
				Button noBtn = (Button) layout.findViewById(R.id.btnNegative);

				if (mCodaTypeface != null) {
					title.setTypeface(mCodaTypeface);
					// The larger title size is applied only when the font asset loaded.
					title.setTextSize(20);
					message.setTypeface(mCodaTypeface);
					yesBtn.setTypeface(mCodaTypeface);
					noBtn.setTypeface(mCodaTypeface);
				}

				title.setText(R.string.scan_invalid_txn_qr_alert_title);
				message.setText(R.string.scan_invalid_txn_qr_alert_msg);
				message.setGravity(Gravity.CENTER);
				noBtn.setVisibility(View.GONE);
				yesBtn.setText(R.string.btn_ok);
				yesBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						builder.cancel();
						finish();
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * Unlike the helpers above, each case uses the field mCodaTypeface rather than loading the
	 * font again; every shown case is non-cancelable and finishes the activity on OK.
	 */
	private void showAlert(final int alert) {

		BarcodeCaptureActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						View layout;
						final Dialog builder = new Dialog(BarcodeCaptureActivity.this,
								R.style.MyDialogTheme);
						TextView title;
						TextView message;
						Button yesBtn, noBtn;

						builder.setCancelable(false);

						// A code outside the three cases creates the dialog but never shows it.
						switch (alert) {

							case ALERT_ACCOUNT_EXISTS_ERROR:
								layout = LayoutInflater.from(BarcodeCaptureActivity.this).inflate(
										R.layout.dlog_generic, null);
								builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								builder.setContentView(layout);
								title = (TextView) layout.findViewById(R.id.tvTitle);
								message = (TextView) layout.findViewById(R.id.tvMessage);
								yesBtn = (Button) layout.findViewById(R.id.btnPositive);
								noBtn = (Button) layout.findViewById(R.id.btnNegative);

								title.setTypeface(mCodaTypeface);
								message.setTypeface(mCodaTypeface);
								yesBtn.setTypeface(mCodaTypeface);
								noBtn.setTypeface(mCodaTypeface);

								title.setText(R.string.alert_account_exits_title);
								message.setText(R.string.alert_account_exits_msg);
								message.setGravity(Gravity.CENTER);
								noBtn.setVisibility(View.GONE);
								yesBtn.setText(R.string.btn_ok);
								yesBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										if (builder != null) { builder.cancel(); }
										finish();
									}
								});
								builder.show();

								break;

							case ALERT_ACTIVATION_ERROR:

								layout = LayoutInflater.from(BarcodeCaptureActivity.this).inflate(
										R.layout.dlog_generic, null);
								builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								builder.setContentView(layout);
								title = (TextView) layout.findViewById(R.id.tvTitle);
								message = (TextView) layout.findViewById(R.id.tvMessage);
								yesBtn = (Button) layout.findViewById(R.id.btnPositive);
								noBtn = (Button) layout.findViewById(R.id.btnNegative);

								title.setTypeface(mCodaTypeface);
								message.setTypeface(mCodaTypeface);
								yesBtn.setTypeface(mCodaTypeface);
								noBtn.setTypeface(mCodaTypeface);

								title.setText(R.string.activation_failed_title);
								message.setText(R.string.activation_failed_msg);
								message.setGravity(Gravity.CENTER);
								noBtn.setVisibility(View.GONE);
								yesBtn.setText(R.string.btn_ok);
								yesBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										if (builder != null) { builder.cancel(); }
										finish();
									}
								});

								builder.show();
								break;

							case -1234:

								layout = LayoutInflater.from(BarcodeCaptureActivity.this).inflate(
										R.layout.dlog_generic, null);
								builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								builder.setContentView(layout);
								title = (TextView) layout.findViewById(R.id.tvTitle);
								message = (TextView) layout.findViewById(R.id.tvMessage);
								yesBtn = (Button) layout.findViewById(R.id.btnPositive);
								noBtn = (Button) layout.findViewById(R.id.btnNegative);

								title.setTypeface(mCodaTypeface);
								message.setTypeface(mCodaTypeface);
								yesBtn.setTypeface(mCodaTypeface);
								noBtn.setTypeface(mCodaTypeface);

								// The camera error reuses the account-exists title with the camera
								// error message.
								title.setText(R.string.alert_account_exits_title);
								message.setText(R.string.camera_error_msg);
								message.setGravity(Gravity.CENTER);
								noBtn.setVisibility(View.GONE);
								yesBtn.setText(R.string.btn_ok);
								yesBtn.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										if (builder != null) { builder.cancel(); }
										finish();
									}
								});
								builder.show();
								break;

						}
					}
				});


	}

	/**
	 * Runs on the UI thread from onResume; the camera is not started here until one radio button
	 * is checked or the surface is created.
	 */
	private void showAlertOnlineOrOffline(){
			final Dialog builder = new Dialog(BarcodeCaptureActivity.this,
					R.style.MyDialogTheme);

			Button yesBtn;
			// The dialog cannot be dismissed with back or an outside tap, so the user must pick a
			// mode or press Cancel.
			builder.setCancelable(false);
			final View layout = LayoutInflater.from(BarcodeCaptureActivity.this).inflate(
					R.layout.dlog_qr_choice, null);

			builder.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			builder.setContentView(layout);

			RadioButton onlineRadioBtn = (RadioButton)layout.findViewById(R.id.onlineRadioBtn);
			// Checking online records type 0, closes the dialog, starts the camera and begins the
			// focus loop; a start failure shows the -1234 alert.
			onlineRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
					{
						System.out.println(">>online radio checked");
						activationQRTypeScanned = 0;
						if (builder != null) { builder.cancel(); }
						try {
							cameraSource.start(cameraView.getHolder());
							System.out.println("cam started...");
							if (!focused)
							{
								tryFocus();
							}
						}catch (Exception ie) {
							showAlert(-1234);
						}
					}
				}
			});
			RadioButton offlineRadioBtn =(RadioButton)layout.findViewById(R.id.offlineRadioBtn);
			offlineRadioBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked)
					{
						System.out.println(">>offline radio checked");
						// Offline records type 1, which later lets activation proceed without a
						// network check.
						activationQRTypeScanned = 1;
						if (builder != null) { builder.cancel(); }
						try {
							cameraSource.start(cameraView.getHolder());
							System.out.println("cam started...");
							if (!focused)
							{
								tryFocus();
							}
						}catch (Exception ie) {
							showAlert(-1234);
						}
					}
				}
			});

			// The positive button is relabelled Cancel and leaves the screen with the backward
			// transition.
			yesBtn = (Button) layout.findViewById(R.id.btnPositive);
			yesBtn.setText(R.string.btn_cancel);

			yesBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (builder != null) { builder.cancel(); }
					finish();
					overridePendingTransition(R.anim.left_in, R.anim.right_out);
				}
			});
			builder.show();

	}
}
