/*
 * Deletes every given path on a background thread and reports the combined result on the main
 * thread.
 */
package com.mivorio.dev546104.app980555;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths in the background, then tells its callback whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= means every path is still attempted after one fails; with
            // no paths the result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
