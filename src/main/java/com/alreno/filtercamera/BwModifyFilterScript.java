/*
 * Java binding for a RenderScript kernel loaded from the raw resource bw_modify_filter, which
 * works in place on 4-channel unsigned 8-bit frames. A caller passes a scale and an offset through
 * invokable 0, binds the input frame to global 4 and the enabled flag to global 5, then calls
 * runOnAllocation. Globals 0 to 3 of the script are never set from Java here. The cached element
 * objects and fields mirror the last values sent.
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
public class BwModifyFilterScript extends ScriptC {
    private boolean enabled;
    private FieldPacker flagPacker;
    private Allocation inputAllocation;
    private Element u16Element;
    private Element u8Element;
    private Element f32Element;
    private Element allocationElement;
    private Element booleanElement;
    private Element u32Element;
    private Element u8x4Element;

    // Resolves the kernel by name in the application package; getIdentifier gives 0 if no such raw
    // resource exists.
    public BwModifyFilterScript(RenderScript rs) {
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                     "bw_modify_filter", "raw",
                     rs.getApplicationContext().getPackageName()));
    }

    public BwModifyFilterScript(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        u16Element = Element.U16(rs);
        u8Element = Element.U8(rs);
        f32Element = Element.F32(rs);
        allocationElement = Element.ALLOCATION(rs);
        booleanElement = Element.BOOLEAN(rs);
        u32Element = Element.U32(rs);
        u8x4Element = Element.U8_4(rs);
    }

    // Packs 8 bytes as two 32-bit floats, scale at offset 0 and offset at offset 4; swapping the
    // two addF32 calls would swap the values the script receives.
    public void setScaleAndOffset(float scale, float offset) {
        FieldPacker scaleAndOffset_fp = new FieldPacker(8);
        scaleAndOffset_fp.addF32(scale);
        scaleAndOffset_fp.addF32(offset);
        invoke(0, scaleAndOffset_fp);
    }

    // The input frame goes to global 4, not 0 as in the other filter bindings, so the indices must
    // match this script's layout.
    public synchronized void setInputAllocation(Allocation aid) {
        setVar(4, aid);
        inputAllocation = aid;
    }

    // Throws RSRuntimeException unless the frame holds 4-channel unsigned 8-bit elements.
    public void runOnAllocation(Allocation inputOutput, LaunchOptions sc) {
        if (!inputOutput.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(0 /* launchID */, (Allocation) null, inputOutput, null, sc);
    }

    // Keeps one 1-byte packer; reset rewinds it so every call writes the flag at offset 0 before
    // storing it in global 5.
    public synchronized void setEnabled(boolean v) {
        if (flagPacker != null) {
            flagPacker.reset();
        } else {
            flagPacker = new FieldPacker(1);
        }
        flagPacker.addBoolean(v);
        setVar(5, flagPacker);
        enabled = v;
    }

}
