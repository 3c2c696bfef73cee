/*
 * Wraps the RenderScript program in the raw resource named red_filter. setIntensity sends one
 * float through the script's exported function. setEnabled writes an exported boolean variable,
 * and setInputAllocation binds an allocation variable. runKernel launches the root kernel over a
 * U8_4 allocation, so settings made beforehand shape that launch.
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

public class RedFilterScript extends ScriptC {
    private Element elemAllocation;
    private Element elemBoolean;
    private Element elemF32;
    private Element elemU32;
    private Element elemU8_4;

    private Allocation inputAllocation;

    public RedFilterScript(RenderScript rs) {
        this(rs,
                rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier("red_filter", "raw", rs.getApplicationContext().getPackageName()));
    }

    public RedFilterScript(RenderScript rs, Resources resources, int resourceId) {
        super(rs, resources, resourceId);
        elemAllocation = Element.ALLOCATION(rs);
        elemBoolean = Element.BOOLEAN(rs);
        elemF32 = Element.F32(rs);
        elemU32 = Element.U32(rs);
        elemU8_4 = Element.U8_4(rs);
    }

    /**
     * Variable slots 0 and 1 hold the input allocation and the enabled flag; function slot 0 is
     * setIntensity. These are separate tables, so sharing the number 0 is fine.
     */
    private final static int mExportVarIdx_inputAllocation = 0;
    private final static int mExportForEachIdx_root = 0;
    private final static int mExportFuncIdx_setIntensity = 0;
    private final static int mExportVarIdx_enabled = 1;
    public void setIntensity(float v) {
        // One F32 fills the four-byte block exactly.
        FieldPacker fp = new FieldPacker(4);
        fp.addF32(v);
        this.invoke(mExportFuncIdx_setIntensity, fp);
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

        // Output goes into ain; no separate input allocation is passed to forEach.
        forEach(mExportForEachIdx_root, (Allocation) null, ain, null, sc);
    }

    private boolean enabled;
    /**
     * Kept across calls; setEnabled reuses it instead of allocating a new packer each time.
     */
    private FieldPacker paramPacker;
    public synchronized void setEnabled(boolean v) {
        if (paramPacker != null) {
            // Resetting moves the position back to 0; otherwise a second addBoolean would run past
            // the single byte.
            paramPacker.reset();
        } else {
            paramPacker = new FieldPacker(1);
        }
        paramPacker.addBoolean(v);
        setVar(mExportVarIdx_enabled, paramPacker);
        enabled = v;
    }}
