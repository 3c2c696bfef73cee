/*
 * Wraps the RenderScript program in the raw resource named pixelize_blocks. setParams sends an
 * enable flag, a size and six floats to the script's exported function as one 32-byte block.
 * setInputAllocation binds an allocation to exported variable 0. runKernel launches the root
 * kernel over a U8_4 allocation, and the parameters set beforehand apply to it.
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

public class PixelizeBlocksScript extends ScriptC {
    private Element elemAllocation;
    private Element elemBoolean;
    private Element elemU32;
    private Element elemF32;
    private Element elemF32_4;
    private Element elemU8_4;

    private Allocation inputAllocation;

    public PixelizeBlocksScript(RenderScript rs) {
        this(rs,
                rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier("pixelize_blocks", "raw", rs.getApplicationContext().getPackageName()));
    }

    public PixelizeBlocksScript(RenderScript rs, Resources resources, int resourceId) {
        super(rs, resources, resourceId);
        elemAllocation = Element.ALLOCATION(rs);
        elemBoolean = Element.BOOLEAN(rs);
        elemU32 = Element.U32(rs);
        elemF32 = Element.F32(rs);
        elemF32_4 = Element.F32_4(rs);
        elemU8_4 = Element.U8_4(rs);
    }

    /**
     * The function, the kernel and the variable each sit at position 0 of their own export table,
     * so the equal numbers do not clash.
     */
    private final static int mExportVarIdx_inputAllocation = 0;
    private final static int mExportForEachIdx_root = 0;
    private final static int mExportFuncIdx_setParams = 0;
    public void setParams(boolean enable, long size, float step_size_y, float step_size_x, float offset_y, float offset_x, float moveX, float moveY) {
        // Layout: enable is at byte 0, size at 4, and step_size_y, step_size_x, offset_y,
        // offset_x, moveX and moveY at 8 through 28, so the block is 32 bytes long.
        FieldPacker params = new FieldPacker(32);
        params.addBoolean(enable);
        // The boolean takes one byte, so skipping 3 puts size on the four-byte boundary at offset
        // 4.
        params.skip(3);
        params.addU32(size);
        params.addF32(step_size_y);
        params.addF32(step_size_x);
        params.addF32(offset_y);
        params.addF32(offset_x);
        params.addF32(moveX);
        params.addF32(moveY);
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

        // Writes into ain: the input slot is null and ain goes in the output position.
        forEach(mExportForEachIdx_root, (Allocation) null, ain, null, sc);
    }
}
