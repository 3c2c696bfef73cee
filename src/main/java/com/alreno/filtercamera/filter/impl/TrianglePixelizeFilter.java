/*
 * Runs the PixelizeTrianglesScript kernel on one camera frame, with a slider that starts at 16
 * within 8 to 40. runFilter calls the base runFilter, then creates the script through process() if
 * it is still null. It then passes the input allocation and valueCurrent times scale, truncated to
 * long and read under lock, to the script before launching it into out. process() also reports
 * this filter's catalog index to the fling animator on the UI thread.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.PixelizeTrianglesScript;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class TrianglePixelizeFilter extends FilterBase {
    PixelizeTrianglesScript renderer;
    public TrianglePixelizeFilter() {
        dirty = false;
        filter = FilterCatalog.FilterType.PIXELIZE_TRIANGLES;
        sliderActive = true;
        valueCurrent = 16.0f;
        minCurrent = 8.0f;
        maxCurrent = 40.0f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opt, boolean tiledInput, final Allocation input) {
        super.runFilter(yuvInput, out, opt, tiledInput, input);
        // The first frame builds the script, so renderer is set before the calls below.
        if (renderer == null) {
            process();
        }
        renderer.setInputAllocation(input);
        synchronized (lock) {
            // The product is cut to a whole number, e.g. 16 × 0.9 = 14.4 becomes 14, and the
            // minimum 8 × 0.5 = 4; valueCurrent is read under lock.
            renderer.setParams(tiledInput, (long) (valueCurrent * scale));
        }
        renderer.runKernel(out, opt);
    }

    @Override
    public void process() {

        // A fresh script replaces the previous one every time process() runs.
        renderer = new PixelizeTrianglesScript(FilterCore.renderScript);

        // process() can run from runFilter, so the strip update is handed to the UI thread.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });
    }
}
