/*
 * Downloads a file from an HTTP or HTTPS URL to external storage while a non-cancelable dialog
 * shows the percentage received. showDialog builds the dialog and at once starts a background
 * task. The task reports the saved path, numeric alert codes and the final outcome through the
 * DownloadDialogDelegate. Failures are sorted into file-exists, no-location, no-space or
 * generic-error alerts. A partial file is deleted on a generic error or on cancellation, and the
 * dialog is dismissed when the task finishes or is cancelled.
 */
package com.telrinia.ooredoo.android.eztoken.httppost;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.widget.TextView;

import com.telrinia.ooredoo.android.eztoken.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadDialog {

	private static final String directory = "/doxShield/";
	private static final int BUFFER_SIZE = 8 * 1024;
	private String url;
	private Activity activity;
	private Dialog dlg;
	private TextView downloadMessage;
	private DownloadDialogDelegate delegate;
	private ContentDownloaderTask contentDownloaderTask;
	private int titleId;
	private String fileLocation = "";
	/**
	 * Alert codes handed to delegate.showAlert; the delegate decides what each one shows.
	 */
	private final int ALERT_DOWNLOAD_CANCELLED = 405;
	private final int ALERT_DOWNLOAD_ERROR = 407;
	private final int ALERT_DOWNLOAD_NO_LOCATION = 408;
	private final int ALERT_DOWNLOAD_NO_SPACE_AVAILABLE = 410;
	private final int ALERT_DOWNLOAD_FILE_EXISTS = 411;

	private DownloadDialog(final Activity activity, final DownloadDialogDelegate delegate, final String url,
						   int titleId) {
		this.activity = activity;
		this.delegate = delegate;
		this.url = url;
		this.titleId = titleId;
		init();
	}

	private void init() {
		// Not cancelable, so the back key cannot dismiss it; it closes only through dismiss from
		// the task or close().
		Dialog loadDialog = new Dialog(activity, R.style.MyDialogTheme);
		loadDialog.setContentView(R.layout.dlog_generic);
		loadDialog.setCancelable(false);
		loadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		loadDialog.findViewById(R.id.tvTitle).setVisibility(View.GONE);
		TextView tvMsg = (TextView)loadDialog.findViewById(R.id.tvMessage);
		loadDialog.findViewById(R.id.lyButtons).setVisibility(View.GONE);
		tvMsg.setText(titleId);
		dlg = loadDialog;
		downloadMessage = tvMsg;
		loadDialog.show();
		contentDownloaderTask = new ContentDownloaderTask();
		// params[0] is the file name prefix and params[1] the URL, matching how doInBackground
		// reads them.
		contentDownloaderTask.execute("DoxShield_", url);
	}

	public static void showDialog(final Activity activity, final DownloadDialogDelegate delegate, final String url,
								  int titleId) {
		// The instance is not returned; the started task and the shown dialog carry the download
		// on their own.
		new DownloadDialog(activity, delegate, url, titleId);
	}

	public boolean isShowing() {
		return dlg != null ? dlg.isShowing() : false;
	}

	public void close() {
		if (dlg != null)
			dlg.dismiss();
	}

	private class ContentDownloaderTask extends AsyncTask<String, Integer, Void> {
		/**
		 * Stays -1 until a content length is read, and getContentLength also gives -1 when the
		 * length is unknown.
		 */
		int size = -1;
		BufferedOutputStream bos = null;
		FileOutputStream fileOut = null;
		boolean completed = false;
		int decryptMode;
		long sdcardFree;
		boolean fileExists = false;
		String extension = "";

		@Override
		protected Void doInBackground(String... params) {
			try {
				String state = Environment.getExternalStorageState();
				if (!Environment.MEDIA_MOUNTED.equals(state)) {
					// With size still -1, a free value of -1 makes the catch block choose
					// ALERT_DOWNLOAD_NO_LOCATION.
					sdcardFree = -1;
					throw new Exception();
				}

				// Keeps only the last path segment: /a/b/report.pdf gives report.pdf and extension
				// .pdf; a name with no dot gives an empty extension.
				String name = new URL(params[1]).getPath().replaceAll(".*/", "");
				extension = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
				String path = Environment.getExternalStorageDirectory().getPath() + "/documents/";
				File filePath  = new File(path);
				// Falls back to a doxShield folder only when documents is missing; mkdir creates
				// one level and its result is not checked.
				if (!filePath.exists())
				{
					path = Environment.getExternalStorageDirectory().getPath() + "/doxShield/";
					File newDir  = new File(path);
					newDir.mkdir();
				}
				// With prefix DoxShield_ and the documents folder present, this is the external
				// root plus /documents/DoxShield_, and the suffix is added after connecting.
				fileLocation = path + params[0];
				URL myFileUrl = new URL(params[1]);
				HttpURLConnection conn = null;
				if(myFileUrl.getProtocol().toLowerCase().equals("http")){
					conn = (HttpURLConnection) myFileUrl.openConnection();
				}else if(myFileUrl.getProtocol().toLowerCase().equals("https")){
					conn = (HttpsURLConnection) myFileUrl.openConnection(Proxy.NO_PROXY);
				}

				conn.setDoInput(true);
				conn.setConnectTimeout(10000);
				conn.connect();
				InputStream is = conn.getInputStream();
				BufferedInputStream bin = new BufferedInputStream(is);

				size = conn.getContentLength();
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
				// Free bytes on external storage; it is compared with size only when an exception
				// is caught, not before writing.
				sdcardFree = ((long) stat.getBlockSize() * stat.getAvailableBlocks());
				// decryptMode 1 stores the body with a .dat suffix instead of the URL's extension.
				fileLocation = fileLocation + (decryptMode == 1 ? ".dat" : extension);
				delegate.setFileLocation(fileLocation);
				File f = new File(fileLocation);
				// An existing file is never overwritten; the flag routes the catch block to
				// ALERT_DOWNLOAD_FILE_EXISTS.
				if (f.exists()) {
					fileExists = true;
					throw new Exception();
				}
				fileOut = new FileOutputStream(fileLocation);
				bos = new BufferedOutputStream(fileOut);
				byte[] b = new byte[BUFFER_SIZE];
				int i = 0, count;
				// The loop also stops as soon as the task is cancelled, leaving a partial file for
				// the cancel cleanup.
				while ((count = bin.read(b, 0, b.length)) != -1 && !isCancelled()) {
					bos.write(b, 0, count);
					i = i + count;
					// Publishes the running byte total, which onProgressUpdate turns into a
					// percentage.
					publishProgress(i);
				}

				if (!isCancelled()) {
					completed = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Alerts touch the UI, so they are posted to the main thread from this worker
				// thread.
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (fileExists)
							delegate.showAlert(ALERT_DOWNLOAD_FILE_EXISTS);
						else if (sdcardFree <= size) {
							if (size == -1)
								delegate.showAlert(ALERT_DOWNLOAD_NO_LOCATION);
							else
								delegate.showAlert(ALERT_DOWNLOAD_NO_SPACE_AVAILABLE);

						} else {
							// A cancelled task gets its alert from onCancelled instead.
							if (!isCancelled())
								delegate.showAlert(ALERT_DOWNLOAD_ERROR);
							// fileLocation already ends in .dat or the extension; only a file this task opened is removed
							File f = new File(fileLocation);
							if (fileOut != null && f.exists()) {
								f.delete();
							}
						}
					}
				});
				if (fileOut != null && bos != null)
					closeOutputs();
			}

			// Deletes whatever was written when the loop stopped because of a cancel.
			if (isCancelled()) {
				File f = new File(fileLocation);
				if (f.exists()) {
					f.delete();
				}
				File f1 = new File(fileLocation);
				if (f1.exists()) {
					f1.delete();
				}
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// Runs on the main thread in place of onPostExecute after a cancel, so the streams are
			// closed here.
			if (fileOut != null && bos != null)
				closeOutputs();
			// This name matches only if the cancel came before the suffix was added to
			// fileLocation.
			File f = new File(fileLocation + ".dat");
			if (f.exists()) {
				f.delete();
			}
			File f1 = new File(fileLocation + extension);
			if (f1.exists()) {
				f1.delete();
			}
			delegate.showAlert(ALERT_DOWNLOAD_CANCELLED);
			dlg.dismiss();
			delegate.downloadCompleted(false, "");
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// size is -1 or 0 when the server sends no usable content length
			if (progress[0] >= 0 && size > 0) {
				// Example: 4096 of 8192 bytes gives 409600 / 8192 = 50%.
				int percentage = (progress[0] * 100) / size;
				downloadMessage.setText("Downloading " + percentage + "%");
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs whether or not the copy finished; closeOutputs skips streams that were never
			// opened.
			closeOutputs();
			if (completed) {
				delegate.downloadCompleted(true, "");
			} else {
				delegate.downloadCompleted(false, "");
			}
			if (dlg != null)
				dlg.dismiss();
		}

		/**
		 * Flushes the buffered stream first so its pending bytes reach fileOut before both close;
		 * an IOException is only logged.
		 */
		private void closeOutputs() {
			try {
				if (bos != null) {
					bos.flush();
					bos.close();
				}
				if (fileOut != null) {
					fileOut.flush();
					fileOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

}
