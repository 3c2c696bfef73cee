/*
 * Wraps the RenderScript program in the raw resource named resizer. setWidth and setHeight write
 * two exported U32 variables and share one four-byte packer, and setInputAllocation binds an
 * allocation variable. runKernel, or runDefault without launch options, runs the root kernel over
 * a U8_4 allocation using the width and height last set.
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

public class ResizerScript extends ScriptC {
    private Element elemAllocation;
    private Element elemU32;
    private Element elemU8_4;

    private Allocation inputAllocation;

    public ResizerScript(RenderScript rs) {
        this(rs,
            rs.getApplicationContext().getResources(),
            rs.getApplicationContext().getResources().getIdentifier("resizer", "raw", rs.getApplicationContext().getPackageName()));
    }

    public ResizerScript(RenderScript rs, Resources resources, int resourceId) {
        super(rs, resources, resourceId);
        elemAllocation = Element.ALLOCATION(rs);
        elemU32 = Element.U32(rs);
        elemU8_4 = Element.U8_4(rs);
    }

    private final static int mExportVarIdx_inputAllocation = 0;
    private final static int mExportForEachIdx_root = 0;
    /**
     * Width is variable slot 1 and height is slot 2; each setter must use its own slot even though
     * both share paramPacker.
     */
    private final static int mExportVarIdx_width = 1;
    private long width;
    /**
     * Shared by setWidth and setHeight. Both methods are synchronized on this object, so one
     * cannot reset the buffer while the other is still filling it.
     */
    private FieldPacker paramPacker;
    public synchronized void setWidth(long v) {
        if (paramPacker != null) {
            // Rewinds the shared buffer to position 0 before the new U32 is written.
            paramPacker.reset();
        } else {
            paramPacker = new FieldPacker(4);
        }
        paramPacker.addU32(v);
        // Passes the four packed bytes to variable 1. addU32 has already thrown
        // IllegalArgumentException if v was outside 0 to 4294967295.
        setVar(mExportVarIdx_width, paramPacker);
        width = v;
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

        forEach(mExportForEachIdx_root, (Allocation) null, ain, null, sc);
    }
    public void runDefault(Allocation v) {
        // Null launch options leave the launch unrestricted, so the whole of v is processed.
        runKernel(v, null);}
    private final static int mExportVarIdx_height = 2;
    private long height;
    /**
     * Mirrors setWidth but writes slot 2; calling setWidth(640) then setHeight(480) sends 640 and
     * 480 through the same buffer, one after the other.
     */
    public synchronized void setHeight(long v) {
        if (paramPacker != null) {
            paramPacker.reset();
        } else {
            paramPacker = new FieldPacker(4);
        }
        paramPacker.addU32(v);
        setVar(mExportVarIdx_height, paramPacker);
        height = v;
    }}
