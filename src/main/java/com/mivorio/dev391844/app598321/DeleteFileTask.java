package com.mivorio.dev391844.app598321;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path in the background and tells the callback whether it went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean ok);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onComplete(ok);
    }
}
