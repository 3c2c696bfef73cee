/*
 * Wraps the RenderScript program in the raw resource named pixelize. setParams hands the script an
 * enable flag and a size through its exported function. setInputAllocation binds an allocation to
 * exported variable 0. runKernel checks for U8_4 cells and runs the root kernel, which uses
 * whatever parameters were set last.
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

public class PixelizeScript extends ScriptC {
    private Element elemAllocation;
    private Element elemBoolean;
    private Element elemU32;
    private Element elemU8_4;

    private Allocation inputAllocation;

    public PixelizeScript(RenderScript rs) {
        this(rs,
                rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier("pixelize", "raw", rs.getApplicationContext().getPackageName()));
    }

    public PixelizeScript(RenderScript rs, Resources resources, int resourceId) {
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
        // The 8-byte block has enable at offset 0 and size at offset 4, so the packer is filled
        // exactly with no bytes left over.
        FieldPacker params = new FieldPacker(8);
        params.addBoolean(enable);
        // Pads the one-byte boolean up to the four-byte alignment that the U32 needs.
        params.skip(3);
        // Accepts 0 to 4294967295; addU32 throws IllegalArgumentException for anything outside
        // that range.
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

        // ain receives the kernel's output because it fills the output position.
        forEach(mExportForEachIdx_root, (Allocation) null, ain, null, sc);
    }
}
