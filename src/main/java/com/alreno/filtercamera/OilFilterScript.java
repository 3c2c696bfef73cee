/*
 * Wraps the RenderScript program in the raw resource named oil. setSize sends one unsigned 32-bit
 * value through an exported function. setEnabled writes an exported boolean variable. runKernel
 * launches the root kernel over a U8_4 allocation. Settings stay in the script between launches.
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

public class OilFilterScript extends ScriptC {
    private Element elemAllocation;
    private Element elemBoolean;
    private Element elemU32;
    private Element elemU8_4;

    private Allocation inputAllocation;

    public OilFilterScript(RenderScript rs) {
        this(rs,
                rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier("oil", "raw", rs.getApplicationContext().getPackageName()));
    }

    public OilFilterScript(RenderScript rs, Resources resources, int resourceId) {
        super(rs, resources, resourceId);
        elemAllocation = Element.ALLOCATION(rs);
        elemBoolean = Element.BOOLEAN(rs);
        elemU32 = Element.U32(rs);
        elemU8_4 = Element.U8_4(rs);
    }

    /**
     * Positions in the script's variable export table: the input allocation is slot 0 and the
     * enabled flag is slot 1.
     */
    private final static int mExportVarIdx_inputAllocation = 0;
    private final static int mExportVarIdx_enabled = 1;
    private final static int mExportForEachIdx_root = 0;
    private final static int mExportFuncIdx_setSize = 0;
    public void setSize(long v) {
        // Four bytes hold exactly one U32; a negative v or one above 4294967295 throws
        // IllegalArgumentException.
        FieldPacker fp = new FieldPacker(4);
        fp.addU32(v);
        this.invoke(mExportFuncIdx_setSize, fp);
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

        // ain is passed in the output position with no input allocation, so results are written
        // into ain.
        forEach(mExportForEachIdx_root, (Allocation) null, ain, null, sc);
    }

    private boolean enabled;
    /**
     * Created on the first setEnabled call and reused by later ones, so repeated toggling
     * allocates nothing new.
     */
    private FieldPacker paramPacker;

    public synchronized void setEnabled(boolean v) {
        if (paramPacker != null) {
            // Rewinds the write position to 0 so the one-byte buffer can take the new value;
            // without it the next add would overflow the buffer.
            paramPacker.reset();
        } else {
            paramPacker = new FieldPacker(1);
        }
        paramPacker.addBoolean(v);
        // The variable is set from the packed bytes, which hold 1 for true and 0 for false.
        setVar(mExportVarIdx_enabled, paramPacker);
        enabled = v;
    }}
