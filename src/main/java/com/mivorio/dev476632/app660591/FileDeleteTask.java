/*
 * Deletes each given path on AsyncTask's background thread and reports one combined result to the
 * callback on the main thread.
 */
package com.mivorio.dev476632.app660591;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports the result on the main thread. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // A missing file counts as success. The result turns false if any existing file fails to
        // delete, and the remaining paths are still tried.
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onComplete(success);
        }
    }
}
