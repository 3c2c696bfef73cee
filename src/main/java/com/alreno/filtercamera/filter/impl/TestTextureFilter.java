/*
 * Runs the TestTextureFilterScript kernel with a slider that starts at 0 within -0.4 to 0.4.
 * runFilter creates the script through process() on first use and derives a scale factor from the
 * input's pixel count. It binds the input and four texture allocations, sketch1 to sketch4,
 * inherited from FilterBase, then passes tiledInput, the scale factor and the slider value to the
 * script before launching into output. process() also posts the fling animator update to the UI
 * thread.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.TestTextureFilterScript;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class TestTextureFilter extends FilterBase {
    private TestTextureFilterScript renderer;
    public TestTextureFilter() {
        super.dirty = false;
        super.filter = FilterCatalog.FilterType.TEST_TEXTURE;
        super.sliderActive = true;

        super.minCurrent = -0.4f;
        super.maxCurrent = 0.4f;
        super.valueCurrent = 0.0f;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation output, Script.LaunchOptions opt, boolean tiledInput, final Allocation input) {

        // Lazy creation keeps renderer non-null before the texture and parameter setters.
        if (renderer == null) {
            process();
        }
        // scale relative to a 1920x1080 frame
        float scaleFactor = (float) Math.sqrt(input.getType().getX() * input.getType().getY() / (1920f * 1080f)) * 0.6f;
        renderer.setInputAllocation(input);
        // Textures are rebound on every frame, so new allocations in the sketch fields are picked
        // up on the next call.
        renderer.setTextureA(sketch1);
        renderer.setTextureB(sketch3);
        renderer.setTextureC(sketch2);
        renderer.setTextureD(sketch4);

        synchronized (lock) {
            // Only valueCurrent needs the lock; scaleFactor is local to this call.
            renderer.setParams(tiledInput, scaleFactor, valueCurrent);
        }
        renderer.runKernel(output, opt);

    }

    @Override
    public void process() {

        // Replaces any earlier script instance on each call.
        renderer = new TestTextureFilterScript(FilterCore.renderScript);

        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });

    }
}
