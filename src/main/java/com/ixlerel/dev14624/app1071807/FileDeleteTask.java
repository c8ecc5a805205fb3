/*
 * doInBackground runs on the AsyncTask worker and onPostExecute on the main thread, so the
 * listener, which may be null, hears the result on the main thread.
 */
package com.ixlerel.dev14624.app1071807;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background, then tells its listener on the main thread whether they are all gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A file counts as gone if delete succeeds or it no longer exists, so a missing path
            // is no failure; the loop goes on past a failure, and one remaining file makes the
            // result false.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onResult(deleted);
        }
    }
}
