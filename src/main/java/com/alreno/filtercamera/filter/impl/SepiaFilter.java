/*
 * Runs the SepiaFilterScript kernel with a slider that starts at 1.0 within 0.0 to 2.0. runFilter
 * creates the script on first use through process(), then works out the width and height of the
 * launch region from the launch options and whether the global filter mode is tiled. It passes
 * these, the slider value read under lock and the region's start corner to the script, then
 * launches it into out. Unlike most filters here, it calls neither the base runFilter nor uses
 * tiledInput.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.SepiaFilterScript;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class SepiaFilter extends FilterBase {
    SepiaFilterScript renderer;
    public SepiaFilter() {
        super.dirty = false;
        super.filter = FilterCatalog.FilterType.SEPIA;
        super.sliderActive = true;
        super.valueCurrent = 1.0f;
        super.minCurrent = 0.0f;
        super.maxCurrent = 2.0f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opt, boolean tiledInput, final Allocation input) {

        // Lazy creation keeps renderer non-null for the calls below.
        if (renderer == null) {
            process();
        }

        // isTiled is true in the multi-view modes (QUATRO or MANY) and false otherwise.
        boolean isTiled = FilterCore.filterMode == FilterCore.FilterMode.QUATRO
                || FilterCore.filterMode == FilterCore.FilterMode.MANY;

        // Bounds are end minus start of the launch window, e.g. X from 960 to 1920 gives bound_w
        // 960; with no window set, both depend on what LaunchOptions reports.
        final int bound_w = opt.getXEnd() - opt.getXStart();
        final int bound_h = opt.getYEnd() - opt.getYStart();

        renderer.setInputAllocation(input);

        synchronized (lock) {
            // The MANY flag is passed separately from isTiled, so the script can tell QUATRO from
            // MANY; the X and Y start values locate the region within the frame.
            renderer.setParams(valueCurrent, bound_w, bound_h, isTiled, FilterCore.filterMode == FilterCore.FilterMode.MANY,
                    opt.getXStart(), opt.getYStart());
        }
        renderer.runKernel(out, opt);
    }

    @Override
    public void process() {

        // Replaces any earlier script on each call.
        renderer = new SepiaFilterScript(FilterCore.renderScript);

        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });

    }
}
