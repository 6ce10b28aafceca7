/*
 * Writes one byte array to a given file on a background thread and reports the outcome to a
 * SaveFileCallback on the UI thread. Only the first array passed to execute is written.
 */
package com.valbetia.smp.async;

import android.os.AsyncTask;

import com.valbetia.smp.debug.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveFileAsync extends AsyncTask<byte[], Void, Boolean> {
	protected static final String TAG = "SaveFileAsync";
	private File newFile;
	private SaveFileCallback callback;

	public SaveFileAsync(File newFile, SaveFileCallback callback) {
		this.newFile = newFile;
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(byte[]... byteData) {
		boolean isSuccess = false;
		// A null file skips the write entirely, so the result stays false and onFailed is
		// reported.
		if (newFile != null) {
			try {
				FileOutputStream fos = new FileOutputStream(newFile.getPath());
				try {
					fos.write(byteData[0]);
				} finally {
					// Closing in finally releases the stream even when write throws; the
					// IOException still reaches the catch below, so isSuccess stays false.
					fos.close();
				}
				// Reached only when both the write and the close succeeded.
				isSuccess = true;
			} catch (IOException e) {
				Logging.e(TAG, "Error saving file.", e);
			}
		}
		return isSuccess;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if(result) {
			callback.onCompleted();
		} else {
			callback.onFailed();
		}
	}
	
	public interface SaveFileCallback {
		void onCompleted();
		void onFailed();
	}
}
