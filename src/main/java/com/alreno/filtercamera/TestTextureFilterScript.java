/*
 * Wraps the RenderScript program in the raw resource named test_texture_filter. setParams sends an
 * enable flag and two scale floats to the script's exported function. Five synchronized setters
 * bind allocations: the input at variable slot 0 and textures A to D at slots 1 to 4. runKernel
 * type-checks a U8_4 allocation and launches the root kernel, which sees whatever allocations and
 * parameters were bound before it.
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

public class TestTextureFilterScript extends ScriptC {
    private Element elemAllocation;
    private Element elemBoolean;
    private Element elemU32;
    private Element elemF32;
    private Element elemU8_4;

    private Allocation inputAllocation;

    public TestTextureFilterScript(RenderScript rs) {
        this(rs,
                rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier("test_texture_filter", "raw", rs.getApplicationContext().getPackageName()));
    }

    public TestTextureFilterScript(RenderScript rs, Resources resources, int resourceId) {
        super(rs, resources, resourceId);
        elemAllocation = Element.ALLOCATION(rs);
        elemBoolean = Element.BOOLEAN(rs);
        elemU32 = Element.U32(rs);
        elemF32 = Element.F32(rs);
        elemU8_4 = Element.U8_4(rs);
    }

    /**
     * The texture slots are declared further down at 1 through 4, right after this one.
     */
    private final static int mExportVarIdx_inputAllocation = 0;
    private final static int mExportForEachIdx_root = 0;
    private final static int mExportFuncIdx_setParams = 0;
    public void setParams(boolean enable, float scale_x, float scale_y) {
        // Twelve bytes: enable at 0, scale_x at 4 and scale_y at 8.
        FieldPacker params = new FieldPacker(12);
        params.addBoolean(enable);
        // Moves the position from 1 to 4 so scale_x is four-byte aligned; without it both floats
        // would be read three bytes off.
        params.skip(3);
        params.addF32(scale_x);
        params.addF32(scale_y);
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

        // Output is written into ain, and the input slot is null.
        forEach(mExportForEachIdx_root, (Allocation) null, ain, null, sc);
    }
    /**
     * The four texture variables take consecutive slots 1 to 4; each setter must use its own index
     * or it would overwrite a neighbouring texture.
     */
    private final static int mExportVarIdx_textureA = 1;
    private Allocation textureA;
    /**
     * Synchronized like the other setters, so binding a texture and recording it in the field
     * happen as one step per instance.
     */
    public synchronized void setTextureA(Allocation v) {
        setVar(mExportVarIdx_textureA, v);
        textureA = v;
    }
    private final static int mExportVarIdx_textureB = 2;
    private Allocation textureB;
    public synchronized void setTextureB(Allocation v) {
        setVar(mExportVarIdx_textureB, v);
        textureB = v;
    }
    private final static int mExportVarIdx_textureC = 3;
    private Allocation textureC;
    public synchronized void setTextureC(Allocation v) {
        setVar(mExportVarIdx_textureC, v);
        textureC = v;
    }
    private final static int mExportVarIdx_textureD = 4;
    private Allocation textureD;
    public synchronized void setTextureD(Allocation v) {
        setVar(mExportVarIdx_textureD, v);
        textureD = v;
    }}
