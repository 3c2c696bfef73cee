/*
 * Runs the PixelizeHexaScript RenderScript kernel on one camera frame, with a slider that starts
 * at 20 within the range 8 to 60. runFilter first calls the base runFilter, then creates the
 * script through process() if it does not exist yet. It then hands the script the input allocation
 * and a whole-number parameter of valueCurrent times scale, read under lock, and launches the
 * kernel into out. process() also posts a notification to the fling animator on the UI thread.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.PixelizeHexaScript;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class HexaPixelizeFilter extends FilterBase {
    PixelizeHexaScript renderer;
    public HexaPixelizeFilter() {
        dirty = false;
        filter = FilterCatalog.FilterType.PIXELIZE_HEXA;
        sliderActive = true;
        valueCurrent = 20.0f;
        minCurrent = 8.0f;
        maxCurrent = 60.0f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opt, boolean tiledInput, final Allocation input) {
        super.runFilter(yuvInput, out, opt, tiledInput, input);
        // The script is created on first use; the setter calls below would fail on a null renderer
        // without this step.
        if (renderer == null) {
            process();
        }
        renderer.setInputAllocation(input);
        synchronized (lock) {
            // valueCurrent is read inside synchronized(lock), so a writer holding the same lock
            // cannot change it mid-read; the product is truncated, e.g. 20 × 1.5 = 30, and 20 ×
            // 1.49 = 29.8 becomes 29.
            renderer.setParams(tiledInput, (long) (valueCurrent * scale));
        }
        renderer.runKernel(out, opt);
    }

    @Override
    public void process() {

        // Each call builds a fresh script and replaces the previous one held in renderer.
        renderer = new PixelizeHexaScript(FilterCore.renderScript);

        // View work is posted to the UI thread because process() can run from runFilter.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });
    }
}
