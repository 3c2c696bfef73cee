/*
 * Wraps the RenderScript program in the raw resource named lomo_2_filter so Java code can
 * configure and launch it. setParams packs fourteen values into one 52-byte block and hands it to
 * the script's exported function. setInputAllocation binds an allocation to an exported script
 * variable. runKernel checks that its argument holds U8_4 cells and then launches the root kernel
 * over it. Values set by the first two stay in the script and apply to every later launch.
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

public class Lomo2FilterScript extends ScriptC {
    private Element elemU8;
    private Element elemU16;
    private Element elemAllocation;
    private Element elemBoolean;
    private Element elemF32;
    private Element elemF32_4;
    private Element elemU32;
    private Element elemF32_2;
    /**
     * The only element that runKernel compares against.
     */
    private Element elemU8_4;

    private Allocation inputAllocation;

    public Lomo2FilterScript(RenderScript rs) {
        // getIdentifier looks up the raw resource by name in the application's own package and
        // returns 0 when no resource with that name exists.
        this(rs,
                rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier("lomo_2_filter", "raw", rs.getApplicationContext().getPackageName()));
    }

    public Lomo2FilterScript(RenderScript rs, Resources resources, int resourceId) {
        super(rs, resources, resourceId);
        elemU8 = Element.U8(rs);
        elemU16 = Element.U16(rs);
        elemAllocation = Element.ALLOCATION(rs);
        elemBoolean = Element.BOOLEAN(rs);
        elemF32 = Element.F32(rs);
        elemF32_4 = Element.F32_4(rs);
        elemU32 = Element.U32(rs);
        elemF32_2 = Element.F32_2(rs);
        elemU8_4 = Element.U8_4(rs);
    }

    /**
     * Slot numbers are positions in the script's export tables and must match them, so a wrong
     * number writes or calls a different export.
     */
    private final static int mExportVarIdx_inputAllocation = 3;
    private final static int mExportForEachIdx_root = 0;
    private final static int mExportFuncIdx_setParams = 0;
    /**
     * Byte layout: the six s values and c1, c2 are floats at 0 to 28, f_width and f_height are at
     * 32 and 36, tiled and manyMode take one byte each at 40 and 41, and the window start fields
     * are at 44 and 48, for 52 bytes in total. addU32 rejects a long outside 0 to 4294967295 with
     * IllegalArgumentException.
     */
    public void setParams(float in_s1_x, float in_s1_y, float in_s1_z, float in_s2_x, float in_s2_y, float in_s2_z, float in_c1, float in_c2, long in_f_width, long in_f_height, boolean in_tiled, boolean in_manyMode, long in_windowStartX, long in_windowStartY) {
        FieldPacker params = new FieldPacker(52);
        params.addF32(in_s1_x);
        params.addF32(in_s1_y);
        params.addF32(in_s1_z);
        params.addF32(in_s2_x);
        params.addF32(in_s2_y);
        params.addF32(in_s2_z);
        params.addF32(in_c1);
        params.addF32(in_c2);
        params.addU32(in_f_width);
        params.addU32(in_f_height);
        params.addBoolean(in_tiled);
        params.addBoolean(in_manyMode);
        // After the two one-byte booleans the position is 42, and skipping 2 brings
        // in_windowStartX to the four-byte boundary at 44.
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

        // The input slot is null and ain goes in the output position, so the kernel writes into
        // ain; setInputAllocation is the only shown way to give the script a separate source.
        forEach(mExportForEachIdx_root, (Allocation) null, ain, null, sc);
    }
}
