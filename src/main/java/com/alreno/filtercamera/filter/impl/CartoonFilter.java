/*
 * Cartoon filter: it creates its per-instance script lazily, then sets the input and the tiled
 * flag, passes the slider value as edge strength, and runs the script over the launch window.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.CartoonFilterScript;
import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class CartoonFilter extends FilterBase {
    /**
     * Per instance, so each CartoonFilter owns its script.
     */
    CartoonFilterScript renderer;

    public CartoonFilter() {
        dirty = false;
        filter = FilterCatalog.FilterType.CARTOON;
        sliderActive = true;
        // Edge strength starts at 0, the center of the -0.4..0.4 range.
        valueCurrent = 0;
        minCurrent = -0.4f;
        maxCurrent = 0.4f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opts, boolean tiledInput, Allocation input) {
        if (renderer == null) process();

        renderer.setInputAllocation(input);
        renderer.setEnabled(tiledInput);

        synchronized (lock) {
            // Edge strength is read under lock and set before runOnAllocation, so the launch uses
            // the current value.
            renderer.setEdgeStrength(valueCurrent);
        }
        renderer.runOnAllocation(out, opts);
    }

    @Override
    public void process() {
        // Builds the script on the calling thread and posts only the carousel update for this
        // filter's index to the UI thread.
        renderer = new CartoonFilterScript(FilterCore.renderScript);
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });
    }
}
