/*
 * Drives a slider-controlled filter preview. prepareBitmap scales the source image, then builds
 * three output bitmaps, each paired with its own RenderScript allocation, and one shared input
 * allocation. While the user drags the SeekBar, each progress change cancels the pending
 * FilterTask and starts a new one. That task sets the filter value, renders into the current
 * buffer slot on a background thread, and advances the slot; the finished bitmap is then shown on
 * the UI thread. The buffers and the tracking flag are static, so every instance shares them, and
 * prepareBitmap must run before any filtering.
 */
package com.alreno.filtercamera.ForShareActivity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.renderscript.Allocation;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.alreno.filtercamera.Utils.AverageTimer;
import com.alreno.filtercamera.core.FilterCore;

 public class ShareFilterController implements SeekBar.OnSeekBarChangeListener {
    private static Bitmap previewBitmap;

    private ImageView imageView;
    private SeekBar seekBar;

    /**
     * Wraps each runFilterToBitmap call with start and tick, so only the render itself is timed.
     */
    AverageTimer timer = new AverageTimer("rs time filtering", 30);

    private FilterListener listener = null;

    /**
     * The most recently started task; cancel(false) does not interrupt a render already in
     * progress.
     */
    FilterTask task = null;

    /**
     * Registers itself as the SeekBar's listener, so slider events arrive here.
     */
    ShareFilterController(ImageView imageView, SeekBar seekBar, FilterListener listener) {
        this.imageView=imageView;
        this.seekBar=seekBar;
        this.seekBar.setOnSeekBarChangeListener(this);
        this.listener = listener;
    }
    
    public interface FilterListener{
        void onTrackingStopped();
    }

    /**
     * Set only between start and stop of a touch drag, so slider changes made while no drag is in
     * progress start no filtering.
     */
    private static volatile boolean tracking = false;


    private static Bitmap[] frameBitmaps; // Bitmaps for each frame
    private static Allocation inputAllocation; // The input allocation for filtering
    private static Allocation[] outputAllocations; // Output allocations for each frame

    private final int frameCount = 3; // Number of frames for buffering
    private int currentIndex = 0; // Current index for buffering

    /**
     * Drops the static preview and allocation references; prepareBitmap must run again before
     * filtering.
     */
    public static void  release(){
        inputAllocation = null;
        if(outputAllocations!=null) {
            for (int i = 0; i < outputAllocations.length; i++) {
                outputAllocations[i] = null;
            }
            outputAllocations = null;
        }
        previewBitmap = null;
    }

    public ImageView getImageView(){
        return imageView;
    }
    
    public static Object lock = new Object();

    public void startFilter(int progress){
        if(task!=null){
            task.cancel(false);
        }
        task = new FilterTask();
        task.execute(new Integer[]{progress});
    }
    
    public void prepareBitmap(Bitmap bitmap) {
        Log.e("TEST", "create_sb_alloc (ShareActivity)");
        currentIndex=0;
        // Scales so the longer side becomes 960 px: 1920x1080 gives scale 2 and a 960x540 preview;
        // 480x320 gives 0.5, so smaller images are enlarged to 960x640.
        float scale = Math.max((float) bitmap.getWidth() / 960.0f, (float) bitmap.getHeight() / 960.0f);
        previewBitmap = Bitmap.createScaledBitmap(bitmap, (int) ((float) bitmap.getWidth() / scale), (int) ((float) bitmap.getHeight() / scale), false);
        
        
        // Initialize the array of Bitmaps for buffering
        frameBitmaps = new Bitmap[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameBitmaps[i] = Bitmap.createBitmap(previewBitmap.getWidth(), previewBitmap.getHeight(), previewBitmap.getConfig());
        }

        // Create an input allocation for the filter
        inputAllocation = Allocation.createFromBitmap(FilterCore.renderScript, previewBitmap);

        // Create output allocations for each Bitmap
        outputAllocations = new Allocation[frameCount];
        for (int i = 0; i < frameCount; i++) {
            outputAllocations[i] = Allocation.createFromBitmap(FilterCore.renderScript, frameBitmaps[i]);
        }
        imageView.setImageBitmap(frameBitmaps[currentIndex]);
       
        FilterCore.currentFilter.updateSlider(seekBar);
        // Starting from 0 this leaves currentIndex at 1, so the first filtered frame is drawn into
        // a different bitmap than the one just shown.
        currentIndex+=(currentIndex+1)%frameCount;
    }
    public SeekBar getSeekBar(){
        return seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if(tracking) {
            Log.e("TEST", "onProgressChanged (SeekBar)");

            startFilter(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.e("TEST", "onStartTrackingTouch (SeekBar)");
        tracking = true;

        startFilter(this.seekBar.getProgress());
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.e("TEST", "onStopTrackingTouch (SeekBar)");
        tracking = false;
        if (listener != null) {
            listener.onTrackingStopped();
        }

    }

    
   private class FilterTask extends AsyncTask{

       Boolean running = false;
       /**
        * Runs on the background thread and returns the slot it rendered into, or -1 if the task
        * was cancelled before starting.
        */
       protected Integer filterFrame(Integer... progress) {
           int res = -1;
           if(!isCancelled()){
               running = true;
               res = currentIndex;
               FilterCore.currentFilter.setValueFromProgress(progress[0]);

              timer.start();
               FilterCore.runFilterToBitmap(inputAllocation,outputAllocations[res],frameBitmaps[res]);
              timer.tick();
               // Advances round the three slots after rendering, 1 to 2 to 0, so the next render
               // avoids the bitmap just filled.
               currentIndex=(currentIndex+1)%frameCount;
           }
           return res;
        }
        void showFrame(Integer res){
            if(res!=-1) {
                imageView.setImageBitmap(frameBitmaps[res]);
                imageView.invalidate();
            }
        }
        protected void onResultReady(Integer res){
           showFrame(res);
        }
        /**
         * A task cancelled after it began rendering still has a finished frame, so it is shown;
         * running stays false when cancelled earlier.
         */
        protected void onResultCancelled(Integer res){
            if (running)showFrame(res);
        }
         @Override
         protected Object doInBackground(Object[] objects) {
             return filterFrame((Integer[]) objects);
         }
         @Override
         protected void onCancelled(Object o) {
            onResultCancelled((Integer) o);
         }
         @Override
         protected void onPostExecute(Object o) {
             onResultReady((Integer) o);

         }
   }
}
