/*
 * Calls File.delete for each path in doInBackground and hands the combined result to the callback
 * in onPostExecute.
 */
package com.elsadex.suarakutilangpikat2018.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * @return Whether every file was deleted.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting after a failure. A path that does not exist
            // counts as a failure, and an empty list of paths gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
