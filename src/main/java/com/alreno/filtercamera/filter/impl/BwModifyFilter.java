/*
 * Black-and-white adjustment filter: it first calls the base-class runFilter, then builds its
 * script if needed. It passes the tiled flag and the input, sets the slider value together with
 * the inherited scale, and runs the script over the launch window.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.BwModifyFilterScript;
import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class BwModifyFilter extends FilterBase {
    /**
     * Per instance, unlike the static scripts of several other filters here.
     */
    BwModifyFilterScript renderer;

    public BwModifyFilter() {
        dirty = false;
        filter = FilterCatalog.FilterType.BW_MODIFY;
        sliderActive = true;
        // Starts at 0.325 within the slider range 0.05..0.65.
        valueCurrent = 0.325f;
        minCurrent = 0.05f;
        maxCurrent = 0.65f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opts, boolean tiledInput, Allocation input) {
        // The base-class runFilter runs before the null check, so it also runs on the call that
        // creates the script.
        super.runFilter(yuvInput, out, opts, tiledInput, input);

        // The script is built on this thread. Only the onItemChanged notice is posted to the UI
        // thread.
        if (renderer == null) process();

        renderer.setEnabled(tiledInput);
        renderer.setInputAllocation(input);

        synchronized (lock) {
            // The slider value and scale are read together while holding lock, so they reach the
            // script as one consistent pair.
            renderer.setScaleAndOffset(valueCurrent, scale);
        }
        renderer.runOnAllocation(out, opts);
    }

    @Override
    public void process() {
        renderer = new BwModifyFilterScript(FilterCore.renderScript);
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });
    }
}
