/*
 * Imports a picked image into the share view. pickImage opens a chooser for any image,
 * handleResult turns the returned URI into a file path and decodes it off the main thread, and
 * restoreImage decodes that same path again. Both decodes use the shared decodeOptions, whose
 * sample size is set from the import-quality setting just before decoding, and both write the
 * result to ShareView.sourceBitmap before scaling it. The progress dialog is shown before each
 * decode and dismissed after it, a toast reports failure, and the registered callback is told the
 * outcome once and then cleared.
 */
package com.alreno.filtercamera.ForImportedImage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.alreno.filtercamera.AppSettings;
import com.alreno.filtercamera.ForShareActivity.ShareView;
import com.alreno.filtercamera.R;
import com.alreno.filtercamera.Utils.FileUtils;
import com.alreno.filtercamera.Utils.ToastHelper;

public class ImportedImageLoader {
    /**
     * Shared by every decode: ARGB_8888 keeps four bytes per pixel, and inSampleSize starts at 1
     * (full size) until applySampleSize changes it.
     */
    public static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    static{
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        decodeOptions.inSampleSize = 1;
    }

    /**
     * One-shot listener: each finished load or restore calls it and then sets it to null, so
     * setCallback must be called again before every load that needs notifying.
     */
    private static LoadCallback callback = null;

    public static void pickImage(final Activity activity){
        final Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chosen item comes back to the activity's onActivityResult with request code 1.
        activity.startActivityForResult(Intent.createChooser(intent, "Select Pictures"), 1);
    }
    public static void applySampleSize(){
        // Matches importQuality against the option entries; if none match, inSampleSize keeps
        // its previous value. A size of 4 decodes a 4000x3000 image as 1000x750, using 1/16 of
        // the pixels.
        if(AppSettings.importQualityOptions[2].equals(AppSettings.importQuality)) decodeOptions.inSampleSize = 4;
        else if(AppSettings.importQualityOptions[1].equals(AppSettings.importQuality)) decodeOptions.inSampleSize = 2;
        else if(AppSettings.importQualityOptions[0].equals(AppSettings.importQuality)) decodeOptions.inSampleSize = 1;
    }
    /**
     * Path of the most recent import, set on the background thread in handleResult and read again
     * by restoreImage.
     */
    static String currentPath;
    public static void handleResult(final Activity activity, final int requestCode, final int resultCode, final Intent data){
        // data must be non-null, since getData is called on it directly.
        final Uri imageUri = data.getData();
        final String imagePath = FileUtils.getPath(activity.getBaseContext(), imageUri);

        //load asynchronous
        new AsyncTask<String, Void, Void>() {
            boolean failed;

            private Void load(String ...params) {
                try {
                    currentPath = params[0];
                    applySampleSize();
                    ShareView.sourceBitmap = BitmapFactory.decodeFile(currentPath, decodeOptions);
                    // A null bitmap from decodeFile marks the load as failed, and scaling only
                    // runs on a decoded bitmap.
                    failed = ShareView.sourceBitmap == null;
                    if(!failed) ShareView.scaleBitmap();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            private void postLoad(Void res) {
                // Errors from dismissing the dialog are only printed, so the toast and callback
                // below still run.
                try { ImportedImageActivity.progressDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }

                if(failed) ToastHelper.showToastOnMainThread(activity, activity.getResources().getString(R.string.import_process_error), Toast.LENGTH_LONG);

                if(callback!=null) {
                    callback.onFinished(failed);
                    callback = null;
                }
            }

            @Override
            protected void onPreExecute() {
                try { ImportedImageActivity.progressDialog.show(); } catch (Exception e) { e.printStackTrace(); }
                // Reset on the main thread before the background work starts, so a flag from an
                // earlier run is not carried over; onPostExecute reads it afterwards.
                failed = false;
            }

            @Override
            protected Void doInBackground(String... params) {
                return load(params);
            }

            @Override
            protected void onPostExecute(Void res) {
                postLoad(res);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
    }

    public interface LoadCallback {
        void onFinished(boolean failed);
    }

    public static void setCallback(LoadCallback cb){ callback = cb; }

    public static void restoreImage(final Activity activity) {

        //load asynchronous
        new AsyncTask<Void, Void, Void>() {
            boolean failed;

            private Void restore(Void... params) {
                try {
                    applySampleSize();
                    // Re-reads the last imported path with the current quality setting, so a
                    // setting changed since the import gives a different sample size.
                    ShareView.sourceBitmap = BitmapFactory.decodeFile(currentPath, decodeOptions);
                    failed = ShareView.sourceBitmap == null;
                    Log.e("TEST", "restoreImage : " + String.valueOf(!failed));
                    if(!failed) ShareView.scaleBitmap();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            private void postRestore(Void res) {
                try { ImportedImageActivity.progressDialog.dismiss(); } catch (Exception e) { e.printStackTrace(); }
                if(failed) ToastHelper.showToastOnMainThread(activity, activity.getResources().getString(R.string.restore_process_error), Toast.LENGTH_LONG);

                if(callback!=null) {
                    callback.onFinished(failed);
                    callback = null;
                }
            }

            @Override
            protected void onPreExecute() {
                try { ImportedImageActivity.progressDialog.show(); } catch (Exception e) { e.printStackTrace(); }
                failed = false;

            }

            @Override
            protected Void doInBackground(Void... params) {
                return restore(params);
            }

            @Override
            protected void onPostExecute(Void res) {
                postRestore(res);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
