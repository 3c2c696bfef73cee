/*
 * Runs the RedFilterScript kernel with an intensity slider that starts at 0.2 within 0.05 to 0.8.
 * runFilter builds the script through process() when it is missing, sets its enabled flag and
 * input, then reads valueCurrent under lock as the intensity and launches the kernel into out. The
 * script is held in a static field, so every RedFilter instance shares it. process() also posts
 * the fling animator update to the UI thread.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.RedFilterScript;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class RedFilter extends FilterBase {
    /**
     * Static: one script is shared by all instances, so process() on any RedFilter replaces the
     * script that every instance uses.
     */
    static RedFilterScript renderer;
    public RedFilter() {
        super.dirty = false;
        super.filter = FilterCatalog.FilterType.RED;
        super.sliderActive = true;
        super.valueCurrent = 0.2f;
        super.minCurrent = 0.05f;
        super.maxCurrent = 0.8f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opt, boolean tiledInput, final Allocation input) {
        // Unlike the pixelate filters, the base runFilter is not called here and no scale is
        // passed.
        if (renderer == null) {
            // Only the first call across all instances finds renderer null, since the field is
            // static.
            process();
        }
        // tiledInput is forwarded as the script's enabled flag.
        renderer.setEnabled(tiledInput);
        renderer.setInputAllocation(input);
        synchronized (lock) {
            // The raw slider value is the intensity, with no scaling, e.g. the default 0.2 is
            // passed as 0.2.
            renderer.setIntensity(valueCurrent);
        }
        renderer.runKernel(out, opt);
    }

    @Override
    public void process() {

        // Assigning here overwrites the shared static script for every RedFilter.
        renderer = new RedFilterScript(FilterCore.renderScript);

        // Posted to the UI thread because this can be reached from runFilter; the index comes from
        // FilterCatalog.indexOf(filter).
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });

    }
}
