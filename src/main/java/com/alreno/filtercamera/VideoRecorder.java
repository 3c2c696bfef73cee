/*
 * Records filtered camera frames to an MP4 file through a MediaRecorder that takes its video from
 * a surface. processAllocation is fed each frame: it sets the input, picks the region to process
 * from the filter mode, and runs the script into the shared static allocation, whose surface
 * prepareRecorder points at the recorder's input. startRecording prepares the recorder and starts
 * it on the UI thread; stopRecording stops and releases it and reports the saved path or an error.
 * allocation and processor must be assigned before recording begins, and the static recording
 * flag, output path and start time are shared with other classes.
 */
package com.alreno.filtercamera;

import android.annotation.TargetApi;
import android.media.MediaRecorder;
import android.os.Build;
import android.renderscript.Allocation;
import android.util.SparseIntArray;
import android.view.Surface;
import android.widget.Toast;

import com.alreno.filtercamera.Utils.AudioUtils;
import com.alreno.filtercamera.Utils.StorageUtils;
import com.alreno.filtercamera.Utils.ToastHelper;
import com.alreno.filtercamera.core.FilterCore;
import com.alreno.filtercamera.core.FilterGrid;
import com.alreno.filtercamera.core.FilterGrid2;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class VideoRecorder {
    public String filePrefix = "video";
    private String fileExtension = ".mp4";

    /**
     * Static, so it is shared by every instance and readable from other classes.
     */
    public static boolean recording = false;

    private MediaRecorder mediaRecorder;

    /**
     * Only resets the shared flag; filePrefix keeps its field default.
     */
    public VideoRecorder(String file_prefix){

        recording = false;
    }

    /**
     * Detaches the recorder's surface from the allocation before the recorder is released, and
     * unmutes audio that prepareRecorder may have muted. Reset or release errors are printed and
     * swallowed, and mediaRecorder is set to null only when both succeed.
     */
    private void releaseRecorder()
    {
        RecordingControls.showStoppedState();

        allocation.setSurface(null);

        if (mediaRecorder != null) {
            AudioUtils.unmute(MainActivity.instance);

            try {
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The region bounds are inclusive: in SINGLE mode a 1280×720 input gives 0,0 to 1279,719. Only
     * QUATRO passes true as the first parameter; any other mode skips setParams and keeps the
     * previous parameters.
     */
    public static void processAllocation(Allocation input){
        VideoRecorder.processor.setInputAllocation(input);
        switch (FilterCore.filterMode){
            case QUATRO: processor.setParams(true, MainActivity.frontCamera, FilterGrid2.cellStartX, FilterGrid2.cellStartY, FilterGrid2.cellEndX, FilterGrid2.cellEndY); break;
            case SINGLE: processor.setParams(false, MainActivity.frontCamera, 0, 0, input.getType().getX()-1, input.getType().getY()-1); break;
            case MANY: processor.setParams(false, MainActivity.frontCamera, FilterGrid.startX, FilterGrid.startY, FilterGrid.endX, FilterGrid.endY); break;
        }
        processor.runDefault(allocation);
    }
    public static Allocation allocation;
    public static TransformForVideoRecordingScript processor;

    public static String outputPath;

    public static String fileName;

    private static final SparseIntArray orientationHints = new SparseIntArray();
    /**
     * Maps the display rotation to the orientation hint of the recorded video.
     */
    static {
        orientationHints.append(Surface.ROTATION_0, 90);
        orientationHints.append(Surface.ROTATION_90, 0);
        orientationHints.append(Surface.ROTATION_180, 270);
        orientationHints.append(Surface.ROTATION_270, 180);
    }

    /**
     * Setter order follows the MediaRecorder state machine: sources, then output format, then
     * size, encoders and output file, and prepare last. On any exception the recorder is released
     * and false is returned.
     */
    private boolean prepareRecorder(MediaRecorder.OnErrorListener onErrorListener, MediaRecorder.OnInfoListener onInfoListener) {
        boolean res = true;
        try {
            // cornerFolder is joined to the name directly, so it must end with a path separator.
            fileName = StorageUtils.findFreeFileName(filePrefix, "_", fileExtension, AppSettings.cornerFolder);
            outputPath = AppSettings.cornerFolder + fileName;
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setOnErrorListener(onErrorListener);
            mediaRecorder.setOnInfoListener(onInfoListener);

            // The audio source and the audio encoder below are both set only when audio is
            // enabled, so the two checks must stay in agreement.
            if(AppSettings.audioEnabled) mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);

            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            mediaRecorder.setVideoEncodingBitRate(10000000);// 10 Mbps
            mediaRecorder.setVideoFrameRate(30);            // fps
            mediaRecorder.setVideoSize(MainActivity.previewSize.width, MainActivity.previewSize.height);

            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if(AppSettings.audioEnabled) mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // A value of 0 or less sets no limit; when the limit is reached MediaRecorder notifies
            // the info listener.
            int max_length = AppSettings.getMaxVideoLengthMillis();
            if(max_length>0) mediaRecorder.setMaxDuration( max_length );

            final int rotation = MainActivity.instance.getWindowManager().getDefaultDisplay().getRotation();
            final int orientation;
            // The front camera always uses the ROTATION_180 hint (270) whatever the display
            // rotation; the back camera maps it, e.g. ROTATION_90 gives 0.
            if(MainActivity.frontCamera)
                orientation = orientationHints.get(Surface.ROTATION_180);
            else
                orientation = orientationHints.get(rotation);
            mediaRecorder.setOrientationHint(orientation);

            mediaRecorder.setOutputFile(outputPath);

            // With audio off the device is muted for the recording; releaseRecorder unmutes it
            // again.
            if(!AppSettings.audioEnabled) AudioUtils.mute(MainActivity.instance);
            else                          AudioUtils.unmute(MainActivity.instance);

            mediaRecorder.prepare();

            // The input surface exists only after prepare(), so it is attached here, from which
            // point the script output goes into the recording.
            allocation.setSurface(mediaRecorder.getSurface());
            recordStartTime = System.currentTimeMillis();
        } catch (Exception e) {
            res = false;
            releaseRecorder();
        }
        return res;
    }
    public static long recordStartTime;

    public void startRecording(MediaRecorder.OnErrorListener onErrorListener, MediaRecorder.OnInfoListener onInfoListener){

        // On failure prepareRecorder has already released the recorder, so only a toast is shown.
        if(!prepareRecorder(onErrorListener, onInfoListener))
            ToastHelper.showToast(MainActivity.instance, R.string.prepare_media_fail, Toast.LENGTH_SHORT);
        else {// MediaRecorder is prepared, now recording can start

            // start() runs on the UI thread; recording is set to true straight away, and back to
            // false with the recorder released if start() fails.
            recording = true;
            MainActivity.instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ToastHelper.showToastOnMainThread(MainActivity.instance, MainActivity.instance.getResources().getString(R.string.start_video_capture), Toast.LENGTH_SHORT);
                        mediaRecorder.start();
                    } catch (Exception e) {
                        recording = false;
                        releaseRecorder();
                        ToastHelper.showToast(MainActivity.instance, R.string.video_recording_error, Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }
    /**
     * Clears the flag first, then releases the recorder even if stop() throws, which MediaRecorder
     * does when it has no valid data to save.
     */
    public void stopRecording(boolean isError, int what, boolean show_toast){
        recording = false;

        try {
            mediaRecorder.stop();  // stop the recording
        } catch (Exception e){
            e.printStackTrace();
        }

        releaseRecorder(); // release the MediaRecorder object
        if(show_toast) {
            if (isError) {
                String error_string = MainActivity.instance.getResources().getString(R.string.video_finished_error);
                // The MediaRecorder error code is appended to the error message.
                ToastHelper.showToastOnMainThread(MainActivity.instance, error_string + what, Toast.LENGTH_SHORT);
            } else {
                // Reports the full path built in prepareRecorder.
                String message = MainActivity.instance.getResources().getString(R.string.video_saved_to) + outputPath;
                ToastHelper.showToastOnMainThread(MainActivity.instance, message, Toast.LENGTH_SHORT);
            }
        }
    }
}
