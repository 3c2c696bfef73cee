/*
 * Binarize filter: on first use it builds its script. For each launch it passes the tiled flag and
 * the input, sets the slider value as a threshold in 0..255, and runs the script over the launch
 * window of out.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.BinarizeFilterScript;
import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class BinarizeFilter extends FilterBase {
    /**
     * Per instance, so each BinarizeFilter builds its own script.
     */
    BinarizeFilterScript renderer;

    public BinarizeFilter() {
        dirty = false;
        filter = FilterCatalog.FilterType.BINARIZE;
        sliderActive = true;
        // The threshold starts at 122 within the slider range 0..255.
        valueCurrent = 122;
        minCurrent = 0.0f;
        maxCurrent = 255;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opts, boolean tiledInput, Allocation input) {
        if (renderer == null) process();

        renderer.setEnabled(tiledInput);
        renderer.setInputAllocation(input);

        synchronized (lock) {
            // The cast truncates, so a slider value of 122.7 becomes threshold 122.
            renderer.setThreshold((short) valueCurrent);
        }
        renderer.runOnAllocation(out, opts);
    }

    @Override
    public void process() {
        // Builds the script on the calling thread and posts only the carousel's onItemChanged, for
        // this filter's catalog index, to the UI thread.
        renderer = new BinarizeFilterScript(FilterCore.renderScript);
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });
    }
}
