/*
 * Wraps the RenderScript program in the raw resource named to_gray_converter. setInputAllocation
 * binds exported variable 0. runKernel launches the root kernel over an allocation of single
 * 32-bit floats. runDefault does the same without launch options. No parameters are sent, so the
 * source bound by setInputAllocation is the only state the script receives from this class.
 */
package com.alreno.filtercamera;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ToGrayConverterScript extends ScriptC {
    private Element elemAllocation;
    private Element elemF32;

    private Allocation inputAllocation;

    public ToGrayConverterScript(RenderScript rs) {
        this(rs,
            rs.getApplicationContext().getResources(),
            rs.getApplicationContext().getResources().getIdentifier("to_gray_converter", "raw", rs.getApplicationContext().getPackageName()));
    }

    public ToGrayConverterScript(RenderScript rs, Resources resources, int resourceId) {
        super(rs, resources, resourceId);
        elemAllocation = Element.ALLOCATION(rs);
        elemF32 = Element.F32(rs);
    }

    private final static int mExportVarIdx_inputAllocation = 0;
    private final static int mExportForEachIdx_root = 0;
    public synchronized void setInputAllocation(Allocation v) {
        setVar(mExportVarIdx_inputAllocation, v);
        inputAllocation = v;
    }
    public void runKernel(Allocation ain, Script.LaunchOptions sc) {
        // check ain:
        if (!ain.getType().getElement().isCompatible(elemF32)) {
            throw new RSRuntimeException("Type mismatch with F32!");
        }

        // The float allocation ain receives the kernel's output, because it fills the output
        // position with no input beside it.
        forEach(mExportForEachIdx_root, (Allocation) null, ain, null, sc);
    }
    public void runDefault(Allocation v) {
        // Passes null launch options, so the whole allocation is processed.
        runKernel(v, null);}}
