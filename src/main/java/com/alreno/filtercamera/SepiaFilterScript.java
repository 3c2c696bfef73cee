/*
 * Wraps the RenderScript program in the raw resource named sepia_filter. setParams sends a blue
 * value, sizes, two mode flags and a window origin to the script's exported function as one
 * 24-byte block. setInputAllocation binds exported variable 0, and runKernel type-checks a U8_4
 * allocation and runs the root kernel. Parameters persist in the script, so they affect every
 * later runKernel call.
 */
package com.alreno.filtercamera;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class SepiaFilterScript extends ScriptC {
    private Element elemAllocation;
    private Element elemBoolean;
    private Element elemU32;
    private Element elemF32_2;
    private Element elemF32;
    private Element elemU8_4;

    private Allocation inputAllocation;

    public SepiaFilterScript(RenderScript rs) {
        this(rs,
            rs.getApplicationContext().getResources(),
            rs.getApplicationContext().getResources().getIdentifier("sepia_filter", "raw", rs.getApplicationContext().getPackageName()));
    }

    public SepiaFilterScript(RenderScript rs, Resources resources, int resourceId) {
        super(rs, resources, resourceId);
        elemAllocation = Element.ALLOCATION(rs);
        elemBoolean = Element.BOOLEAN(rs);
        elemU32 = Element.U32(rs);
        elemF32_2 = Element.F32_2(rs);
        elemF32 = Element.F32(rs);
        elemU8_4 = Element.U8_4(rs);
    }

    /**
     * Function, kernel and variable are each the first entry of their own export table.
     */
    private final static int mExportVarIdx_inputAllocation = 0;
    private final static int mExportForEachIdx_root = 0;
    private final static int mExportFuncIdx_setParams = 0;
    /**
     * in_width, in_height, in_windowStartX and in_windowStartY are unsigned 32-bit fields, each
     * limited to 0 to 4294967295.
     */
    public void setParams(float in_blue, long in_width, long in_height, boolean in_tiled, boolean in_manyMode, long in_windowStartX, long in_windowStartY) {
        // Offsets: in_blue 0, in_width 4, in_height 8, in_tiled 12, in_manyMode 13,
        // in_windowStartX 16, in_windowStartY 20, giving 24 bytes in total.
        FieldPacker params = new FieldPacker(24);
        params.addF32(in_blue);
        params.addU32(in_width);
        params.addU32(in_height);
        // Each boolean is one byte, written as 1 or 0.
        params.addBoolean(in_tiled);
        params.addBoolean(in_manyMode);
        // Aligns the next 32-bit field to offset 16. Dropping it shifts in_windowStartX and
        // in_windowStartY by two bytes.
        params.skip(2);
        params.addU32(in_windowStartX);
        params.addU32(in_windowStartY);
        this.invoke(mExportFuncIdx_setParams, params);
    }
    public synchronized void setInputAllocation(Allocation v) {
        setVar(mExportVarIdx_inputAllocation, v);
        inputAllocation = v;
    }
    public void runKernel(Allocation ain, Script.LaunchOptions sc) {
        // check ain:
        if (!ain.getType().getElement().isCompatible(elemU8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // The kernel writes its output into ain; the input slot is left null.
        forEach(mExportForEachIdx_root, (Allocation) null, ain, null, sc);
    }
}
