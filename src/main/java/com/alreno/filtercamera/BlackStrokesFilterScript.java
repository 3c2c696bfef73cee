/*
 * Java binding for a RenderScript kernel loaded from the raw resource black_strokes_filter,
 * working in place on 4-channel unsigned 8-bit frames. Besides the input frame it takes a second
 * overlay allocation and a float strength. A caller binds global 0 (input) and global 1 (overlay),
 * sets the enabled flag in global 2 and the strength through invokable 0, then calls
 * runOnAllocation. Only runOnAllocation starts the kernel; the setters only load script state for
 * the next launch.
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
public class BlackStrokesFilterScript extends ScriptC {
    private boolean enabled;
    private FieldPacker flagPacker;
    private Allocation inputAllocation;
    private Allocation overlayAllocation;
    private Element allocationElement;
    private Element booleanElement;
    private Element f32Element;
    private Element u32Element;
    private Element u8x4Element;

    // Finds the kernel by resource name in the application package; getIdentifier yields 0 when
    // the raw resource is absent.
    public BlackStrokesFilterScript(RenderScript rs) {
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                     "black_strokes_filter", "raw",
                     rs.getApplicationContext().getPackageName()));
    }

    public BlackStrokesFilterScript(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        allocationElement = Element.ALLOCATION(rs);
        booleanElement = Element.BOOLEAN(rs);
        f32Element = Element.F32(rs);
        u32Element = Element.U32(rs);
        u8x4Element = Element.U8_4(rs);
    }

    // A 4-byte packer holds exactly one 32-bit float; the value is handed to invokable 0 and not
    // kept on the Java side.
    public void setStrength(float v) {
        FieldPacker strength_fp = new FieldPacker(4);
        strength_fp.addF32(v);
        invoke(0, strength_fp);
    }

    public synchronized void setInputAllocation(Allocation aid) {
        setVar(0, aid);
        inputAllocation = aid;
    }

    // Only 4-channel unsigned 8-bit frames pass the check; anything else throws before the kernel
    // runs.
    public void runOnAllocation(Allocation inputOutput, LaunchOptions sc) {
        if (!inputOutput.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Launches kernel 0 with no input allocation and inputOutput as output, limited by the
        // caller's launch options.
        forEach(0 /* launchID */, (Allocation) null, inputOutput, null, sc);
    }

    // Reuses a single 1-byte packer; reset rewinds it so each call writes the flag at offset 0 and
    // stores it into global 2.
    public synchronized void setEnabled(boolean v) {
        if (flagPacker != null) {
            flagPacker.reset();
        } else {
            flagPacker = new FieldPacker(1);
        }
        flagPacker.addBoolean(v);
        setVar(2, flagPacker);
        enabled = v;
    }

    // Binds the overlay to global 1, separate from the input frame in global 0; both must be set
    // before a launch that uses them.
    public synchronized void setOverlayAllocation(Allocation aid) {
        setVar(1, aid);
        overlayAllocation = aid;
    }

}
