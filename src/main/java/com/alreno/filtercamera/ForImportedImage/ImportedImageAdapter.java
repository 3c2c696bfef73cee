/*
 * A grid adapter that shows the imported image under each filter in FilterCore.filters and makes
 * the thumbnails on a background task. FilterTask scales ShareView.sourceBitmap down and applies
 * one filter per cell in index order. It stores each result in bitmaps under bitmapLock, and each
 * published step makes the grid redraw. getView shows a spinner for cells that are still null.
 * processState is shared with the activity and with item clicks: any value other than
 * FILTER_PROCESS_RUN stops the loop. The task's end sets FILTER_PROCESS_FINISH, which the waiting
 * code polls for. A click filters the full-size source bitmap and opens the share screen.
 */
package com.alreno.filtercamera.ForImportedImage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alreno.filtercamera.ForShareActivity.ShareActivity;
import com.alreno.filtercamera.ForShareActivity.ShareView;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.R;
import com.alreno.filtercamera.Utils.ToastHelper;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

import java.util.ArrayList;
import java.util.List;

public class ImportedImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    enum FilterProcessState {FILTER_PROCESS_RUN, FILTER_PROCESS_FINISH, INTERRUPT_BUT_ITEM_WAS_SELECTED, INTERRUPT_BUT_BACK_BTN_PRESSED}
    /**
     * volatile because pool threads poll this field while the main thread writes it.
     */
    public volatile FilterProcessState processState;
    List<Integer>  requestedPositions = new ArrayList<>();
    Activity       activity;
    LayoutInflater inflater;
    Bitmap         [] bitmaps;
    int            itemCount;

    /**
     * Guards bitmaps between FilterTask, which writes a cell while holding the lock, and getView
     * and the two scan methods on the main thread.
     */
    private Object bitmapLock = new Object();

    /**
     * Starts the first FilterTask at once, so ShareView.sourceBitmap and FilterCore.filters must
     * be ready before the adapter is constructed.
     */
    public ImportedImageAdapter(Activity act, int count) {
        activity = act;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemCount = count;
        bitmaps = new Bitmap[itemCount];

        new FilterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds index to requestedPositions only once and returns whether it was new. A second call
     * with 3 leaves the list as it is and returns false.
     */
    private boolean markRequested(int index){
        boolean isNew = true;
        for(int requested : requestedPositions)
            if(requested == index) { isNew = false; break; }
        if(isNew)
            requestedPositions.add(index);
        return isNew;
    }

    public boolean allBitmapsLoaded(){
        synchronized (bitmapLock) {
            for(Bitmap bitmap : bitmaps)
                if (bitmap == null) return false;
        }
        return true;
    }

    /**
     * Returns bitmaps.length when no cell is empty, so a FilterTask started then runs no
     * iterations.
     */
    public int firstMissingIndex(){
        synchronized (bitmapLock) {
            for(int i = 0; i < bitmaps.length; i++)
                if (bitmaps[i] == null) return i;
        }
        return bitmaps.length;
    }

    public void refreshFiltering(){
        new FilterTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getCount() {
        return itemCount;
    }
    @Override
    public Object getItem(int i) {
        return null;
    }
    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Log.e("TEST", "getView with : " + String.valueOf(position));

        RelativeLayout layout;
        if (convertView == null) {
            layout = (RelativeLayout) inflater.inflate(R.layout.filters_grid_item, null);

            markRequested(position);
        }
        else {
            layout = ((RelativeLayout) convertView);
            markRequested(position);
        }

        // Under the lock, each cell shows either its finished thumbnail or the spinner, so a
        // recycled view never leaves another position's image visible.
        synchronized (bitmapLock) {
            if (bitmaps[position] != null) {
                Log.e("TEST", "Open view from getView : " + String.valueOf(position));
                ImageView imageView = ((ImageView) layout.findViewById(R.id.image_view));
                ProgressBar progressBar = ((ProgressBar) layout.findViewById(R.id.progress_bar));

                if(progressBar.getVisibility() == View.VISIBLE)
                    progressBar.setVisibility(View.INVISIBLE);
                if(imageView.getVisibility() == View.INVISIBLE)
                    imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bitmaps[position]);
            }
            if (bitmaps[position] == null) {
                Log.e("TEST", "Hide view from getView : " + String.valueOf(position));
                ImageView imageView = ((ImageView) layout.findViewById(R.id.image_view));
                ProgressBar progressBar = ((ProgressBar) layout.findViewById(R.id.progress_bar));

                if(progressBar.getVisibility() == View.INVISIBLE)
                    progressBar.setVisibility(View.VISIBLE);
                if(imageView.getVisibility() == View.VISIBLE)
                    imageView.setVisibility(View.INVISIBLE);
            }
        }

        TextView textView = (TextView)layout.findViewById(R.id.text_view);
        textView.setText(FilterCatalog.labelByType.get(FilterCore.filters[position].filter));
        // Cells are half the surface width less 25 pixels, and half the surface height. A 1080 by
        // 1920 surface gives 515 by 960.
        layout.setLayoutParams(new AbsListView.LayoutParams(MainActivity.surfaceWidth / 2 - 25, MainActivity.surfaceHeight / 2));

        return layout;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, final View v, final int position, final long id) {

        class SelectItemTask extends AsyncTask<Integer, Integer, Void> {
            boolean hasError;
            protected Void doInBackground(Integer... params) {
                try {
                    // onPreExecute has already asked any running FilterTask to stop, so this waits
                    // for that task's onPostExecute to set FILTER_PROCESS_FINISH.
                    while (processState != FilterProcessState.FILTER_PROCESS_FINISH){
                        Thread.sleep(40);
                    }
                    // The unfiltered copy is kept for the share screen before the filter changes
                    // sourceBitmap in place.
                    ShareActivity.originalBitmap = ShareView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                    FilterCore.filters[params[0]].applyFilter(ShareView.sourceBitmap);
                    ShareView.scaleBitmap();
                } catch (Exception e) {
                    e.printStackTrace();
                    hasError = true;
                }
                return null;
            }
            protected void onPreExecute() {
                ImportedImageActivity.progressDialog.show();
                hasError = false;
                // Stopping filtering early leaves empty cells, which refreshFiltering fills when
                // the share screen returns.
                if(processState != FilterProcessState.FILTER_PROCESS_FINISH)
                    processState = FilterProcessState.INTERRUPT_BUT_ITEM_WAS_SELECTED;
            }

            protected void onPostExecute(Void nothing) {
                ImportedImageActivity.progressDialog.dismiss();
                if(!hasError) {
                    ShareActivity.mode = ShareActivity.Mode.CAPTURE;
                    ShareActivity.importMode = ShareActivity.ImportMode.SHARE;
                    // Request code 2 leads the activity's onActivityResult back to this adapter.
                    activity.startActivityForResult(new Intent(activity, ShareActivity.class), 2);
                }
                else ToastHelper.showToastOnMainThread(activity, activity.getResources().getString(R.string.select_filtered_image_error), Toast.LENGTH_SHORT);

            }
        }
        new SelectItemTask(){}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
    }

    /**
     * Fills empty cells from the first missing index onward while processState stays
     * FILTER_PROCESS_RUN.
     */
    private class FilterTask extends AsyncTask<Void, Integer, Void> {
        boolean hasError;

        protected Void doInBackground(Void... v) {
            hasError = false;
            // Thumbnails start at a quarter of the source's width and height. After an
            // OutOfMemoryError the divisor doubles and stays doubled for later cells: 4, then 8,
            // 16 and 32. A failure at 32 ends the run with an error.
            int scaleCoeff = 4;

            for (int index = firstMissingIndex(); index < itemCount && processState == FilterProcessState.FILTER_PROCESS_RUN; index++) {
                // The lock is held across both scaling and filtering, so getView never sees a cell
                // that is only half filtered.
                synchronized (bitmapLock) {
                    try {
                        bitmaps[index] = Bitmap.createScaledBitmap(ShareView.sourceBitmap, ShareView.sourceBitmap.getWidth() / scaleCoeff,
                                ShareView.sourceBitmap.getHeight() / scaleCoeff, false);
                        FilterCore.filters[index].applyFilter(bitmaps[index]);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        // The cell holds no unfiltered copy, so a refresh fills it again.
                        bitmaps[index] = null;
                        // retry the same item with a smaller copy
                        if (scaleCoeff <= 16) {
                            scaleCoeff *= 2;
                            index--;
                        } else {
                            hasError = true;
                            break;
                        }
                    }
                    // Each finished or cleared cell triggers a redraw on the main thread.
                    publishProgress(index);
                }
            }

            return null;
        }

        protected void onPreExecute() {
            // Set on the main thread before doInBackground starts, so the loop condition holds
            // from the first pass.
            processState = FilterProcessState.FILTER_PROCESS_RUN;
        }

        protected void onProgressUpdate(Integer... progress) {
            Log.e("TEST", "notifyDataSetChanged from onProgressUpdate : " + progress[0]);
            ImportedImageAdapter.this.notifyDataSetChanged();
        }

        protected void onPostExecute(Void nothing) {
            if(hasError)
                ToastHelper.showToastOnMainThread(activity, activity.getResources().getString(R.string.filter_imported_image_error), Toast.LENGTH_SHORT);
            // Set however the run ended, whether it completed, broke on an error or was stopped,
            // which releases any code polling for it.
            processState = FilterProcessState.FILTER_PROCESS_FINISH;
        }
    }
}
