/*
 * Wraps the RenderScript program in the raw resource named sketch_bw_1_filter. setParams passes
 * two floats to the script's exported function. setInputAllocation and setEnabled write exported
 * variables 6 and 7. runKernel checks for U8_4 cells and launches the root kernel, which reads the
 * state set by the three setters.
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

public class SketchBw1FilterScript extends ScriptC {
    private Element elemU8;
    private Element elemU16;
    private Element elemF32;
    private Element elemAllocation;
    private Element elemBoolean;
    private Element elemU32;
    private Element elemU8_4;

    private Allocation inputAllocation;

    public SketchBw1FilterScript(RenderScript rs) {
        this(rs,
                rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier("sketch_bw_1_filter", "raw", rs.getApplicationContext().getPackageName()));
    }

    public SketchBw1FilterScript(RenderScript rs, Resources resources, int resourceId) {
        super(rs, resources, resourceId);
        elemU8 = Element.U8(rs);
        elemU16 = Element.U16(rs);
        elemF32 = Element.F32(rs);
        elemAllocation = Element.ALLOCATION(rs);
        elemBoolean = Element.BOOLEAN(rs);
        elemU32 = Element.U32(rs);
        elemU8_4 = Element.U8_4(rs);
    }

    /**
     * Slot 6 in the variable export table, so slots 0 through 5 belong to exports that have no
     * setter in this class.
     */
    private final static int mExportVarIdx_inputAllocation = 6;
    private final static int mExportForEachIdx_root = 0;
    private final static int mExportFuncIdx_setParams = 0;
    /**
     * The enabled flag follows the input allocation directly, at slot 7.
     */
    private final static int mExportVarIdx_enabled = 7;
    public void setParams(float in_s1, float in_s2) {
        // Two four-byte floats: in_s1 at offset 0 and in_s2 at offset 4. No padding is needed
        // because both are already aligned.
        FieldPacker params = new FieldPacker(8);
        params.addF32(in_s1);
        params.addF32(in_s2);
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

        // Launches with ain as the output and no input allocation.
        forEach(mExportForEachIdx_root, (Allocation) null, ain, null, sc);
    }

    private boolean enabled;
    /**
     * Reused across setEnabled calls so toggling the flag does not create a new packer each time.
     */
    private FieldPacker paramPacker;
    public synchronized void setEnabled(boolean v) {
        if (paramPacker != null) {
            // Rewinding to 0 is required before reuse, because the buffer holds just one byte.
            paramPacker.reset();
        } else {
            paramPacker = new FieldPacker(1);
        }
        paramPacker.addBoolean(v);
        // Writes the single packed byte, 1 or 0, into variable slot 7.
        setVar(mExportVarIdx_enabled, paramPacker);
        enabled = v;
    }}
