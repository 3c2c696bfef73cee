/*
 * Lomo filter variant with seven tunable values: it calls the base-class runFilter and creates its
 * script lazily. It derives the tiling flags from the filter mode and the window size from the
 * launch options, sets the input, passes every value with the scale and window geometry in one
 * call under lock, and runs the kernel over the window.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.Lomo2FilterScript;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class Lomo2Filter extends FilterBase {
    /**
     * Static, shared by every Lomo2Filter instance.
     */
    static Lomo2FilterScript renderer;

    public Lomo2Filter() {
        dirty = false;
        filter = FilterCatalog.FilterType.LOMO_2;

        // The starting values differ from Lomo1Filter. The J and K ranges are -0.4..0.4 and L is
        // -0.6..0.4.
        sliderActive = true;
        valueCurrent = 0.1f;
        minCurrent = 0.05f;
        maxCurrent = 0.3f;

        valueS = 0.056f;
        minS = -0.4f;
        maxS = 0.4f;

        valueT = 0.54f;
        minT = 0.0f;
        maxT = 2.0f;

        valueU = 1.62f;
        minU = 0.5f;
        maxU = 4.0f;

        valueJ = 0.096f;
        minJ = -0.4f;
        maxJ = 0.4f;

        valueK = -0.069f;
        minK = -0.4f;
        maxK = 0.4f;

        valueL = -0.3f;
        minL = -0.6f;
        maxL = 0.4f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opts, boolean tiledInput, Allocation input) {
        super.runFilter(yuvInput, out, opts, tiledInput, input);

        if (renderer == null) process();

        // True in QUATRO or MANY mode; the MANY flag is also passed separately.
        final boolean isTiled = FilterCore.filterMode == FilterCore.FilterMode.QUATRO || FilterCore.filterMode == FilterCore.FilterMode.MANY;
        // For an x window of 602..1138, windowWidth is 536.
        final int windowWidth = opts.getXEnd() - opts.getXStart();
        // Computed the same way as the width; a y window of 2..958 gives 956.
        final int windowHeight = opts.getYEnd() - opts.getYStart();

        renderer.setInputAllocation(input);

        synchronized (lock) {
            // All values, scale, window size and window origin are read together under lock, so
            // the script gets one consistent set.
            renderer.setParams(
                    valueCurrent, scale, valueS, valueT, valueU, valueJ, valueK, valueL,
                    windowWidth, windowHeight, isTiled, FilterCore.filterMode == FilterCore.FilterMode.MANY, opts.getXStart(), opts.getYStart()
            );
        }

        // The kernel runs over the same window that windowWidth and windowHeight were taken from.
        renderer.runKernel(out, opts);
    }

    @Override
    public void process() {
        // Creates the script on the calling thread and posts the carousel notice for this filter's
        // index to the UI thread.
        renderer = new Lomo2FilterScript(FilterCore.renderScript);
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });
    }
}
