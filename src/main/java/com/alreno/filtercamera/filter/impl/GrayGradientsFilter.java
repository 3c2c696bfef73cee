/*
 * Gray-gradient filter: it creates a static shared script lazily, then passes the tiled flag, the
 * input and the slider value as gradient strength, and runs the script over the launch window.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.GrayGradientsFilterScript;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class GrayGradientsFilter extends FilterBase {
    /**
     * Static: every GrayGradientsFilter uses the same script.
     */
    static GrayGradientsFilterScript renderer;

    public GrayGradientsFilter() {
        dirty = false;
        filter = FilterCatalog.FilterType.GRAY_GRADIENTS;
        sliderActive = true;
        // Gradient strength starts at 0, the center of -0.4..0.4.
        valueCurrent = 0;
        minCurrent = -0.4f;
        maxCurrent = 0.4f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opts, boolean tiledInput, Allocation input) {
        if (renderer == null) process();

        renderer.setEnabled(tiledInput);
        renderer.setInputAllocation(input);

        synchronized (lock) {
            // Read while holding lock, so a writer holding the same lock cannot change it during
            // the read.
            renderer.setGradientStrength(valueCurrent);
        }
        renderer.runOnAllocation(out, opts);
    }

    @Override
    public void process() {
        // Creates the script on the calling thread and posts the carousel update for this filter's
        // index to the UI thread.
        renderer = new GrayGradientsFilterScript(FilterCore.renderScript);
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });
    }
}
