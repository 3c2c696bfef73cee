/*
 * Shows the filtered camera output in a TextureView and hands its surface to the filter core.
 * Whenever a SurfaceTexture becomes available or changes size, it registers a buffers-ready
 * listener on MainActivity.cameraController. When that listener fires, the view's current texture
 * is wrapped in a new Surface and set on FilterCore.outputAllocation, the old Surface is released,
 * the static surfaceReady flag is raised and a frame is marked done. Destroying the texture lowers
 * the flag. Separately, updateFps averages frame rates over 12 calls and passes the result to
 * FirstViewLayer for display.
 */
package com.alreno.filtercamera;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.Toast;

import com.alreno.filtercamera.Utils.ToastHelper;
import com.alreno.filtercamera.core.FilterCore;

public class FilteredViewLayer extends TextureView implements TextureView.SurfaceTextureListener{
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Static and volatile, so a write from the listener callback is seen by other threads without
     * locking.
     */
    public static volatile boolean surfaceReady;

    private long lastFrameTime = 0;
    int framesLeft = 12;
    float fpsSum = 0;

    private Matrix transform = new Matrix();

    private Surface outputSurface;

    public FilteredViewLayer(Context context) {
        this(context, null);
    }

    public FilteredViewLayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilteredViewLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        surfaceReady = false;
        setSurfaceTextureListener(this);
    }

    /**
     * The st argument is not used; the callback reads getSurfaceTexture() when it runs, so it gets
     * whatever texture the view holds at that moment.
     */
    private void setNewSurface(SurfaceTexture st) {
        MainActivity.cameraController.setBuffersReadyListener(new FilterCore.BuffersReadyListener() {
            @Override
            public void onBuffersReady() {
                SurfaceTexture surfaceTexture = getSurfaceTexture();
                Log.e("TEST", "OnFinishBuffersInit with : " + (surfaceTexture != null));
                if (surfaceTexture != null) {
                    // The surface made for the previous buffers is released once replaced.
                    Surface previous = outputSurface;
                    FilterCore.outputAllocation.setSurface(outputSurface = new Surface(surfaceTexture));
                    if (previous != null) previous.release();
                } else
                    ToastHelper.showToastOnMainThread(MainActivity.instance, MainActivity.instance.getResources().getString(R.string.null_texture), Toast.LENGTH_SHORT);
                surfaceReady = true;
                MainActivity.cameraController.markFrameDone();
            }
        });
    }

    public void updateFps() {
        // Each call adds one instantaneous rate, for example 40 ms since the last frame adds 25.
        fpsSum += 1000/(float)(System.currentTimeMillis() - lastFrameTime);
        lastFrameTime = System.currentTimeMillis();
        framesLeft--;
        if(framesLeft <= 0) {
            framesLeft = 12;
            Log.e("FPS = ", String.valueOf(fpsSum / 12));
            FirstViewLayer.setFpsText(fpsSum/12);
            fpsSum = 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With a nonzero video size, the dimension that would overflow is shrunk to keep the video
        // aspect ratio, using integer arithmetic. For example, a 480x640 video in a 1080x1920 spec
        // needs width 1440, which exceeds 1080, so height becomes 640*1080/480 = 1440.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (videoWidth != 0 && videoHeight != 0) {
            if(width < (videoWidth * height / videoHeight)) {
                height = videoHeight * width / videoWidth;
            } else {
                width = videoWidth * height / videoHeight;
            }
            this.setMeasuredDimension(width, height);
        } else {
            this.setMeasuredDimension(width, height);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
        Log.e("TEST", "Filtered View onSurfaceTextureAvailable with : " + (st != null));
        Log.e("TEST", "Filtered View onSurfaceTextureAvailable is_init_buffers : " + FilterCore.buffersReady);

        setNewSurface(st);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
        Log.e("TEST", "Filtered onSurfaceTextureSizeChanged : " + (st != null));
        // A null texture on resize counts as losing the surface.
        if (st != null)
            setNewSurface(st);
        else
            surfaceReady = false;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        surfaceReady = false;
        Log.e("TEST", "Filtered onSurfaceTextureDestroyed");
        // Returning true lets the TextureView release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
