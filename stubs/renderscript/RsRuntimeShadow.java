/*
 * Stand-in for the RenderScript driver (part of the RenderScript stand-in in stubs/): RenderScript's
 * rsn* natives, with real allocation bytes and Java kernels, under Robolectric's ShadowRenderScript.
 */
package renderscript;

import android.graphics.Bitmap;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowRenderScript;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(RenderScript.class)
public class RsRuntimeShadow extends ShadowRenderScript {
    /** Native ids: element id → its byte size, type id → {x, y, element size, yuv}, allocations, scripts. */
    private final Map<Long, Object> objects = new ConcurrentHashMap<>();
    private long lastId;

    private synchronized long put(Object o) {
        objects.put(++lastId, o);
        return lastId;
    }

    private RsAllocation allocation(long id) {
        return (RsAllocation) objects.get(id);
    }

    /**
     * Always 8, as on a 64-bit device, whereas RenderScript reports the pointer size of the
     * process it runs in.
     */
    @Implementation
    protected static int rsnSystemGetPointerSize() {
        return 8;
    }

    @Implementation
    protected static String getCachePath() {
        return RuntimeEnvironment.getApplication().getCacheDir().getPath();
    }

    @Implementation
    protected void rsnObjDestroy(long con, long id) {
        objects.remove(id);
    }

    @Override
    @Implementation
    protected long rsnElementCreate(long con, long type, int kind, boolean norm, int vecSize) {
        int size = 0;
        for (Element.DataType d : Element.DataType.values())
            if ((int) ReflectionHelpers.getField(d, "mID") == type) size = ReflectionHelpers.getField(d, "mSize");
        return put(size * (vecSize == 3 ? 4 : vecSize));
    }

    @Override
    @Implementation
    protected long rsnTypeCreate(long con, long eid, int x, int y, int z, boolean mips, boolean faces, int yuv) {
        return put(new int[]{x, y, (Integer) objects.get(eid), yuv});
    }

    @Override
    @Implementation
    protected long rsnAllocationCreateTyped(long con, long type, int mip, int usage, long pointer) {
        int[] t = (int[]) objects.get(type);
        int y = Math.max(t[1], 1);
        // NV21: the Y plane, then V,U pairs at half resolution.
        return put(t[3] == 0 ? new RsAllocation(t[0], y, t[2])
                : new RsAllocation(t[0], y, t[2], t[0] * y + (t[0] + 1) / 2 * ((y + 1) / 2) * 2));
    }

    @Override
    @Implementation
    protected long rsnAllocationCreateFromBitmap(long con, long type, int mip, Bitmap bmp, int usage) {
        long id = rsnAllocationCreateTyped(con, type, mip, usage, 0);
        rsnAllocationCopyFromBitmap(con, id, bmp);
        return id;
    }

    /**
     * This copies the bitmap into a new allocation, so later kernel writes reach the bitmap only
     * through rsnAllocationCopyToBitmap, unlike RenderScript, whose bitmap-backed allocation
     * shares the bitmap's pixels.
     */
    @Override
    @Implementation
    protected long rsnAllocationCreateBitmapBackedAllocation(long con, long type, int mip, Bitmap bmp, int usage) {
        return rsnAllocationCreateFromBitmap(con, type, mip, bmp, usage);
    }

    /** Bitmap ARGB ints to R, G, B, A bytes. */
    @Implementation
    protected void rsnAllocationCopyFromBitmap(long con, long alloc, Bitmap bmp) {
        RsAllocation a = allocation(alloc);
        int[] px = new int[a.sizeX * a.sizeY];
        bmp.getPixels(px, 0, a.sizeX, 0, 0, a.sizeX, a.sizeY);
        for (int i = 0; i < px.length; i++)
            a.setRgba(i % a.sizeX, i / a.sizeX, px[i] >> 16 & 0xff, px[i] >> 8 & 0xff, px[i] & 0xff, px[i] >>> 24);
    }

    @Implementation
    protected void rsnAllocationCopyToBitmap(long con, long alloc, Bitmap bmp) {
        RsAllocation a = allocation(alloc);
        int[] px = new int[a.sizeX * a.sizeY];
        for (int i = 0; i < px.length; i++) {
            int x = i % a.sizeX, y = i / a.sizeX;
            px[i] = a.channel(x, y, 3) << 24 | a.channel(x, y, 0) << 16 | a.channel(x, y, 1) << 8 | a.channel(x, y, 2);
        }
        if (bmp.isMutable()) {
            bmp.setPixels(px, 0, a.sizeX, 0, 0, a.sizeX, a.sizeY);
            return;
        }
        // The device's copy writes the pixels of an immutable bitmap too.
        Bitmap copy = Bitmap.createBitmap(px, a.sizeX, a.sizeY, bmp.getConfig());
        ByteBuffer pixels = ByteBuffer.allocate(copy.getByteCount());
        copy.copyPixelsToBuffer(pixels);
        pixels.rewind();
        bmp.copyPixelsFromBuffer(pixels);
    }

    @Implementation
    protected void rsnAllocationData1D(long con, long id, int off, int mip, int count, Object d, int sizeBytes, int dt, int mSize, boolean usePadding) {
        RsAllocation a = allocation(id);
        System.arraycopy((byte[]) d, 0, a.data, off * a.elementSize, Math.min(sizeBytes, a.data.length - off * a.elementSize));
    }

    @Implementation
    protected void rsnAllocationData2D(long con, long id, int xoff, int yoff, int mip, int face, int w, int h, Object d, int sizeBytes, int dt, int mSize, boolean usePadding) {
        RsAllocation a = allocation(id);
        if (xoff == 0 && w == a.sizeX) {
            // Whole rows: one run, which also carries an NV21 frame's chroma after its Y plane.
            int start = yoff * a.sizeX * a.elementSize;
            System.arraycopy((byte[]) d, 0, a.data, start, Math.min(sizeBytes, a.data.length - start));
        } else {
            for (int r = 0; r < h; r++)
                System.arraycopy((byte[]) d, r * w * a.elementSize, a.data, ((yoff + r) * a.sizeX + xoff) * a.elementSize, w * a.elementSize);
        }
    }

    @Implementation
    protected void rsnAllocationRead(long con, long id, Object d, int dt, int mSize, boolean usePadding) {
        byte[] data = allocation(id).data;
        System.arraycopy(data, 0, (byte[]) d, 0, Math.min(data.length, ((byte[]) d).length));
    }

    /** Nothing shows: what the app sent stays readable in the allocation. */
    @Implementation
    protected void rsnAllocationIoSend(long con, long alloc) {
    }

    /**
     * Ignores the surface, so output sent through this allocation never appears on any Surface,
     * unlike RenderScript, which attaches the allocation to it.
     */
    @Implementation
    protected void rsnAllocationSetSurface(long con, long alloc, Surface sur) {
    }

    @Implementation
    protected long rsnScriptCCreate(long con, String resName, String cacheDir, byte[] script, int length) {
        return put(Kernels.create(resName));
    }

    @Override
    @Implementation
    protected long rsnScriptIntrinsicCreate(long con, int id, long eid) {
        return id == 6 ? put(new YuvToRgbKernel()) : super.rsnScriptIntrinsicCreate(con, id, eid);
    }

    @Implementation
    protected void rsnScriptSetVarObj(long con, long script, int slot, long val) {
        ((RsKernel) objects.get(script)).setVar(slot, objects.get(val));
    }

    @Implementation
    protected void rsnScriptSetVarV(long con, long script, int slot, byte[] val) {
        ((RsKernel) objects.get(script)).setVar(slot, ByteBuffer.wrap(val.clone()).order(ByteOrder.LITTLE_ENDIAN));
    }

    @Implementation
    protected void rsnScriptInvokeV(long con, long script, int slot, byte[] params) {
        ((RsKernel) objects.get(script)).invoke(slot, ByteBuffer.wrap(params.clone()).order(ByteOrder.LITTLE_ENDIAN));
    }

    /** limits: xstart, xend, ystart, yend, ...; an end of 0 (or no limits) means the whole dimension. */
    @Implementation
    protected void rsnScriptForEach(long con, long script, int slot, long[] ains, long aout, byte[] params, int[] limits) {
        // Only the first input allocation reaches the kernel, and params and any z limits are
        // dropped, whereas RenderScript passes every input and the params to the kernel.
        RsAllocation in = ains == null ? null : allocation(ains[0]), out = allocation(aout);
        RsAllocation dims = out != null ? out : in;
        int[] l = limits != null ? limits : new int[4];
        ((RsKernel) objects.get(script)).forEach(slot, in, out,
                l[0], l[1] == 0 ? dims.sizeX : Math.min(l[1], dims.sizeX),
                l[2], l[3] == 0 ? dims.sizeY : Math.min(l[3], dims.sizeY));
    }
}
