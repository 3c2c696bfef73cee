/*
 * Stand-in for a compiled RenderScript script (part of the RenderScript stand-in in stubs/): the
 * Java kernel that the runtime stand-in runs for a ScriptC, chosen by its raw resource's name.
 */
package renderscript;

import java.nio.ByteBuffer;

public abstract class RsKernel {
    /** Exported globals by slot: an RsAllocation, or the packed bytes (little-endian) of a FieldPacker. */
    protected final Object[] vars = new Object[32];

    public void setVar(int slot, Object value) {
        vars[slot] = value;
    }

    /** An invokable function with its packed parameters (little-endian, at position 0). */
    public void invoke(int slot, ByteBuffer params) {
    }

    /**
     * Runs kernel slot over the launch window x0..x1-1, y0..y1-1 (already resolved to the whole
     * allocation where the launch gave none). in is null where the script reads a global instead.
     */
    public abstract void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1);

    protected RsAllocation allocation(int slot) {
        return (RsAllocation) vars[slot];
    }

    protected ByteBuffer packed(int slot) {
        return vars[slot] == null ? null : ((ByteBuffer) vars[slot]).duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN);
    }
}
