/*
 * Runs a Runnable on the AsyncTask thread pool behind a spinner dialog and afterwards, on the UI
 * thread, either shows an error toast or runs onDone and redraws the ShareView. isLoading is
 * raised when the task starts and lowered on every finish path, so other threads can poll it.
 */
package com.alreno.filtercamera.Utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alreno.filtercamera.ForShareActivity.ShareView;
import com.alreno.filtercamera.R;

public class ProgressTaskRunner {
    /**
     * Static, so a second call replaces the reference to the first call's dialog; each task keeps
     * its own.
     */
    private static ProgressDialog progressDialog;
    public static volatile boolean isLoading = false;

    /**
     * Has to be called on the UI thread, because the dialog is built here and onPreExecute runs on
     * the thread that starts the task.
     */
    public static void runWithProgress(final ShareView view, final Runnable task, final Runnable onDone) {
        progressDialog = new ProgressDialog(view.getContext());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setMessage(view.getResources().getString(R.string.loading));

        new AsyncTask<Void, Void, Void>(){
            // Written in the background and read in onPostExecute; AsyncTask orders these, so the
            // UI thread sees the final value.
            private boolean failed;
            private final ProgressDialog taskDialog = progressDialog;
            @Override
            protected void onCancelled() {
                isLoading = false;
                if(taskDialog != null && taskDialog.isShowing()) taskDialog.dismiss();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    task.run();
                } catch (Exception e) {
                    failed = true;
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                taskDialog.dismiss();
                if (failed) {
                    isLoading = false;
                    ToastHelper.showToast(view.getContext(), R.string.error, Toast.LENGTH_LONG);
                } else {
                    isLoading = false;
                    if (onDone != null) {
                        onDone.run();
                    }
                    // onDone runs before the laidOut flag is cleared and the view invalidated, so
                    // the redraw sees its results.
                    view.laidOut = false;
                    view.invalidate();
                }
            }

            @Override
            protected void onPreExecute() {
                isLoading = true;
                failed = false;
                taskDialog.show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
