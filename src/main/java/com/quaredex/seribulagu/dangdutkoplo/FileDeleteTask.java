/*
 * Runs File.delete for each given path on a background thread and passes one combined result to
 * the optional callback on the main thread.
 */
package com.quaredex.seribulagu.dangdutkoplo;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells the callback on the main thread whether every one
 * of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean isDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every later path after a failure; the result is
            // true only if all deletes succeed, and true when no paths are given.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onComplete(deleted);
        }
    }
}
