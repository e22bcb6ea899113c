/*
 * An AsyncTask that deletes one path on a background thread in doInBackground. It passes the
 * result to an optional callback in onPostExecute.
 */
package com.elratec.ldrnaziamarwiana;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given path off the main thread and reports the outcome back on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No path, or a failed delete, gives false. Paths after the first are ignored.
        return ((paths.length > 0) && new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
