package com.elsadex.suarakutilangpikat2018.offline;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback { void onDeleted(boolean success); }
    private final DeleteCallback callback;
    FileDeleteTask(DeleteCallback callback) { this.callback = callback; }
    @Override
    protected Boolean doInBackground(String... paths) { return new File(paths[0]).delete(); }
    @Override
    protected void onPostExecute(Boolean success) { callback.onDeleted(success); }
}
