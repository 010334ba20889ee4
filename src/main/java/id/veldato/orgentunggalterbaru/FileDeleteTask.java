package id.veldato.orgentunggalterbaru;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports whether it is gone to its callback on the main
 * thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteComplete(success);
    }
}
