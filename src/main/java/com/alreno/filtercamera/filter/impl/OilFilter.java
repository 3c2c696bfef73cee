/*
 * Oil-paint filter: it calls the base-class runFilter and creates its script lazily. It passes the
 * tiled flag and the input, converts the slider value times scale into an integer size, and runs
 * the kernel over the launch window.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.OilFilterScript;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class OilFilter extends FilterBase {
    /**
     * Static, shared by every OilFilter instance.
     */
    static OilFilterScript renderer;

    public OilFilter() {
        dirty = false;
        filter = FilterCatalog.FilterType.OIL;
        sliderActive = true;
        // The size slider starts at 5 within 1..10.
        valueCurrent  = 5;
        minCurrent = 1;
        maxCurrent = 10;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opts, boolean tiledInput, Allocation input) {
        super.runFilter(yuvInput, out, opts, tiledInput, input);

        if (renderer == null) process();

        renderer.setEnabled(tiledInput);
        renderer.setInputAllocation(input);
        synchronized (lock) {
            // The cast truncates: with scale 0.75, slider 5 gives 3.75, so size 3, and slider 1
            // gives 0.75, so size 0.
            final int size = (int) (this.valueCurrent * this.scale);
            renderer.setSize(size);
        }
        renderer.runKernel(out, opts);
    }

    @Override
    public void process() {
        // Creates the script on the calling thread and posts only the carousel update to the UI
        // thread.
        renderer = new OilFilterScript(FilterCore.renderScript);
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });
    }
}
