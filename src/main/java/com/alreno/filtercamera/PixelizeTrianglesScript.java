/*
 * Wraps the RenderScript program in the raw resource named pixelize_triangles. setParams packs an
 * enable flag and a size for the script's exported function. setInputAllocation binds an
 * allocation to exported variable 0. runKernel launches the root kernel over a U8_4 allocation
 * after checking its element, and the script keeps the parameters between launches.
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

public class PixelizeTrianglesScript extends ScriptC {
    private Element elemAllocation;
    private Element elemBoolean;
    private Element elemU32;
    private Element elemU8_4;

    private Allocation inputAllocation;

    public PixelizeTrianglesScript(RenderScript rs) {
        this(rs,
                rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier("pixelize_triangles", "raw", rs.getApplicationContext().getPackageName()));
    }

    public PixelizeTrianglesScript(RenderScript rs, Resources resources, int resourceId) {
        super(rs, resources, resourceId);
        elemAllocation = Element.ALLOCATION(rs);
        elemBoolean = Element.BOOLEAN(rs);
        elemU32 = Element.U32(rs);
        elemU8_4 = Element.U8_4(rs);
    }

    private final static int mExportVarIdx_inputAllocation = 0;
    private final static int mExportForEachIdx_root = 0;
    private final static int mExportFuncIdx_setParams = 0;
    public void setParams(boolean enable, long size) {
        // Packs enable at byte 0 and size at byte 4 into 8 bytes; the same layout is needed
        // wherever the script reads these two values.
        FieldPacker params = new FieldPacker(8);
        params.addBoolean(enable);
        // Brings the write position from 1 to 4 so size starts on a four-byte boundary.
        params.skip(3);
        params.addU32(size);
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

        // With a null input slot, the kernel writes straight into ain.
        forEach(mExportForEachIdx_root, (Allocation) null, ain, null, sc);
    }
}
