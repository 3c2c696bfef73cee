/*
 * Color pencil filter: on first use it creates a static shared script. For each launch it binds
 * the input and four sketch textures, scales the stroke size to the input resolution, and passes
 * the tiled flag, that scale and the slider value in one call before running over the launch
 * window.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.ColorPencilTexFilterScript;
import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class ColorPencilFilter extends FilterBase {
    /**
     * Static, shared by every ColorPencilFilter instance.
     */
    static ColorPencilTexFilterScript renderer;

    public ColorPencilFilter() {
        dirty = false;
        filter = FilterCatalog.FilterType.COLOR_PENCIL;
        sliderActive = true;
        valueCurrent = 0;
        minCurrent = -0.4f;
        maxCurrent = 0.4f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, final Script.LaunchOptions opts, final boolean tiledInput, final Allocation input) {
        if (renderer == null) process();

        renderer.setInputAllocation(input);

        // The four slots receive sketch1, sketch3, sketch2 and sketch4, in that order.
        renderer.setTextureAllocation(sketch1);
        renderer.setSecondTextureAllocation(sketch3);
        renderer.setThirdTextureAllocation(sketch2);
        renderer.setFourthTextureAllocation(sketch4);

        // Stroke scale relative to a 1920x1080 input
        float scaleFactor = 0.6f * (float) Math.sqrt(input.getType().getX() * input.getType().getY() / (1920f * 1080f));
        // For a 1920x1080 input, scaleFactor is 0.6. For 960x540 the pixel ratio is 0.25 and its
        // root 0.5, giving 0.3.
        synchronized (lock) {
            // tiledInput goes in through setPencilOptions, since this filter has no setEnabled
            // call.
            renderer.setPencilOptions(tiledInput, scaleFactor, valueCurrent);
        }
        renderer.runOnAllocation(out, opts);
    }

    @Override
    public void process() {
        // Builds the script on the calling thread; the onItemChanged notice for this filter's
        // index runs on the UI thread.
        renderer = new ColorPencilTexFilterScript(FilterCore.renderScript);
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });
    }
}
