/*
 * Runs the PixelizeScript RenderScript kernel on one camera frame, with a slider that starts at 16
 * within the range 4 to 40. runFilter calls the base runFilter and builds the script lazily
 * through process() on the first frame. It then passes the input allocation, the tiledInput flag
 * and valueCurrent times scale, truncated to long, to the script before launching it into out.
 * process() also notifies the fling animator, on the UI thread, of this filter's catalog index.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.PixelizeScript;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class PixelizeFilter extends FilterBase {
    PixelizeScript renderer;
    public PixelizeFilter() {
        super.dirty = false;
        super.filter = FilterCatalog.FilterType.PIXELIZE;
        
        super.sliderActive = true;
        super.valueCurrent = 16.0f;
        super.minCurrent = 4.0f;
        super.maxCurrent = 40.0f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opt, boolean tiledInput, final Allocation input) {
        super.runFilter(yuvInput, out, opt, tiledInput, input);
        // Lazy creation: the first runFilter call builds the script, so the setters below never
        // see a null renderer.
        if (renderer == null) {
            process();
        }
        renderer.setInputAllocation(input);
        synchronized (lock) {
            // The cast truncates toward zero, e.g. valueCurrent 16 and scale 0.75 give 12, and 4 ×
            // 0.3 = 1.2 gives 1; the slider value is read under lock.
            renderer.setParams(tiledInput, (long) (valueCurrent * scale));
        }
        renderer.runKernel(out, opt);
    }

    @Override
    public void process() {

        // A new script replaces any earlier one each time process() runs.
        renderer = new PixelizeScript(FilterCore.renderScript);

        // This call touches views, so it is posted to the UI thread; process() is also reached
        // from runFilter.
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });


    }
}
