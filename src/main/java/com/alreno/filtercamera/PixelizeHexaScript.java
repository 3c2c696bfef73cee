/*
 * Wraps the RenderScript program in the raw resource named pixelize_hexa. setParams passes an
 * enable flag and a size to the script's exported function, and setInputAllocation binds an
 * allocation to exported variable 0. runKernel type-checks a U8_4 allocation and launches the root
 * kernel over it.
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

public class PixelizeHexaScript extends ScriptC {
    private Element elemAllocation;
    private Element elemBoolean;
    private Element elemU32;
    private Element elemU8_4;

    private Allocation inputAllocation;

    public PixelizeHexaScript(RenderScript rs) {
        this(rs,
                rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier("pixelize_hexa", "raw", rs.getApplicationContext().getPackageName()));
    }

    public PixelizeHexaScript(RenderScript rs, Resources resources, int resourceId) {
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
        // Eight bytes: enable at 0, three bytes of padding, then size as a U32 at 4. For example,
        // (true, 16) packs as 1, 0, 0, 0 followed by the four bytes of 16.
        FieldPacker params = new FieldPacker(8);
        params.addBoolean(enable);
        // Without this padding size would land at offset 1 and the script would read a misaligned
        // value.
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

        // No input allocation is given, and the kernel's output goes to ain.
        forEach(mExportForEachIdx_root, (Allocation) null, ain, null, sc);
    }
}
