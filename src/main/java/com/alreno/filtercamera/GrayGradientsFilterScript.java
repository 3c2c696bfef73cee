/*
 * Java binding for a RenderScript kernel loaded from the raw resource gray_gradients_filter,
 * working in place on 4-channel unsigned 8-bit frames. A caller sets the gradient strength through
 * invokable 0, binds the input frame to global 0 and the enabled flag to global 1, then calls
 * runOnAllocation. Setters only load script state for the next launch; runOnAllocation checks the
 * element type and starts kernel 0.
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
public class GrayGradientsFilterScript extends ScriptC {
    private boolean enabled;
    private FieldPacker flagPacker;
    private Allocation inputAllocation;
    private Element allocationElement;
    private Element booleanElement;
    private Element f32Element;
    private Element u32Element;
    private Element u8x4Element;

    // Resolves the kernel by name in the application package; getIdentifier returns 0 when there
    // is no such raw resource.
    public GrayGradientsFilterScript(RenderScript rs) {
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                     "gray_gradients_filter", "raw",
                     rs.getApplicationContext().getPackageName()));
    }

    public GrayGradientsFilterScript(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        allocationElement = Element.ALLOCATION(rs);
        booleanElement = Element.BOOLEAN(rs);
        f32Element = Element.F32(rs);
        u32Element = Element.U32(rs);
        u8x4Element = Element.U8_4(rs);
    }

    // One 32-bit float in a 4-byte packer goes to invokable 0; the value is not kept on the Java
    // side.
    public void setGradientStrength(float v) {
        FieldPacker gradientStrength_fp = new FieldPacker(4);
        gradientStrength_fp.addF32(v);
        invoke(0, gradientStrength_fp);
    }

    // Writes global 0, then caches the reference, on the same monitor as setEnabled.
    public synchronized void setInputAllocation(Allocation aid) {
        setVar(0, aid);
        inputAllocation = aid;
    }

    // Throws RSRuntimeException unless elements are 4-channel unsigned 8-bit; the launch passes no
    // input and inputOutput as output.
    public void runOnAllocation(Allocation inputOutput, LaunchOptions sc) {
        if (!inputOutput.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(0 /* launchID */, (Allocation) null, inputOutput, null, sc);
    }

    // One 1-byte packer is reused; reset rewinds it so each call writes the flag at offset 0
    // before storing it in global 1.
    public synchronized void setEnabled(boolean v) {
        if (flagPacker != null) {
            flagPacker.reset();
        } else {
            flagPacker = new FieldPacker(1);
        }
        flagPacker.addBoolean(v);
        setVar(1, flagPacker);
        enabled = v;
    }

}
