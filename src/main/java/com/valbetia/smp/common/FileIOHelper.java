/*
 * Turns a received file message into a file in an Offline folder at the root of external storage
 * and returns its path through OnFileCreatedCallback. getFilePath checks free space against the
 * body size, builds the target path, reuses a file that already exists, and otherwise writes the
 * body with SaveFileAsync. Exactly one callback method fires per call, either synchronously or
 * after the async write. getMIMEtype separately maps a local path's extension to a MIME type.
 */
package com.valbetia.smp.common;

import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.webkit.MimeTypeMap;

import com.valbetia.smp.async.SaveFileAsync;
import com.valbetia.smp.debug.Logging;
import com.valbetia.smpwrapper.models.Message;

import java.io.File;

public class FileIOHelper {

    protected static final String TAG = "FileIOHelper";

    public static interface OnFileCreatedCallback {
        void onNotEnoughMemory();
        void onFailed();
        void onFileCreated(String path);
    }

    public static final String FOLDER_NAME = "Offline";

    public static void getFilePath(final Message fileMessage, final OnFileCreatedCallback callback) {
        boolean enough = enoughSpaceAvailable(fileMessage.getFileBody().length);
        if(enough) {
            final File file = getNewFilePath(fileMessage.getText());
            if(file != null) {
                // An existing file with the same name is treated as already saved: its path is
                // reported and the body is not written again.
                if(file.exists()) {
                    callback.onFileCreated(file.getPath());
                } else {
                    // The write runs in the background, so onFileCreated or onFailed arrives later
                    // on the UI thread.
                    new SaveFileAsync(file, new SaveFileAsync.SaveFileCallback() {
                        @Override
                        public void onCompleted() {
                            callback.onFileCreated(file.getPath());
                        }
                        @Override
                        public void onFailed() {
                            callback.onFailed();
                        }
                    }).execute(fileMessage.getFileBody());
                }
            } else {
                callback.onFailed();
            }
        } else {
            callback.onNotEnoughMemory();
        }
    }

    private static File getNewFilePath(String fileName) {
        boolean success = true;
        File offlineDirectory = new File(Environment.getExternalStorageDirectory() + "/" + FOLDER_NAME);
        if (!offlineDirectory.exists()) {
            // If the folder is missing and mkdir fails, the method returns null and getFilePath
            // reports onFailed.
            success = offlineDirectory.mkdir();
        }
        // keep only the last path segment so received names cannot leave the folder
        String safeName = new File(String.valueOf(fileName)).getName();
        // A null fileName becomes the literal name "null" through String.valueOf.
        return success ? new File(Environment.getExternalStorageDirectory(), "/" + FOLDER_NAME + "/" + safeName) : null;
    }

    private static boolean enoughSpaceAvailable(int fileByteSize) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are cast to long before multiplying, so large volumes do not overflow int.
        // For example, 4096-byte blocks times 1,000,000 blocks gives 4,096,000,000, which exceeds
        // the int maximum.
        long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
        // The comparison is strict, so a file exactly equal to the free space is rejected.
        return bytesAvailable > fileByteSize;
    }

    public static String getMIMEtype(String localUrl) {
        String type = null;
        try {
            File file = new File(localUrl);
            Uri file_uri = Uri.fromFile(file);
            // The extension is taken from the file URI. An extension that MimeTypeMap does not
            // know, or a caught exception, leaves the result null.
            String extension = MimeTypeMap.getFileExtensionFromUrl(file_uri.toString());
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        } catch (Exception ex) {
            Logging.w(TAG, ex.getLocalizedMessage());
        }
        return type;
    }
}
