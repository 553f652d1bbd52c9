/*
 * Runs File.delete on a background thread and hands its result to the callback on the main thread.
 */
package com.sytabex.musikpopsunda;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a cached file off the main thread and reports the outcome on it.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; false means the file was missing or could not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        callback.onDeleteResult(result);
    }
}
