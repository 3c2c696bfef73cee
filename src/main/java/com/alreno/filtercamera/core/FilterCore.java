/*
 * Runs RenderScript image filters over camera preview frames and over still bitmaps. loadFilters
 * builds and prepares the filter list in the background, then initPreviewBuffers and
 * initBuffersAsync size the YUV converter and the output allocation. filtersReady and buffersReady
 * gate frame processing, together with frameDone, the surface and filterBusy. Frames arrive either
 * through the camera buffer callback, which feeds a FrameProcessor thread when running is true, or
 * through processFrameAsync on an AsyncTask; both convert YUV to RGBA, run the current filter, the
 * 2 by 2 grid or the 3 by 3 grid depending on filterMode, and then push outputAllocation with
 * ioSend. The RenderScript context, converter, filter array, current filter and output allocation
 * are static, and the bitmap paths replace the shared allocations.
 */
package com.alreno.filtercamera.core;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.Type;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alreno.filtercamera.CameraOptionsDialog;
import com.alreno.filtercamera.FilteredViewLayer;
import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.R;
import com.alreno.filtercamera.AppSettings;
import com.alreno.filtercamera.ResizerScript;
import com.alreno.filtercamera.ToGrayConverterScript;
import com.alreno.filtercamera.TransformForVideoRecordingScript;
import com.alreno.filtercamera.VideoRecorder;
import com.alreno.filtercamera.Utils.AverageTimer;
import com.alreno.filtercamera.Utils.CameraUtils;
import com.alreno.filtercamera.Utils.DialogHelper;
import com.alreno.filtercamera.Utils.FpsCounter;
import com.alreno.filtercamera.Utils.ToastHelper;
import com.alreno.filtercamera.filter.impl.BinarizeFilter;
import com.alreno.filtercamera.filter.impl.BlackStrokesFilter;
import com.alreno.filtercamera.filter.impl.BwModifyFilter;
import com.alreno.filtercamera.filter.impl.CartoonFilter;
import com.alreno.filtercamera.filter.impl.ColorPencilFilter;
import com.alreno.filtercamera.filter.impl.GrayGradientsFilter;
import com.alreno.filtercamera.filter.impl.HexaPixelizeFilter;
import com.alreno.filtercamera.filter.impl.Lomo1Filter;
import com.alreno.filtercamera.filter.impl.Lomo2Filter;
import com.alreno.filtercamera.filter.impl.OilFilter;
import com.alreno.filtercamera.filter.impl.OriginalFilter;
import com.alreno.filtercamera.filter.impl.PixelizeBlocksFilter;
import com.alreno.filtercamera.filter.impl.PixelizeFilter;
import com.alreno.filtercamera.filter.impl.RedFilter;
import com.alreno.filtercamera.filter.impl.SepiaFilter;
import com.alreno.filtercamera.filter.impl.SketchFilter;
import com.alreno.filtercamera.filter.impl.TestTextureFilter;
import com.alreno.filtercamera.filter.impl.TrianglePixelizeFilter;
import com.alreno.filtercamera.scroll.FilterStripScroller;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Instance state covers frame pacing, layouts and listeners, while the RenderScript context,
 * buffers, filters and mode are static and shared by every instance and by the static bitmap
 * helpers.
 */
public class FilterCore  {

    /**
     * While true, shouldSkipFrame drops every incoming frame.
     */
    public static boolean filterBusy = false;

    /**
     * Starts false, so shouldSkipFrame rejects every frame until markFrameDone is called; after
     * that processFrameAsync clears it and onFrameProcessed sets it again, which keeps at most one
     * frame in flight on the AsyncTask path.
     */
    public volatile boolean frameDone = false;
    /**
     * Keys are byte arrays, which hash and compare by identity, so lookups match only the exact
     * arrays handed out by createPreviewBuffer.
     */
    private Map<byte[], ByteBuffer> bytesToByteBuffer = new HashMap<>();
    /**
     * Created by setupPreviewCallback and run on filterThread by startFrameThread, so that call
     * order is required.
     */
    public FrameProcessor frameProcessor;
    public enum FilterMode{SINGLE, QUATRO, MANY}
    /**
     * Read by processFrame and processBitmap to choose one filter, the 2 by 2 grid or the 3 by 3
     * grid; volatile because processFrame reads it on background threads.
     */
    public static volatile FilterMode filterMode;
    private Thread filterThread;
    /**
     * Chooses the frame path: when true, setupPreviewCallback, startFrameThread and
     * stopFrameThread drive the FrameProcessor thread and processFrame skips its own YUV
     * conversion; when false, frames go through processFrameAsync. FrameProcessor has its own
     * field of the same name that shadows this one.
     */
    public static volatile boolean running = false;
    public static boolean processingPaused = false;
    /**
     * Set by the filter-loading and buffer-setup tasks; both must be true before shouldSkipFrame
     * lets a frame through.
     */
    public static volatile boolean filtersReady, buffersReady;

    public static RenderScript renderScript;
    /**
     * Created in loadFilters and sized to the preview in initBuffersAsync; its rgbOutput is also
     * replaced by the bitmap paths.
     */
    public static YuvConverter buffers;
    public static ToGrayConverterScript converterScript;
    /**
     * The 2 by 2 layout, whose four cells processQuatro and processBitmap walk.
     */
    public FilterGrid2 quatroLayout = new FilterGrid2();
    /**
     * The 3 by 3 layout, whose nine cells processMany and processBitmap walk.
     */
    public FilterGrid gridLayout = new FilterGrid();

    FpsCounter fpsAnalyzer = null;
    ProgressDialog progressDialog;

    public static FilterBase[] filters;
    public static int currentFilterIndex;
    public static FilterBase currentFilter;

    private FrameDoneListener frameDoneListener = null;
    private FiltersLoadedListener filtersLoadedListener = null;
    private BuffersReadyListener buffersReadyListener = null;

    //debug
    AverageTimer jniTimer = new AverageTimer("mean time JNI image processing = ", 40);
    AverageTimer yuvConvertTimer = new AverageTimer("mean time YUV to RGBA convertion = ", 40);
    AverageTimer rsFilterTimer = new AverageTimer("mean time image RS filtering = ", 40);
    AverageTimer scalingTimer = new AverageTimer("mean time image scaling = ", 40);
    AverageTimer yuvConvertFrameTimer = new AverageTimer("YUV To RGBA convertion", 40), rsFilterFrameTimer = new AverageTimer("RS filtering", 40);

    /**
     * Stored by initPreviewBuffers and read later by initBuffersAsync, which may only start once
     * filter loading has finished.
     */
    private int bufferWidth, bufferHeight;

    /**
     * Every filter path writes here. The preview version carries USAGE_IO_OUTPUT so that
     * onFrameProcessed can ioSend it; applyFilterKind and processBitmap swap in plain allocations
     * sized to their bitmap.
     */
    public static Allocation outputAllocation;
    static ResizerScript quatroScript;

    /**
     * Held by stopFrameThread and stopAndRelease; Java monitors are reentrant, so stopAndRelease
     * can call stopFrameThread while already holding it.
     */
    private Object frameLock = new Object();

    /**
     * The readiness flags are static, so a new instance clears any value left by an earlier one.
     */
    public FilterCore() {
        filtersReady = false;
        buffersReady = false;
    }

    /**
     * Turns a bitmap into an allocation with one F32 element per pixel through converterScript.
     * Requires loadFilters to have created renderScript and converterScript; finish blocks until
     * the kernel is done, so the returned allocation already holds the result.
     */
    public static Allocation createFloatAllocation(Bitmap bmp){
        Type outputType = new Type.Builder(renderScript, Element.F32(renderScript)).setX(bmp.getWidth()).setY(bmp.getHeight()).create();
        Allocation input = Allocation.createFromBitmap(renderScript, bmp, Allocation.MipmapControl.MIPMAP_NONE, Allocation. USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(renderScript, outputType, Allocation.MipmapControl.MIPMAP_NONE, Allocation. USAGE_SCRIPT);
        converterScript.setInputAllocation(input);
        converterScript.runDefault(output);
        renderScript.finish();
        return output;
    }

    static AverageTimer coreTimer = new AverageTimer("rs time CORE", 30), copyTimer = new AverageTimer("rs time COPY", 30);
    /**
     * Runs the current filter from input into output over the inner area, leaving the one-pixel
     * border out, then copies output into bmp. RenderScript launches are asynchronous, so each
     * finish comes before its tick, and the timers then measure the work itself rather than only
     * its enqueue.
     */
    public static void runFilterToBitmap(Allocation input, Allocation output, Bitmap bmp) {
        coreTimer.start();
        Script.LaunchOptions options = new Script.LaunchOptions();
        options.setX(1, bmp.getWidth() - 1);
        options.setY(1, bmp.getHeight() - 1);
        currentFilter.runFilter(null, output, options, false, input);
        renderScript.finish();
        coreTimer.tick();

        copyTimer.start();
        output.copyTo(bmp);
        renderScript.finish();
        copyTimer.tick();
    }

    // While the filter strip is scrolled, the frame is split between the current filter and its neighbour
    private void filterTiles(Allocation yuvInput, Allocation rgbaInput, Script.LaunchOptions options, int shift, boolean tiledInput){
        // Without scrolling, the whole range gets the current filter.
        if(shift==0)
            currentFilter.runFilter(yuvInput, outputAllocation, options, tiledInput, rgbaInput);
        else{
            int next_index, pred_index;
            // Indices wrap: with the 18 filters that loadFilters builds, index 17 has next 0 and
            // index 0 has previous 17.
            next_index = currentFilterIndex== filters.length-1 ? 0 : currentFilterIndex+1;
            pred_index = currentFilterIndex==0 ? filters.length-1 : currentFilterIndex-1;
            // Negative shift: the next filter takes the top rows and the current filter the rest.
            // Launch ends are exclusive: with a Y range of 1..479 and shift -100, next covers
            // 1..101 and current covers 101..479. A side with no rows is not launched.
            if(-shift>0){
                int nextFilterHeight = -shift + options.getYStart(),
                        currentFilterHeight = nextFilterHeight <= options.getYEnd() ? nextFilterHeight : options.getYEnd();
                // currentFilterHeight is capped at YEnd, so once nextFilterHeight reaches YEnd,
                // processCurrentFilter is false and the current filter is not launched.
                boolean processNextFilter = nextFilterHeight-1>0;
                boolean processCurrentFilter = options.getYEnd() - currentFilterHeight>0;
                if(processCurrentFilter){
                    // A fresh LaunchOptions object is built for each launch, with X copied from
                    // the incoming range, so each filter gets only its own band of rows.
                    options = new Script.LaunchOptions().setX(options.getXStart(), options.getXEnd()).setY(currentFilterHeight, options.getYEnd());
                    currentFilter.runFilter(yuvInput, outputAllocation, options, tiledInput, rgbaInput);
                }
                if(processNextFilter) {
                    options = new Script.LaunchOptions().setX(options.getXStart(), options.getXEnd()).setY(1, nextFilterHeight);
                    filters[next_index].runFilter(yuvInput, outputAllocation, options, tiledInput, rgbaInput);
                }
            }else{
                // Positive shift mirrors this. With a Y range of 1..479 and shift 100,
                // splitRow is 378, so the current filter covers 1..378 and the previous
                // filter covers 378..479.
                int prevFilterHeight = shift+options.getYStart(),
                        splitRow = options.getYEnd()-prevFilterHeight<1 ? 1 : options.getYEnd()-prevFilterHeight,
                        currentFilterHeight = splitRow <= options.getYEnd() ? splitRow : options.getYEnd();
                // splitRow is floored at 1, so a large shift hands every row to the previous
                // filter: with a Y range of 1..479 and shift 600, splitRow is 1, the current
                // filter is skipped and the previous filter covers 1..479.
                boolean processCurrentFilter = splitRow-1>0;
                boolean processPrevFilter = options.getYEnd() - currentFilterHeight>0;

                if(processPrevFilter) {
                    options = new Script.LaunchOptions().setX(options.getXStart(), options.getXEnd()).setY(currentFilterHeight, options.getYEnd());
                    filters[pred_index].runFilter(yuvInput, outputAllocation, options, tiledInput, rgbaInput);
                }
                if(processCurrentFilter){
                    options = new Script.LaunchOptions().setX(options.getXStart(), options.getXEnd()).setY(1, splitRow);
                    currentFilter.runFilter(yuvInput, outputAllocation, options, tiledInput, rgbaInput);
                }
            }
        }
    }

    /**
     * Runs the scroll-split filter over the full output size minus a one-pixel border, reading YUV
     * and RGBA from buffers. It waits with finish, so the work is complete before processFrame
     * returns and onFrameProcessed sends it.
     */
    private void processSingle(byte[] data){
        rsFilterTimer.start();

        Script.LaunchOptions options = new Script.LaunchOptions();
        int maxX = outputAllocation.getType().getX()-1, maxY = outputAllocation.getType().getY()-1;
        options.setX(1, maxX);
        options.setY(1, maxY);

        filterTiles(buffers.yuvInput, buffers.rgbOutput, options,  FilterStripScroller.getScrollOffset(), false);

        renderScript.finish();

        rsFilterTimer.tick();

    }

    /**
     * Downsizes the RGBA frame into FilterGrid2.allocation through quatroScript first, and waits
     * with finish so the cells read complete data. It then runs the filter assigned to each of the
     * four cells on that cell's launch range, with tiledInput true.
     */
    private void processQuatro(byte[] data){
        scalingTimer.start();

        quatroScript.setInputAllocation(buffers.rgbOutput);
        quatroScript.setWidth(2);
        quatroScript.setHeight(2);
        quatroScript.runDefault(FilterGrid2.allocation);
        renderScript.finish();

        scalingTimer.tick();

        rsFilterTimer.start();
        for(int l =0; l<2; l++){
            for(int c=0; c<2; c++){
                applyFilterKindTiles(FilterGrid2.getFilter(l, c), buffers.yuvInput, FilterGrid2.allocation, quatroLayout.computeLaunchOptions(l, c, true), true);
            }
        }
        renderScript.finish();
        rsFilterTimer.tick();
    }

    /**
     * Static still-image path. It makes the filter of the given type current, which also changes
     * the preview's current filter, runs that filter on input and copies the result into output.
     */
    public static void applyFilterKind(FilterCatalog.FilterType type, Bitmap input, Bitmap output){
        // New allocations are made when outputAllocation is still the preview's IO_OUTPUT one or
        // when the cached RGBA allocation differs in size from input; otherwise the existing
        // allocation is refilled from input. After either branch, the shared buffers.rgbOutput and
        // outputAllocation are sized to this bitmap.
        boolean reallocate =
                        outputAllocation.getUsage() == (Allocation.USAGE_IO_OUTPUT | Allocation.USAGE_SCRIPT) ||
                        buffers.rgbOutput.getType().getX() != input.getWidth() ||
                                buffers.rgbOutput.getType().getY() != input.getHeight();
        if(reallocate){
            buffers.rgbOutput = Allocation.createFromBitmap(renderScript, input);
            outputAllocation =  Allocation.createTyped(renderScript, buffers.rgbOutput.getType());
        }else
            buffers.rgbOutput.copyFrom(input);

        // The type must be present in filters, because the result of indexOfFilter is used as an
        // array index.
        currentFilterIndex = indexOfFilter(type);
        currentFilter = filters[currentFilterIndex];
        Script.LaunchOptions options = new Script.LaunchOptions();
        // The launch range starts at 1 and stops short of the far edge, so the one-pixel outer
        // border is left out.
        options.setX(1, input.getWidth()-1);
        options.setY(1, input.getHeight()-1);
        currentFilter.runFilter(null, outputAllocation, options, false, buffers.rgbOutput);
        outputAllocation.copyTo(output);
        renderScript.finish();
    }

    /**
     * Runs every filter whose type matches into outputAllocation. A type with no match draws
     * nothing in that cell, and matching filters each run over the same range.
     */
    private void applyFilterKindTiles(FilterCatalog.FilterType type, Allocation yuvInput, Allocation rgbaInput, Script.LaunchOptions options, boolean tiledInput){
        for(FilterBase f : filters){
            if(f.filter==type) {
                f.runFilter(yuvInput, outputAllocation, options, tiledInput, rgbaInput);
            }
        }
    }

    /**
     * Linear search that returns the first match, or -1 when the type is absent; selectFilter and
     * applyFilterKind index filters with the result directly.
     */
    private static int indexOfFilter(FilterCatalog.FilterType type){
        for(int i=0; i<filters.length; i++) {
            if (filters[i].filter == type)
                return i;
        }
        return -1;
    }

    /**
     * Posted to the UI thread because it touches views and the camera. It stores the new size,
     * rebuilds the preview and the camera, recreates the options dialog and resyncs the drawer
     * toggle.
     */
    private void setPreviewSize(Camera.Size size){
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppSettings.savePreviewSize(size);
                MainActivity.previewSize = size;
                MainActivity.instance.clearPreview();
                MainActivity.instance.reinitCamera();
                MainActivity.cameraOptionsDialog = new CameraOptionsDialog(MainActivity.instance);
                MainActivity.instance.drawerToggle.syncState();
            }
        });
    }

    /**
     * Shared by both frame paths. On the AsyncTask path, where running is false, it converts data
     * here; on the thread path data is null and FrameProcessor.run has already converted the
     * frame. It then dispatches on filterMode and, while recording, passes the output to
     * VideoRecorder.
     */
    private void processFrame(byte[] data){

        if(fpsAnalyzer!=null)
            fpsAnalyzer.resetTimer();

        if(!running) {

            // Overwrites the whole output allocation with buffers.buffer before conversion and
            // filtering; the thread path does the same in FrameProcessor.run.
            outputAllocation.copyFromUnchecked(buffers.buffer);

            yuvConvertTimer.start();
            buffers.convert(data);
            yuvConvertTimer.tick();
        }

        switch (filterMode){

            case QUATRO:
                processQuatro(data);
                break;
            case MANY:
                processMany(data);
                break;
            case SINGLE:
                processSingle(data);
                break;
        }

        if(VideoRecorder.recording) {
            VideoRecorder.processAllocation(outputAllocation);
        }

    }

    /**
     * Sizes both grid layouts and the YUV converter to the preview in the background, then creates
     * output allocations with USAGE_IO_OUTPUT so that onFrameProcessed can push them with ioSend.
     * It only runs after filters are loaded, because initPreviewBuffers registers it as the
     * filters-loaded listener.
     */
    private void initBuffersAsync(){
        Log.e("TEST", "start startAsyncInitBuffers");
        new AsyncTask<Void, Void, Void>() {

            boolean failed;

            @Override
            protected Void doInBackground(Void... params) {
                failed = false;
                try {
                    quatroLayout.setupPreview(bufferWidth, bufferHeight);
                    gridLayout.setViewSize(bufferWidth, bufferHeight);
                    buffers.configure(renderScript, bufferWidth, bufferHeight);
                    outputAllocation = Allocation.createTyped(renderScript, buffers.rgbOutput.getType(),
                                    Allocation.USAGE_IO_OUTPUT | Allocation. USAGE_SCRIPT);
                    VideoRecorder.allocation = Allocation.createTyped(renderScript, buffers.rgbOutput.getType(),
                            Allocation.USAGE_IO_OUTPUT | Allocation. USAGE_SCRIPT);
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (failed)
                    ToastHelper.showToastOnMainThread(MainActivity.instance,
                            MainActivity.instance.getResources().getString(R.string.init_filters_error_2), Toast.LENGTH_SHORT);
                Log.e("TEST", "finish waiting");
                if(buffersReadyListener!=null ) {
                    Log.e("TEST", "FinishBuffersInit_Listener");
                    buffersReadyListener.onBuffersReady();
                    buffersReadyListener = null;
                }else
                    Log.e("TEST", "FinishBuffersInit_Listener is null");
                buffersReady = true;
                MainActivity.hideLoading();
            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs the filter assigned to each of the nine cells over that cell's launch range, reading
     * the full-size RGBA frame with tiledInput false, while the 2 by 2 mode reads a downsized
     * copy.
     */
    private void processMany(byte[] data) {
        rsFilterTimer.start();
        for(int l =0; l<3; l++){
            for(int c=0; c<3; c++){
                applyFilterKindTiles(FilterGrid.getFilter(l, c), buffers.yuvInput, buffers.rgbOutput, gridLayout.getLaunchOptions(l, c, true), false);
            }
        }
        renderScript.finish();
        rsFilterTimer.tick();
    }

    // Returns true when the incoming frame has to be skipped
    private boolean shouldSkipFrame(){
        // All gates are checked on every frame, and a frame that fails any of them is dropped, not
        // queued.
        return !frameDone || !FilteredViewLayer.surfaceReady || !buffersReady || !filtersReady || filterBusy;
    }

    /**
     * Finishes a frame. ioSend pushes the output allocation, and the recording allocation while
     * recording; the one-shot frame listener fires and is cleared; the view is invalidated; and
     * frameDone is set last, so shouldSkipFrame admits the next frame only after all of this. On
     * the AsyncTask path it runs on the UI thread, on the thread path on the filter thread.
     */
    private void onFrameProcessed(){

        outputAllocation.ioSend();

        if(VideoRecorder.recording) {
            VideoRecorder.allocation.ioSend();
        }

        if(frameDoneListener!=null){
            frameDoneListener.onFrameDone();
            frameDoneListener = null;
        }

        if(MainActivity.filteredViewLayer!=null)
            MainActivity.filteredViewLayer.updateFps();
        
        MainActivity.firstViewLayer.postInvalidate();


        if(fpsAnalyzer!=null){
            updateFpsAnalysis();
        }

        frameDone = true;
    }

    /**
     * When fpsAnalyzer.tick returns true, fps is 1000 divided by the average frame time in
     * milliseconds. An average of 125 ms gives 8.0 fps, which passes the threshold; 150 ms gives
     * about 6.7 and switches to CameraUtils.pickDefaultPreviewSize. The result is saved, the
     * dialog dismissed and the analyzer dropped, so the measurement ends here.
     */
    private void updateFpsAnalysis(){
        if(fpsAnalyzer.tick()){
            double frames_per_second = 1000./fpsAnalyzer.averageMillis;
            Log.e("TEST", "FPS analyzer get "+String.valueOf(frames_per_second)+" FPS");
            boolean isGreaterThanThresh = frames_per_second>=8.0;
            AppSettings.saveDevicePower(isGreaterThanThresh);
            if(!isGreaterThanThresh) {
                setPreviewSize(CameraUtils.pickDefaultPreviewSize());
            }
            progressDialog.dismiss();
            fpsAnalyzer = null;
        }

    }

    /**
     * Opens the frameDone gate; this is needed once before the first frame, because frameDone
     * starts false.
     */
    public void markFrameDone() {
        frameDone = true;
    }

    /**
     * Stores the preview size and defers buffer setup until filters are loaded; if they already
     * are, setFiltersLoadedListener runs initBuffersAsync at once. The listener slot holds one
     * listener, so this replaces any that is still pending.
     */
    public void initPreviewBuffers(int w, int h){
        bufferWidth = w;
        bufferHeight = h;
        Log.e("TEST", "previewBuffersInit in Filters Core");
        setFiltersLoadedListener(new FiltersLoadedListener() {
            @Override
            public void onFiltersLoaded() {
                initBuffersAsync();
            }
        });
    }

    /**
     * Creates the RenderScript context on the calling thread, then builds and prepares the filters
     * in an AsyncTask behind a progress dialog. onPreExecute fills filters and selects the first
     * one before doInBackground starts, so the background loop always sees the array.
     */
    public void loadFilters(Context context){
        renderScript = RenderScript.create(context);
        new AsyncTask<Void, Integer, Void>() {

            boolean failed;
            ProgressDialog loadingDialog;
            boolean cancelled;

            AlertDialog cancelDialog;

            private void showCancelDialog(){
                cancelDialog = DialogHelper.showConfirmDialog(MainActivity.instance,
                        MainActivity.instance.getResources().getString(R.string.cancel_filters_load_title),
                        MainActivity.instance.getResources().getString(R.string.cancel_filters_load_message),
                        MainActivity.instance.getResources().getString(R.string.yes),
                        MainActivity.instance.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelled = true;
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
            }

            @Override
            protected Void doInBackground(Void... params) {
                failed = false;
                try {
                    quatroScript = new ResizerScript(renderScript);
                    converterScript = new ToGrayConverterScript(renderScript);
                    VideoRecorder.processor = new TransformForVideoRecordingScript(renderScript);
                    buffers = new YuvConverter();

                    // cancelled is checked before each filter, so a cancel takes effect after the
                    // filter being processed; the remaining filters stay unprocessed and
                    // loadSketches still runs.
                    for(int i=0; i<filters.length && !cancelled; i++) {
                        // Waits in 50 ms steps while the activity is paused, and on DESTROY
                        // returns without loading sketches, after which onPostExecute only
                        // dismisses the dialogs.
                        while (MainActivity.activityState == MainActivity.ActivityState.PAUSE) {
                            Thread.sleep(50);
                        }
                        if(MainActivity.activityState == MainActivity.ActivityState.DESTROY)
                            return null;
                        filters[i].process();
                        // Progress is the 0-based index, so with 18 filters the bar's last value
                        // is 17 out of a maximum of 18.
                        publishProgress(i);
                    }

                    FilterBase.loadSketches();
                } catch (Exception e) {
                    e.printStackTrace();
                    failed = true;
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                loadingDialog.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if(cancelDialog!=null)
                    cancelDialog.dismiss();
                if(loadingDialog!=null)
                    loadingDialog.dismiss();
                if(MainActivity.activityState != MainActivity.ActivityState.DESTROY) {
                    if (failed)
                        ToastHelper.showToastOnMainThread(MainActivity.instance,
                                MainActivity.instance.getResources().getString(R.string.init_filters_error_1), Toast.LENGTH_SHORT);
                    if (filtersLoadedListener != null) {
                        filtersLoadedListener.onFiltersLoaded();
                        filtersLoadedListener = null;
                    }
                    filtersReady = true;

                    // When AppSettings.storeDevicePowerInfo is false, a spinner is shown and an
                    // FpsCounter is started; updateFpsAnalysis later saves the result and
                    // dismisses this dialog.
                    if (!AppSettings.storeDevicePowerInfo) {
                        fpsAnalyzer = new FpsCounter(14);
                        progressDialog = new ProgressDialog(MainActivity.instance);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(MainActivity.instance.getResources().getString(R.string.optimization_process_title));
                        progressDialog.show();
                    }
                    Log.e("TEST", "end of render-scripts init");
                }
            }

            @Override
            protected void onPreExecute() {
                cancelled = false;
                List<FilterBase> f = new ArrayList<>();
                f.add(new ColorPencilFilter());
                f.add(new TestTextureFilter());
                f.add(new Lomo2Filter());
                f.add(new Lomo1Filter());
                f.add(new CartoonFilter());
                f.add(new GrayGradientsFilter());
                f.add(new OilFilter());
                f.add(new SketchFilter());
                f.add(new BwModifyFilter());
                f.add(new BlackStrokesFilter());
                f.add(new RedFilter());
                f.add(new BinarizeFilter());
                f.add(new TrianglePixelizeFilter());
                f.add(new PixelizeFilter());
                f.add(new HexaPixelizeFilter());
                f.add(new PixelizeBlocksFilter());
                f.add(new SepiaFilter());
                f.add(new OriginalFilter());
                filters = new FilterBase[f.size()];
                filters = f.toArray(filters);
                AppSettings.loadFilterParams(filters);
                FilterCore.currentFilterIndex = 0;
                currentFilter = filters[currentFilterIndex];

                loadingDialog = new ProgressDialog(MainActivity.instance);
                loadingDialog.setTitle(MainActivity.instance.getResources().getString(R.string.filters_loading_title));
                loadingDialog.setMessage(MainActivity.instance.getResources().getString(R.string.filters_loading_message));
                loadingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                loadingDialog.setMax(filters.length);
                loadingDialog.setProgress(0);
                // The dialog cannot be dismissed by touch or back. Back on key-up opens a
                // confirmation instead, and either Yes there or the force-stop button sets
                // cancelled.
                loadingDialog.setCancelable(false);
                loadingDialog.setButton(MainActivity.instance.getResources().getString(R.string.force_stop), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelled = true;
                    }
                });
                loadingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        // Key-up only, and only for an event that was not cancelled, so one press
                        // opens one confirmation.
                        if ((i == KeyEvent.KEYCODE_BACK) && keyEvent.getAction() == KeyEvent.ACTION_UP && !keyEvent.isCanceled()) {
                            showCancelDialog();
                            return true;
                        }
                        return false;
                    }
                });
                loadingDialog.show();
            }


        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Still-image path. Each mode builds fresh plain allocations sized to the bitmap, replacing
     * the shared buffers.rgbOutput and outputAllocation, runs with no YUV input and writes the
     * result back into the same bitmap. The final finish waits for all launched work.
     */
    public void processBitmap(Bitmap bitmap){
        switch (filterMode){
            case SINGLE:
                buffers.rgbOutput = Allocation.createFromBitmap(renderScript, bitmap);
                outputAllocation = Allocation.createTyped(renderScript, buffers.rgbOutput.getType());
                Script.LaunchOptions options = new Script.LaunchOptions();
                options.setX(1, bitmap.getWidth()-1);
                options.setY(1, bitmap.getHeight()-1);
                currentFilter.runFilter(null, outputAllocation, options, false, buffers.rgbOutput);
                outputAllocation.copyTo(bitmap);
                break;
            case QUATRO:
                // Allocates the cell buffers for this bitmap size, downsizes into them, and takes
                // launch options computed with false, for the still image, rather than for the
                // preview.
                quatroLayout.allocateBuffers(bitmap.getWidth(), bitmap.getHeight());
                buffers.rgbOutput = Allocation.createFromBitmap(renderScript, bitmap);
                outputAllocation = Allocation.createTyped(renderScript, buffers.rgbOutput.getType());
                quatroScript.setInputAllocation(buffers.rgbOutput);
                quatroScript.setWidth(2);
                quatroScript.setHeight(2);
                quatroScript.runDefault(FilterGrid2.allocation);
                renderScript.finish();
                for(int l =0; l<2; l++){
                    for(int c=0; c<2; c++){
                        applyFilterKindTiles(FilterGrid2.getFilter(l, c), null, FilterGrid2.allocation, quatroLayout.computeLaunchOptions(l, c, false), true);
                    }
                }
                outputAllocation.copyTo(bitmap);
                break;
            case MANY:
                buffers.rgbOutput = Allocation.createFromBitmap(renderScript, bitmap);
                outputAllocation = Allocation.createTyped(renderScript, buffers.rgbOutput.getType());
                gridLayout.setCellSizes(bitmap.getWidth(), bitmap.getHeight());
                for(int l =0; l<3; l++){
                    for(int c=0; c<3; c++){
                        applyFilterKindTiles(FilterGrid.getFilter(l, c), null, buffers.rgbOutput, gridLayout.getLaunchOptions(l, c, false), false);
                    }
                }
                outputAllocation.copyTo(bitmap);
                break;
        }
        renderScript.finish();
    }
    /**
     * Thread path only. It registers four buffers made by createPreviewBuffer, so each has a map
     * entry that queueFrame can find. With setPreviewCallbackWithBuffer the camera writes only
     * into buffers it has been given, so having several lets capture continue while FrameProcessor
     * holds one.
     */
    public void setupPreviewCallback(Camera camera){
        if(running) {
            frameProcessor = new FrameProcessor();
            camera.setPreviewCallbackWithBuffer(new PreviewFrameListener());
            camera.addCallbackBuffer(createPreviewBuffer(MainActivity.previewSize));
            camera.addCallbackBuffer(createPreviewBuffer(MainActivity.previewSize));
            camera.addCallbackBuffer(createPreviewBuffer(MainActivity.previewSize));
            camera.addCallbackBuffer(createPreviewBuffer(MainActivity.previewSize));
        }
    }

    /**
     * If buffers are ready, the listener runs at once and is not stored, and null is ignored;
     * otherwise it replaces any stored listener and fires once from initBuffersAsync.
     */
    public void setBuffersReadyListener(BuffersReadyListener buffersReadyListener) {
        if(buffersReady) {
            if(buffersReadyListener!=null)
                buffersReadyListener.onBuffersReady();
        }
        else
            this.buffersReadyListener = buffersReadyListener;
    }

    public interface BuffersReadyListener{
        void onBuffersReady();
    }

    /**
     * Fires once, for the next frame that onFrameProcessed finishes, and is then cleared.
     */
    public void setFrameDoneListener(FrameDoneListener frameDoneListener) {
        this.frameDoneListener = frameDoneListener;
    }

    public interface FrameDoneListener{
        void onFrameDone();
    }

    public interface FiltersLoadedListener{
        void onFiltersLoaded();
    }

    /**
     * The listener is called at once when filters are already ready, so it must not be null in
     * that case.
     */
    public void setFiltersLoadedListener(FiltersLoadedListener filtersLoadedListener) {
        if(filtersReady)
            filtersLoadedListener.onFiltersLoaded();
        else
            this.filtersLoadedListener = filtersLoadedListener;
    }

    /**
     * Makes the filter of the given type current, scrolls the strip to it, binds the six
     * adjustment sliders and the seek bar to it, and sets the mode icon to single. In threaded
     * mode the icon change is posted to the UI thread.
     */
    public void selectFilter(FilterCatalog.FilterType filterType){
        currentFilterIndex = indexOfFilter(filterType);
        currentFilter = filters[currentFilterIndex];
        FirstViewLayer.flingAnimator.scrollToItem(currentFilterIndex);
        currentFilter.bindSliders((RelativeLayout) MainActivity.instance.findViewById(R.id.brightness_layout),
                (RelativeLayout) MainActivity.instance.findViewById(R.id.contrast_layout),
                (RelativeLayout) MainActivity.instance.findViewById(R.id.enhance_layout),
                (RelativeLayout) MainActivity.instance.findViewById(R.id.red_layout),
                (RelativeLayout) MainActivity.instance.findViewById(R.id.green_layout),
                (RelativeLayout) MainActivity.instance.findViewById(R.id.blue_layout));
        currentFilter.updateSlider(MainActivity.seekBar);
        if(running) {
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.modeMenuItem.setIcon(MainActivity.instance.getResources().getDrawable(R.drawable.ic_one_mode));
                }
            });
        }else{
            MainActivity.modeMenuItem.setIcon(MainActivity.instance.getResources().getDrawable(R.drawable.ic_one_mode));
        }
    }

    /**
     * Steps through filters with wraparound: with 18 filters, previous from 0 selects 17 and next
     * from 17 selects 0. The strip scroll is requested before the index changes, and a toast shows
     * the new filter's label.
     */
    public void switchFilter(boolean next){
        int filterToSelect;
        if(next){
            filterToSelect = currentFilterIndex==filters.length-1 ? 0 : currentFilterIndex+1;
        }else {
            filterToSelect = currentFilterIndex==0 ? filters.length-1 : currentFilterIndex-1;
        }
        FirstViewLayer.flingAnimator.scrollToItem(filterToSelect);
        currentFilterIndex = filterToSelect;
        currentFilter = filters[currentFilterIndex];
        currentFilter.bindSliders((RelativeLayout) MainActivity.instance.findViewById(R.id.brightness_layout),
                (RelativeLayout) MainActivity.instance.findViewById(R.id.contrast_layout),
                (RelativeLayout) MainActivity.instance.findViewById(R.id.enhance_layout),
                (RelativeLayout) MainActivity.instance.findViewById(R.id.red_layout),
                (RelativeLayout) MainActivity.instance.findViewById(R.id.green_layout),
                (RelativeLayout) MainActivity.instance.findViewById(R.id.blue_layout));
        currentFilter.updateSlider(MainActivity.seekBar);

        ToastHelper.showToastOnMainThread(MainActivity.instance,
                FilterCatalog.labelByType.get(currentFilter.filter), Toast.LENGTH_SHORT);
    }
    
    /**
     * AsyncTask path: a frame is dropped unless every gate is open. frameDone is cleared on the
     * calling thread before the task is queued, so any frame that arrives before onPostExecute
     * sets it again is dropped.
     */
    public void processFrameAsync(byte[] data) {
        if (shouldSkipFrame())
            return;
        frameDone = false;
        new AsyncTask<byte[], Void, Void>(){

            @Override
            protected Void doInBackground(byte[]... params) {
                processFrame(params[0]);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onFrameProcessed();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
    }

    /**
     * Runs on the camera callback thread and only hands the buffer to frameProcessor, which
     * setupPreviewCallback must already have created.
     */
    public class PreviewFrameListener implements Camera.PreviewCallback {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            frameProcessor.queueFrame(data, camera);
        }

    }

    /**
     * bitsPerPixel holds getBitsPerPixel, which is 12 for NV21. For 640x480 that is 3,686,400
     * bits, i.e. 460,800 bytes, plus one spare byte.
     */
    public byte[] createPreviewBuffer(Camera.Size previewSize) {
        int bitsPerPixel = ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        int previewBits = bitsPerPixel * (previewSize.height * previewSize.width);
        byte[] byteArray = new byte[(int) Math.ceil((double) previewBits / Byte.SIZE) + 1];
        ByteBuffer buffer = ByteBuffer.wrap(byteArray);
        // queueFrame returns pendingBuffer.array() to the camera, so the wrapper must be backed by
        // this exact array.
        if (!buffer.hasArray() || (buffer.array() != byteArray)) {
            throw new IllegalStateException("Failed to create valid buffer for camera source.");
        }
        // Registering the array is what lets queueFrame accept frames written into it.
        bytesToByteBuffer.put(byteArray, buffer);
        return byteArray;
    }

    /**
     * Requires setupPreviewCallback first, because that creates frameProcessor. setRunning(true)
     * comes before start, so the loop does not exit at once after an earlier stop.
     */
    public void startFrameThread(){
        if(running) {
            filterThread = new Thread(frameProcessor);
            frameProcessor.setRunning(true);
            filterThread.start();
            Log.e("TEST", "after start filter thread");
        }
    }

    /**
     * setRunning(false) notifies the lock, which wakes run() so it returns; join then waits for
     * any frame in progress. After that the buffer map is cleared and the camera is stopped,
     * detached, released and set to null.
     */
    public void stopFrameThread() {

        if(running) {
            synchronized (frameLock) {
                if (frameProcessor != null) {
                    frameProcessor.setRunning(false);
                }
                if (filterThread != null) {
                    try {
                        filterThread.join();
                    } catch (InterruptedException e) {
                        Log.d("TEST", "Frame processing thread interrupted on release.");
                    }
                    filterThread = null;
                }

                if (bytesToByteBuffer != null) {
                    // After this, queueFrame no longer recognises the old arrays and skips them.
                    bytesToByteBuffer.clear();
                }

                try {
                    if (MainActivity.camera != null) {
                        MainActivity.camera.stopPreview();
                        MainActivity.camera.setPreviewCallbackWithBuffer(null);
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                MainActivity.camera.setPreviewTexture(null);
                            }
                        } catch (Exception e) {
                            Log.e("TEST", "Failed to clear camera preview: " + e);
                        }
                        MainActivity.camera.release();
                        MainActivity.camera = null;
                    }
                } catch (Exception e) {
                    Log.e("TEST", "Failed to clear camera preview: " + e);
                }
            }
        }
    }

    public void stopAndRelease(){
        if(running) {
            synchronized (frameLock) {
                stopFrameThread();
                if (frameProcessor != null)
                    frameProcessor.checkThreadTerminated();
            }
        }
    }

    /**
     * Hands frames from the camera thread to the filter thread through a single pending slot
     * guarded by lock: queueFrame fills the slot and run takes it. Each buffer goes back to the
     * camera with addCallbackBuffer once it has been replaced or handled.
     */
    private class FrameProcessor implements Runnable {

        final Object lock = new Object();

        private long startTime = SystemClock.elapsedRealtime();
        /**
         * frameDelay holds the time since this processor was created, taken at the latest accepted
         * frame, and frameCount counts accepted frames.
         */
        private long frameDelay;

        /**
         * Shadows FilterCore.running; the loop in run reads this field, under lock.
         */
        private boolean running = true;

        private int frameCount = 0;

        private ByteBuffer pendingBuffer;

        FrameProcessor(){

        }

        void checkThreadTerminated(){
            assert(filterThread.getState() == Thread.State.TERMINATED);
        }

        void setRunning(boolean value){
            synchronized (lock){
                running = value;
                lock.notifyAll();
            }
        }

        /**
         * Only the newest frame is kept. If the previous one was never taken, its array goes back
         * to the camera at once and that frame is dropped; an unknown array is logged and not
         * stored.
         */
        void queueFrame(byte[] data, Camera camera){
            synchronized (lock){
                if(pendingBuffer!=null){
                    camera.addCallbackBuffer(pendingBuffer.array());
                    pendingBuffer = null;
                }
                if(!bytesToByteBuffer.containsKey(data)){
                    Log.e("TEST",
                            "Skipping frame.  Could not find ByteBuffer associated with the image data from the camera.");
                }else{
                    frameDelay = SystemClock.elapsedRealtime() - startTime;
                    frameCount++;
                    pendingBuffer = bytesToByteBuffer.get(data);
                    // Wakes run, which waits on the same lock.
                    lock.notifyAll();
                }
            }
        }

        /**
         * Called with lock held, so onFrameProcessed also runs on the filter thread before the
         * buffer is released.
         */
        private void processOneFrame(){
            processFrame(null);
            onFrameProcessed();
        }

        @Override
        public void run() {
            ByteBuffer data;
            while (true) {
                synchronized (lock) {
                    // The wait sits in a loop so that spurious wakeups, and notifyAll calls that
                    // leave the slot empty, send it back to waiting.
                    while (running && pendingBuffer == null){
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            Log.e("TEST", "Frame processing loop terminated.", e);
                            return;
                        }
                    }
                    // Checked after waking, so a stop exits even while a frame is pending.
                    if (!running) {
                        return;
                    }
                    // shouldSkipFrame() is false only when every gate is open: the previous frame
                    // is done, the surface, buffers and filters are ready and filterBusy is clear.
                    // Conversion happens here from pendingBuffer, so processFrame(null) skips its
                    // own conversion, because FilterCore.running is true on this path.
                    if (!shouldSkipFrame() && buffers!=null) {
                        outputAllocation.copyFromUnchecked(buffers.buffer);
                        yuvConvertFrameTimer.start();
                        buffers.convert(pendingBuffer.array());
                        yuvConvertFrameTimer.tick();
                        processOneFrame();
                    }
                    data = pendingBuffer;
                    pendingBuffer = null;
                }

                MainActivity.camera.addCallbackBuffer(data.array());
            }
        }

    }

}
