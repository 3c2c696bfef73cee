/*
 * Java binding for a RenderScript kernel loaded from the raw resource identity_filter, which works
 * in place on 4-channel unsigned 8-bit frames. It takes no numeric parameters: a caller binds the
 * input frame to global 0 and the enabled flag to global 1, then calls runOnAllocation to check
 * the element type and launch kernel 0.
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
public class IdentityFilterScript extends ScriptC {
    private boolean enabled;
    private FieldPacker flagPacker;
    private Allocation inputAllocation;
    private Element allocationElement;
    private Element booleanElement;
    private Element u8x4Element;

    // Looks up the raw resource by name in the application package; getIdentifier returns 0 when
    // it is missing.
    public IdentityFilterScript(RenderScript rs) {
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                     "identity_filter", "raw",
                     rs.getApplicationContext().getPackageName()));
    }

    public IdentityFilterScript(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        allocationElement = Element.ALLOCATION(rs);
        booleanElement = Element.BOOLEAN(rs);
        u8x4Element = Element.U8_4(rs);
    }

    // Writes global 0 and caches the reference under the same monitor as setEnabled.
    public synchronized void setInputAllocation(Allocation aid) {
        setVar(0, aid);
        inputAllocation = aid;
    }

    // Throws RSRuntimeException for any element other than 4-channel unsigned 8-bit, then launches
    // with no input and inputOutput as output.
    public void runOnAllocation(Allocation inputOutput, LaunchOptions sc) {
        if (!inputOutput.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(0 /* launchID */, (Allocation) null, inputOutput, null, sc);
    }

    // Reuses one 1-byte packer; reset rewinds it so the flag always goes to offset 0 before it is
    // stored in global 1.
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
