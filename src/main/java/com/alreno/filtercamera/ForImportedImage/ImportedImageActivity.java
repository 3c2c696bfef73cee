/*
 * A screen that lets the user pick an image, shows it under every filter in a grid and passes the
 * chosen result on. onCreate starts the picker. For request code 1, ImportedImageLoader loads the
 * image, and its callback builds an ImportedImageAdapter whose own background task fills the
 * cells. Clicking a cell opens the share screen with request code 2. When that screen returns
 * without RESULT_OK, restoreImage runs and, if it reports no error, filtering resumes for any
 * unfilled cells. Back presses during filtering signal the adapter through its processState field
 * and wait for the task to stop before the screen closes.
 */
package com.alreno.filtercamera.ForImportedImage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.Toast;

import com.alreno.filtercamera.ForShareActivity.ShareView;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.R;
import com.alreno.filtercamera.Utils.ToastHelper;
import com.alreno.filtercamera.core.FilterCore;

public class ImportedImageActivity extends AppCompatActivity {

    /**
     * Static so that the adapter's selection task can show and dismiss it. A new one is created in
     * each onCreate.
     */
    public static ProgressDialog progressDialog;
    ImportedImageAdapter filterAdapter;

    enum LifecycleState {ON_CREATE, ON_PAUSE}
    private LifecycleState state;

    /**
     * Polls every 40 ms on a pool thread until FilterTask's onPostExecute marks the process
     * finished, keeping the spinner up meanwhile. It then closes the screen on the main thread.
     */
    private void waitForFilteringThenFinish() {
        new AsyncTask<Void, Integer, Void>(){

            protected Void doInBackground(Void... params) {
                while (filterAdapter.processState != ImportedImageAdapter.FilterProcessState.FILTER_PROCESS_FINISH) {
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            protected void onPreExecute() {
                progressDialog.show();
            }

            protected void onPostExecute(Void nothing) {
                progressDialog.dismiss();
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("TEST", "onActivityResult (ImportedImageActivity)");

        // Every returning result first clears ShareView's bitmaps, whatever its request code.
        ShareView.clearBitmaps();
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // The callback is set before handleResult so that it is already in place when
                // loading ends.
                ImportedImageLoader.setCallback(new ImportedImageLoader.LoadCallback() {
                    @Override
                    public void onFinished(boolean error) {
                        // In MainActivity's import mode the screen closes as soon as loading ends,
                        // without building the grid.
                        if(MainActivity.importMode){
                            finish();
                        } else {
                            if (error) {
                                ToastHelper.showToastOnMainThread(ImportedImageActivity.this, getResources().getString(R.string.load_image_error), Toast.LENGTH_LONG);
                                finish();
                            } else {
                                // Without FilterCore.filters there is nothing to size the grid by
                                // or to filter with, so the screen closes.
                                if (FilterCore.filters == null) {
                                    ToastHelper.showToastOnMainThread(ImportedImageActivity.this, getResources().getString(R.string.import_filters_init_error), Toast.LENGTH_LONG);
                                    finish();
                                } else {
                                    // Fill GridView:
                                    GridView filterGrid = (GridView) findViewById(R.id.gridview);
                                    // One cell per filter. Building the adapter starts filtering
                                    // at once.
                                    filterAdapter = new ImportedImageAdapter(ImportedImageActivity.this, FilterCore.filters.length);
                                    filterGrid.setAdapter(filterAdapter);
                                    filterGrid.setOnItemClickListener(filterAdapter);
                                }
                            }
                        }
                    }
                });

                ImportedImageLoader.handleResult(ImportedImageActivity.this, requestCode, resultCode, data);
            }
        } else {
            // A cancelled or failed pick closes the screen.
            if (requestCode == 1) {
                ToastHelper.showToastOnMainThread(this, getResources().getString(R.string.load_image_error), Toast.LENGTH_SHORT);
                finish();
            }
            else if(requestCode == 2){
                // Request code 2 is the share screen opened by an item click. Returning from it
                // without RESULT_OK reloads the image through restoreImage.
                ImportedImageLoader.setCallback(new ImportedImageLoader.LoadCallback() {
                    @Override
                    public void onFinished(boolean error) {
                        if(error) {
                            ToastHelper.showToastOnMainThread(ImportedImageActivity.this, getString(R.string.restore_process_error), Toast.LENGTH_LONG);
                            finish();
                        }
                        else{
                            // Only a run that stopped early, for example because of an item click,
                            // leaves empty cells. FilterTask restarts at the first of them.
                            if(!filterAdapter.allBitmapsLoaded())
                                filterAdapter.refreshFiltering();
                        }
                    }
                });

                ImportedImageLoader.restoreImage(this);
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.grid_filters_layout);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(true);
        progressDialog.setMessage("Loading...");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setElevation(4.0F);
        getSupportActionBar().setTitle(getResources().getString(R.string.back));

        state = LifecycleState.ON_CREATE;

        // The picker's answer arrives in onActivityResult with request code 1.
        ImportedImageLoader.pickImage(this);
    }


    /**
     * The first back press during filtering asks FilterTask to stop and waits for it. Further
     * presses are swallowed until it finishes. Before the picked image has loaded there is no
     * filterAdapter yet, and back closes the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && filterAdapter != null) {
            if(filterAdapter.processState != ImportedImageAdapter.FilterProcessState.FILTER_PROCESS_FINISH &&
               filterAdapter.processState != ImportedImageAdapter.FilterProcessState.INTERRUPT_BUT_BACK_BTN_PRESSED) {
                // This state ends FilterTask's loop at its next check. Its onPostExecute then sets
                // FILTER_PROCESS_FINISH, which is what the wait watches for.
                filterAdapter.processState = ImportedImageAdapter.FilterProcessState.INTERRUPT_BUT_BACK_BTN_PRESSED;
                waitForFilteringThenFinish();
                return true;

            } else if(filterAdapter.processState == ImportedImageAdapter.FilterProcessState.INTERRUPT_BUT_BACK_BTN_PRESSED){
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void setTitle(CharSequence title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
