/*
 * Java binding for a compiled RenderScript kernel, loaded from the raw resource binarizefilter,
 * that works on 4-channel unsigned 8-bit frames. A caller binds the source frame with
 * setInputAllocation, sends the threshold with setThreshold and the on/off flag with setEnabled,
 * then calls runOnAllocation to check the element type and launch kernel 0. Script slots are
 * reached by fixed indices: global 0 holds the input allocation, global 3 the enabled flag, and
 * invokable 0 takes the threshold. The Java-side fields only mirror what was last sent.
 */
package com.alreno.filtercamera;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;
import android.renderscript.Short3;

@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal", "unused"})
public class BinarizeFilterScript extends ScriptC {
    private boolean enabled;
    private FieldPacker flagPacker;
    private Allocation inputAllocation;
    private Element allocationElement;
    private Element booleanElement;
    private Short3 threshold;
    private Element u32Element;
    private Element u8x3Element;
    private Element u8x4Element;

    // Looks the kernel up by resource name in the application package; getIdentifier returns 0
    // when no raw resource of that name exists.
    public BinarizeFilterScript(RenderScript rs) {
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                     "binarizefilter", "raw",
                     rs.getApplicationContext().getPackageName()));
    }

    public BinarizeFilterScript(RenderScript rs, Resources resources, int resourceID) {
        super(rs, resources, resourceID);
        allocationElement = Element.ALLOCATION(rs);
        u32Element = Element.U32(rs);
        booleanElement = Element.BOOLEAN(rs);
        threshold = new Short3();
        threshold.x = 122;
        threshold.y = 122;
        threshold.z = 122;
        u8x3Element = Element.U8_3(rs);
        u8x4Element = Element.U8_4(rs);
    }

    // Writes script global 0 and then caches the reference; it shares one monitor with setEnabled.
    public synchronized void setInputAllocation(Allocation aid) {
        setVar(0, aid);
        inputAllocation = aid;
    }

    // Rejects any element other than 4-channel unsigned 8-bit before launching, so a wrong frame
    // fails in Java with RSRuntimeException rather than inside the script.
    public void runOnAllocation(Allocation inputOutput, LaunchOptions sc) {
        if (!inputOutput.getType().getElement().isCompatible(u8x4Element)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // The launch passes null as input and inputOutput as output, with the caller's launch
        // options limiting the cell range.
        forEach(0 /* launchID */, (Allocation) null, inputOutput, null, sc);
    }

    // The short goes into a 1-byte packer as one unsigned byte, so only 0..255 fits; for example
    // 200 is sent as the single byte 200 to invokable 0.
    public void setThreshold(short v) {
        FieldPacker threshold_fp = new FieldPacker(1);
        threshold_fp.addU8(v);
        invoke(0, threshold_fp);
    }

    // One packer is kept and reset on each later call, which rewinds its write position so the
    // flag always sits at offset 0 instead of running past the 1-byte buffer.
    public synchronized void setEnabled(boolean v) {
        if (flagPacker != null) {
            flagPacker.reset();
        } else {
            flagPacker = new FieldPacker(1);
        }
        flagPacker.addBoolean(v);
        setVar(3, flagPacker);
        enabled = v;
    }

}
