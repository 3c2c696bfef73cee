/*
 * Black-strokes filter: it creates its static script on first use. It then feeds in the tiled
 * flag, the input, the raw camera allocation as an overlay and a strength value, and runs the
 * script over the launch window.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.BlackStrokesFilterScript;
import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class BlackStrokesFilter extends FilterBase {
    /**
     * Static, so every BlackStrokesFilter instance shares one script, and process on any instance
     * replaces it for all of them.
     */
    static BlackStrokesFilterScript renderer;

    public BlackStrokesFilter() {
        dirty = false;
        filter = FilterCatalog.FilterType.BLACK_STROKES;
        // The slider is off; strength starts at 0 within -4..4.
        sliderActive = false;
        valueCurrent = 0;
        minCurrent = -4.0f;
        maxCurrent = 4.0f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opts, boolean tiledInput, Allocation input) {
        if (renderer == null) process();

        renderer.setEnabled(tiledInput);
        renderer.setInputAllocation(input);
        // yuvInput goes in as the overlay. Among these filters only this one passes yuvInput to
        // its script.
        renderer.setOverlayAllocation(yuvInput);

        synchronized (lock) {
            // Strength is read while holding lock, so a writer that also holds lock cannot change
            // it during the read.
            renderer.setStrength(valueCurrent);
        }
        renderer.runOnAllocation(out, opts);
    }

    @Override
    public void process() {
        // Script creation stays on the calling thread; only the carousel notice goes to the UI
        // thread through runOnUiThread.
        renderer = new BlackStrokesFilterScript(FilterCore.renderScript);
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });
    }
}
