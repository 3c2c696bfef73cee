/*
 * Wraps the RenderScript program in the raw resource named transform_for_video_recording.
 * setParams sends two flip flags and a start and end point to the script's exported function as
 * one 20-byte block. setInputAllocation binds variable 0, and runKernel or runDefault launches the
 * root kernel over a U8_4 allocation. The parameters stay in the script, so they apply to every
 * launch after they are set.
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

public class TransformForVideoRecordingScript extends ScriptC {
    private Element elemAllocation;
    private Element elemBoolean;
    private Element elemI32;
    private Element elemU8_4;

    private Allocation inputAllocation;

    public TransformForVideoRecordingScript(RenderScript rs) {
        this(rs,
                rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier("transform_for_video_recording", "raw", rs.getApplicationContext().getPackageName()));
    }

    public TransformForVideoRecordingScript(RenderScript rs, Resources resources, int resourceId) {
        super(rs, resources, resourceId);
        elemAllocation = Element.ALLOCATION(rs);
        elemBoolean = Element.BOOLEAN(rs);
        elemI32 = Element.I32(rs);
        elemU8_4 = Element.U8_4(rs);
    }

    private final static int mExportVarIdx_inputAllocation = 0;
    private final static int mExportForEachIdx_root = 0;
    public synchronized void setInputAllocation(Allocation v) {
        setVar(mExportVarIdx_inputAllocation, v);
        inputAllocation = v;
    }
    public void runKernel(Allocation ain, Script.LaunchOptions sc) {
        // check ain:
        if (!ain.getType().getElement().isCompatible(elemU8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }

        // Passes ain as the output allocation, so the kernel's results are written into it.
        forEach(mExportForEachIdx_root, (Allocation) null, ain, null, sc);
    }
    public void runDefault(Allocation v) {
        // Without launch options the kernel covers every cell of v.
        runKernel(v, null);}
    private final static int mExportFuncIdx_setParams = 0;
    public void setParams(boolean in_flip_TL_BR, boolean in_flip_BL_TR, int in_startX, int in_startY, int in_endX, int in_endY) {
        // Layout: the two flags at bytes 0 and 1, then in_startX, in_startY, in_endX and in_endY
        // as signed 32-bit values at 4, 8, 12 and 16, for 20 bytes.
        FieldPacker fp = new FieldPacker(20);
        // Each flag is one byte, 1 for true and 0 for false; the two flags are packed next to each
        // other.
        fp.addBoolean(in_flip_TL_BR);
        fp.addBoolean(in_flip_BL_TR);
        // Puts in_startX at offset 4. Without it, every int field is read two bytes off.
        fp.skip(2);
        // addI32 takes signed ints, so negative coordinates can be passed unchanged; nothing here
        // checks the values against the image size.
        fp.addI32(in_startX);
        fp.addI32(in_startY);
        fp.addI32(in_endX);
        fp.addI32(in_endY);
        this.invoke(mExportFuncIdx_setParams, fp);
    }}
