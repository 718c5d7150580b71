package com.mivorio.dev661033.app662325;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread; the callback gets true when all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A path with no file counts as deleted, so only an existing file that fails to delete
            // makes the result false; no paths at all gives true.
            if (file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread; with no callback the result is dropped.
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
