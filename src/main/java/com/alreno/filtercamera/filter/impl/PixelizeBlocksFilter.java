/*
 * Block pixelation filter: it calls the base-class runFilter and creates its per-instance script
 * lazily. It sets the input, then passes the tiled flag, a block size from slider value and scale,
 * and six further values in one call under lock. It then runs the kernel over the launch window.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.PixelizeBlocksScript;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class PixelizeBlocksFilter extends FilterBase {
    /**
     * Per instance, so each PixelizeBlocksFilter owns its script.
     */
    PixelizeBlocksScript renderer;

    public PixelizeBlocksFilter() {
        dirty = false;
        filter = FilterCatalog.FilterType.PIXELIZE_BLOCKS;
        sliderActive = true;
        // The block-size slider starts at 50 within 10..140.
        valueCurrent = 50;
        minCurrent = 10;
        maxCurrent = 140;

        // valueS through valueL start at 0, except valueT and valueU, which start at 1, each
        // inside its own range.
        valueS = 0.0f;
        minS = -0.4f;
        maxS = 0.4f;

        valueT = 1.0f;
        minT = 0.0f;
        maxT = 2.0f;

        valueU = 1.0f;
        minU = 0.5f;
        maxU = 3.0f;

        valueJ = 0.0f;
        minJ = -0.8f;
        maxJ = 0.8f;

        valueK = 0.0f;
        minK = -0.8f;
        maxK = 0.8f;

        valueL = 0.0f;
        minL = -0.8f;
        maxL = 0.8f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opts, boolean tiledInput, Allocation input) {
        // The base-class runFilter runs before the null check, so it also runs on the call that
        // creates the script.
        super.runFilter(yuvInput, out, opts, tiledInput, input);

        if (renderer == null) process();

        renderer.setInputAllocation(input);

        synchronized (lock) {
            // The block size truncates to a long, e.g. 50 × 0.75 = 37.5 becomes 37. tiledInput is
            // passed here, not through setEnabled.
            renderer.setParams(tiledInput, (long) (valueCurrent * this.scale), valueS, valueT, valueU, valueJ, valueK, valueL);
        }

        // The kernel writes only inside the launch window given by opts.
        renderer.runKernel(out, opts);
    }

    @Override
    public void process() {
        // Creates the script on the calling thread and posts the carousel notice for this filter's
        // index to the UI thread.
        renderer = new PixelizeBlocksScript(FilterCore.renderScript);
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });
    }
}
