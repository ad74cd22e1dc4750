/*
 * Subclasses implement only doInBackground, while this base shows and hides the dialog and
 * forwards the result. The dialog appears only when a description is given and the activity is not
 * finishing. It cannot be cancelled, so the user waits for the job. A listener set after the task
 * has finished never receives the result.
 */
package com.belvovio.ddna.controller.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Base of the app's background jobs: shows a progress dialog with the given message while the job
 * runs and hands the AsyncTaskResult to the listener on the UI thread.
 */
public abstract class CryptokiAsyncTask<Params, Result> extends AsyncTask<Params, Void, AsyncTaskResult<Result>> {

    public interface OnTaskCompletedListener<T> {
        void taskCompleted(AsyncTaskResult<T> result);
    }

    private final Activity context;
    private final String description;
    private ProgressDialog progressDialog;
    private OnTaskCompletedListener<Result> listener;

    public CryptokiAsyncTask(Activity context, String description) {
        this.context = context;
        this.description = description;
    }

    public Activity getContext() {
        return context;
    }

    public void setTaskCompletedListener(OnTaskCompletedListener<Result> listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        // onPreExecute already runs on the UI thread, so runOnUiThread runs the block at once
        // rather than posting it.
        if (description != null && context != null && !context.isFinishing()) context.runOnUiThread(() -> {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(description);
            progressDialog.setCancelable(false);
            progressDialog.show();
        });
    }

    @Override
    protected abstract AsyncTaskResult<Result> doInBackground(Params... params);

    @Override
    protected void onPostExecute(AsyncTaskResult<Result> result) {
        // Dismissal is skipped once the activity is destroyed, because its window is already gone.
        if (progressDialog != null && progressDialog.isShowing() && !context.isDestroyed())
            progressDialog.dismiss();
        if (listener != null)
            listener.taskCompleted(result);
    }
}
