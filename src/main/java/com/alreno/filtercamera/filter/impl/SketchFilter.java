/*
 * Runs the SketchBw1FilterScript kernel with a slider that starts at 0.08 within 0.05 to 0.65.
 * runFilter calls the base runFilter and builds the script through process() if needed. It then
 * sets the enabled flag from tiledInput and the input allocation, and passes the slider value with
 * scale, both read under lock, before launching into out. process() also sends this filter's
 * catalog index to the fling animator on the UI thread.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.SketchBw1FilterScript;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class SketchFilter extends FilterBase {
    SketchBw1FilterScript renderer;

    public SketchFilter() {
        dirty = false;
        filter = FilterCatalog.FilterType.SKETCH_BW_1;
        sliderActive = true;
        valueCurrent = 0.08f;
        minCurrent = 0.05f;
        maxCurrent = 0.65f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opt, boolean tiledInput, final Allocation input) {
        super.runFilter(yuvInput, out, opt, tiledInput, input);
        // The script is built on first use; without this the setters below would hit a null
        // renderer.
        if (renderer == null) {
            process();
        }
        // tiledInput is forwarded as the enabled flag.
        renderer.setEnabled(tiledInput);
        renderer.setInputAllocation(input);
        synchronized (lock) {
            // Unlike the pixelate filters, the slider value and scale go to the script separately
            // as floats, with no truncation, e.g. 0.08 and 1.5 stay 0.08 and 1.5.
            renderer.setParams(valueCurrent, scale);
        }
        renderer.runKernel(out, opt);

    }

    @Override
    public void process() {

        // Every call builds a new script that replaces the current one.
        renderer = new SketchBw1FilterScript(FilterCore.renderScript);

        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });

    }

}
