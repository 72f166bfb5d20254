/*
 * Callbacks through which DownloadDialog reports the saved path, alert codes and the final
 * download outcome.
 */
package com.telrinia.ooredoo.android.eztoken.httppost;

public interface DownloadDialogDelegate {
	public void downloadCompleted(boolean result, String message);
	public void setFileLocation(String downloadFileLocation);
	public void showAlert(int alertId);
	public void setFileSize(long size);
	public void setDecryptDownloadedFileFlag(boolean flag, String passPhrase, String entityName);
}
