/*
 * Works out how far a bitmap must be scaled down to fit the device's texture size limit and a
 * pixel budget of about three megapixels. queryMaxBitmapSize fills the shared static limits, and
 * getFitScale and getDownscaleFactor read them, so the query has to run first. The GL query reads
 * whatever GL context is current on the calling thread; EGL pbuffer limits are the fallback.
 */
package com.alreno.filtercamera.Utils;

import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class BitmapSizeUtils {
    public static long maxWidth;
    public static long maxHeight;

    /**
     * Returns 1 when both sides already fit, else the reciprocal of the larger overflow ratio:
     * 8000x4000 with a limit of 4096 gives ratios 1.95 and 0.98, so the result is about 0.51.
     * While the limits are still 0 the ratios are infinite and the result is 0.
     */
    public static float getFitScale(Bitmap bitmap){
        float x_s = (float)bitmap.getWidth()/maxWidth, y_s = (float)bitmap.getHeight()/maxHeight;
        if(x_s<=1f && y_s<=1f){
            return 1;
        }
        return x_s==y_s ? 1f/x_s : x_s>y_s ? 1f/x_s : 1f/y_s;
    }

    public static void queryMaxBitmapSize(){
        int[] maxSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        maxWidth = maxSize[0];
        maxHeight = maxWidth;
        // A zero result means the GL query gave no answer, so each EGL config is asked for its
        // pbuffer width and the largest is kept, with 2048 as the floor.
        if(maxWidth==0){
            EGL10 egl = (EGL10) EGLContext.getEGL();
            EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            egl.eglInitialize(display, new int[2]);
            int[] n = new int[1];
            egl.eglGetConfigs(display, null, 0, n);
            EGLConfig[] configs = new EGLConfig[n[0]];
            egl.eglGetConfigs(display, configs, n[0], n);
            int[] value = new int[1];
            int maxPbufferWidth = 0;
            for (int i = 0; i < n[0]; i++) {
                egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_MAX_PBUFFER_WIDTH, value);
                if (maxPbufferWidth < value[0]) maxPbufferWidth = value[0];
            }
            egl.eglTerminate(display);
            maxWidth = Math.max(maxPbufferWidth,2048);
            maxHeight = maxWidth;
        }
        if(maxWidth==0){
            maxWidth = 32000;
            maxHeight = 32000;
        }
        Log.e("TEST", "Max bitmap dimensions for displaying is : "+String.valueOf(maxWidth)+" X "+String.valueOf(maxHeight));
    }

    public static float getDownscaleFactor(Bitmap bitmap){
        // The square root turns the pixel-count ratio into a per-side scale: 4000x3000 is 12 MP,
        // so the factor is sqrt(0.25) = 0.5.
        float factor = (float) Math.sqrt(3_000_000f / (bitmap.getWidth()*bitmap.getHeight()));
        // Small images are never scaled up for the budget; only the texture limit can still shrink
        // them.
        if(factor>=1f) return getFitScale(bitmap);
        return Math.min(factor, getFitScale(bitmap));
    }
}
