/*
 * Java binding for a RenderScript kernel loaded from the raw resource color_pencil_tex_filter,
 * working in place on 4-channel unsigned 8-bit frames. It binds five allocations to script globals
 * 0 to 4: the input frame and four texture allocations in order. A boolean and two floats go to
 * invokable 0 as one packed block. Unlike most of the other filter bindings here it has no enabled
 * flag, and runOnAllocation starts the kernel only after checking the frame's element type.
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
public class ColorPencilTexFilterScript extends ScriptC {
    private Allocation fourthTextureAllocation;
    private Allocation inputAllocation;
    private Allocation secondTextureAllocation;
    private Allocation textureAllocation;
    private Allocation thirdTextureAllocation;
    private Element allocationElement;
    private Element booleanElement;
    private Element f32Element;
    private Element u32Element;
    private Element u8x4Element;

    // Finds the kernel by name in the application package; getIdentifier returns 0 if the raw
    // resource does not exist.
    public ColorPencilTexFilterScript(RenderScript rs) {
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                     "color_pencil_tex_filter", "raw",
                     rs.getApplicationContext().getPackageName()));
    }

    public ColorPencilTexFilterScript(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        allocationElement = Element.ALLOCATION(rs);
        booleanElement = Element.BOOLEAN(rs);
        u32Element = Element.U32(rs);
        f32Element = Element.F32(rs);
        u8x4Element = Element.U8_4(rs);
    }

    // Input frame in global 0; the textures take globals 1 to 4, so each setter targets a distinct
    // slot.
    public synchronized void setInputAllocation(Allocation aid) {
        setVar(0, aid);
        inputAllocation = aid;
    }

    // Only 4-channel unsigned 8-bit frames pass; the launch uses no input allocation and
    // inputOutput as output.
    public void runOnAllocation(Allocation inputOutput, LaunchOptions sc) {
        if (!inputOutput.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(0 /* launchID */, (Allocation) null, inputOutput, null, sc);
    }

    // Example: tiledInput true, strokeScale 1.5 and contrast 2 give byte 1 at offset 0, three
    // skipped bytes, then 1.5 at offset 4 and 2 at offset 8.
    public void setPencilOptions(boolean tiledInput, float strokeScale, float contrast) {
        // 12 bytes: a 1-byte boolean, 3 bytes of padding, then two 4-byte floats. The skip keeps
        // strokeScale on a 4-byte boundary, so dropping it shifts both floats.
        FieldPacker pencilOptions_fp = new FieldPacker(12);
        pencilOptions_fp.addBoolean(tiledInput);
        pencilOptions_fp.skip(3);
        pencilOptions_fp.addF32(strokeScale);
        pencilOptions_fp.addF32(contrast);
        invoke(0, pencilOptions_fp);
    }

    // First texture goes to global 1.
    public synchronized void setTextureAllocation(Allocation aid) {
        setVar(1, aid);
        textureAllocation = aid;
    }

    // Second texture goes to global 2.
    public synchronized void setSecondTextureAllocation(Allocation aid) {
        setVar(2, aid);
        secondTextureAllocation = aid;
    }

    // Third texture goes to global 3.
    public synchronized void setThirdTextureAllocation(Allocation aid) {
        setVar(3, aid);
        thirdTextureAllocation = aid;
    }

    // Fourth texture goes to global 4, the last allocation slot this binding sets.
    public synchronized void setFourthTextureAllocation(Allocation aid) {
        setVar(4, aid);
        fourthTextureAllocation = aid;
    }

}
