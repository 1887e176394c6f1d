/*
 * Deletes the given paths in doInBackground and hands the combined outcome to the callback in
 * onPostExecute.
 */
package com.veldetro.boobamusique;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether every
 * given file is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleteTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        for (String path : paths)
        {
            // Null and empty paths are skipped and don't count as failures, so a call with no real
            // paths reports success.
            if (path == null || path.length() == 0)
                continue;
            File f = new File(path);
            // a file that is already gone counts as deleted
            if (f.exists() && !f.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // A null callback is allowed; the result is then dropped.
        if (callback != null)
            callback.onDeleted(success != null && success);
    }
}
