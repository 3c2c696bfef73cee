/*
 * Lomo filter with seven tunable values: it calls the base-class runFilter, then creates its
 * script if needed. It derives the tiling flags from the filter mode and the window size from the
 * launch options, then passes all values, scale, window size and window origin to the script in
 * one call under lock. Finally it runs the script over the window.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.Lomo1FilterScript;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class Lomo1Filter extends FilterBase {
    /**
     * Static, shared by every Lomo1Filter instance.
     */
    static Lomo1FilterScript renderer;

    public Lomo1Filter() {
        dirty = false;
        filter = FilterCatalog.FilterType.LOMO_1;

        // valueCurrent is the slider value; valueS through valueL are further parameters, each
        // with its own starting value and range.
        sliderActive = true;
        valueCurrent = 0.16f;
        minCurrent = 0.05f;
        maxCurrent = 0.3f;

        valueS = 0.06f;
        minS = -0.4f;
        maxS = 0.4f;

        valueT = 0.28f;
        minT = 0.0f;
        maxT = 2.0f;

        valueU = 1.7f;
        minU = 0.5f;
        maxU = 4.0f;

        valueJ = 0.08f;
        minJ = -0.8f;
        maxJ = 0.8f;

        valueK = 0.0f;
        minK = -0.7f;
        maxK = 0.7f;

        valueL = -0.195f;
        minL = -0.7f;
        maxL = 0.7f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opts, boolean tiledInput, Allocation input) {
        super.runFilter(yuvInput, out, opts, tiledInput, input);

        if (renderer == null) process();

        // True in both QUATRO and MANY modes. The separate MANY flag passed below lets the script
        // tell those two apart.
        final boolean isTiled = FilterCore.filterMode == FilterCore.FilterMode.QUATRO || FilterCore.filterMode == FilterCore.FilterMode.MANY;
        // Window size comes from the launch options; a y window of 962..1918 gives windowHeight
        // 956.
        final int windowWidth = opts.getXEnd() - opts.getXStart();
        final int windowHeight = opts.getYEnd() - opts.getYStart();

        // The input goes in as the secondary allocation. tiledInput is not used by this filter.
        renderer.setSecondaryAllocation(input);

        synchronized (lock) {
            // The window origin from opts goes in with the window size, so the script receives the
            // window's placement as well as its extent.
            renderer.setLomoParameters(
                    valueCurrent, scale, valueS, valueT, valueU, valueJ, valueK, valueL,
                    windowWidth, windowHeight, isTiled, FilterCore.filterMode == FilterCore.FilterMode.MANY, opts.getXStart(), opts.getYStart()
            );
        }

        renderer.runOnAllocation(out, opts);
    }

    @Override
    public void process() {
        // Creates the script on the calling thread; only the onItemChanged notice is posted to the
        // UI thread.
        renderer = new Lomo1FilterScript(FilterCore.renderScript);
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });
    }
}
