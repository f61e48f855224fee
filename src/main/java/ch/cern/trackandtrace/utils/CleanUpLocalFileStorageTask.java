/*
 * An AsyncTask that deletes the given files in the background and logs the outcome for each one.
 * It never calls logAndStoreException, so displayAlertIfErrorInBackground returns false for this
 * task.
 */
package ch.cern.trackandtrace.utils;

import android.util.Log;

import java.io.File;
import java.util.Arrays;

import static ch.cern.trackandtrace.utils.Constants.CTT_;

/**
 * async task for cleaning local file storage
 */
public class CleanUpLocalFileStorageTask extends AbstractAsyncTask<File, Void, Void> {

    private static final String TAG = CTT_ + CleanUpLocalFileStorageTask.class.getSimpleName();

    @SuppressWarnings("all")
    @Override
    protected Void doInBackground(File... filesToDelete) {
        // Null or empty input does nothing and simply returns null.
        if (filesToDelete != null && filesToDelete.length > 0) {
            Log.i(TAG, ".doInBackground() fileToDeleteLlist: " + Arrays.toString(filesToDelete));
            for (File f : filesToDelete) {
                // Only existing regular files are attempted; missing paths and directories are
                // skipped without any log line.
                if(f.exists() && f.isFile()) {
                    try {
                        // A false return from delete is logged as a warning. Exceptions are caught
                        // per file, so one failure does not stop the remaining files.
                        if (f.delete()) {
                            Log.d(TAG, ".doInBackground() successfully deleted file: " + f.getAbsolutePath());
                        } else {
                            Log.w(TAG, ".doInBackground() could not delete file: " + f.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        //its cleanup, so failures are ok...
                        Log.e(TAG, ".doInBackground() error during deletion of: " + f.getAbsolutePath(), e);
                    }
                }
            }
        }
        return null;
    }
}
