/*
 * Java binding for a RenderScript kernel loaded from the raw resource lomo_1_filter, working in
 * place on 4-channel unsigned 8-bit frames. All numeric settings reach the script in one packed
 * 52-byte block through invokable 0, and a secondary allocation is bound to global 1. Global 0 is
 * never set from this class. runOnAllocation checks the element type and launches kernel 0 with
 * the state loaded beforehand.
 */
package com.alreno.filtercamera;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal", "unused"})
public class Lomo1FilterScript extends ScriptC {
    private Allocation secondaryAllocation;
    private Element allocationElement;
    private Element booleanElement;
    private Element f32Element;
    private Element f32x2Element;
    private Element f32x4Element;
    private Element u32Element;
    private Element u8Element;
    private Element u8x4Element;

    // Resolves the kernel by name in the application package; getIdentifier returns 0 if no such
    // raw resource exists.
    public Lomo1FilterScript(RenderScript rs) {
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                     "lomo_1_filter", "raw",
                     rs.getApplicationContext().getPackageName()));
    }

    public Lomo1FilterScript(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        u8Element = Element.U8(rs);
        allocationElement = Element.ALLOCATION(rs);
        booleanElement = Element.BOOLEAN(rs);
        f32Element = Element.F32(rs);
        f32x4Element = Element.F32_4(rs);
        u32Element = Element.U32(rs);
        f32x2Element = Element.F32_2(rs);
        u8x4Element = Element.U8_4(rs);
    }

    // The packer's field order must match the script's parameter layout exactly, since values are
    // placed by byte offset, not by name.
    public void setLomoParameters(float lutExposure, float scale, float ancStartPos, float ancSpread, float nul0, float gradBright, float nul2, float nul3, long windowWidth, long windowHeight, boolean tiled, boolean manyMode, long windowStartX, long windowStartY) {
        // Byte layout: eight floats fill offsets 0 to 31, windowWidth and windowHeight 32 to 39,
        // the two booleans 40 and 41, two skipped bytes 42 and 43, windowStartX 44 to 47 and
        // windowStartY 48 to 51, for 52 bytes in total.
        FieldPacker lomoParameters_fp = new FieldPacker(52);
        lomoParameters_fp.addF32(lutExposure);
        lomoParameters_fp.addF32(scale);
        lomoParameters_fp.addF32(ancStartPos);
        lomoParameters_fp.addF32(ancSpread);
        lomoParameters_fp.addF32(nul0);
        lomoParameters_fp.addF32(gradBright);
        lomoParameters_fp.addF32(nul2);
        lomoParameters_fp.addF32(nul3);
        // The long arguments are packed as unsigned 32-bit values, so only 0 to 4294967295 fits
        // each window field.
        lomoParameters_fp.addU32(windowWidth);
        lomoParameters_fp.addU32(windowHeight);
        // Each boolean takes one byte, 1 for true and 0 for false.
        lomoParameters_fp.addBoolean(tiled);
        lomoParameters_fp.addBoolean(manyMode);
        // The padding puts windowStartX on a 4-byte boundary after the two 1-byte booleans.
        lomoParameters_fp.skip(2);
        lomoParameters_fp.addU32(windowStartX);
        lomoParameters_fp.addU32(windowStartY);
        invoke(0, lomoParameters_fp);
    }

    // Binds the secondary allocation to global 1 and caches the reference.
    public synchronized void setSecondaryAllocation(Allocation aid) {
        setVar(1, aid);
        secondaryAllocation = aid;
    }

    // Throws RSRuntimeException unless elements are 4-channel unsigned 8-bit; the launch uses no
    // input and inputOutput as output.
    public void runOnAllocation(Allocation inputOutput, LaunchOptions sc) {
        if (!inputOutput.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(0 /* launchID */, (Allocation) null, inputOutput, null, sc);
    }

}
