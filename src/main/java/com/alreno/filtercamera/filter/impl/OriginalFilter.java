/*
 * Pass-through filter: it creates a static identity script lazily, sets the tiled flag and the
 * input, and runs the script over the launch window. It has no parameters, uses no lock and does
 * not call the base runFilter.
 */
package com.alreno.filtercamera.filter.impl;

import android.renderscript.Allocation;
import android.renderscript.Script;

import com.alreno.filtercamera.FirstViewLayer;
import com.alreno.filtercamera.IdentityFilterScript;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

public class OriginalFilter extends FilterBase {
    /**
     * Static, shared by every OriginalFilter instance.
     */
    static IdentityFilterScript renderer;

    public OriginalFilter() {
        dirty = false;
        // Only dirty and filter are set here; no slider fields are set.
        filter = FilterCatalog.FilterType.ORIGINAL;
    }

    @Override
    public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions opts, boolean tiledInput, Allocation input) {
        if (renderer == null) process();

        renderer.setEnabled(tiledInput);
        renderer.setInputAllocation(input);
        renderer.runOnAllocation(out, opts);
    }

    @Override
    public void process() {
        // Creates the script on the calling thread; the onItemChanged notice for this filter's
        // index runs on the UI thread.
        renderer = new IdentityFilterScript(FilterCore.renderScript);
        MainActivity.instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FirstViewLayer.flingAnimator.onItemChanged(FilterCatalog.indexOf(filter));
            }
        });
    }
}
