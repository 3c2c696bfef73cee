/*
 * Stand-in for RenderScript's native allocation memory (part of the RenderScript stand-in in stubs/):
 * an allocation's real bytes, row-major, as the device's RenderScript driver would keep them.
 */
package renderscript;

public final class RsAllocation {
    public final int sizeX, sizeY;
    /** Bytes per cell: 4 for U8_4/RGBA_8888 (R, G, B, A in memory) and F32, 1 for U8. */
    public final int elementSize;
    public final byte[] data;

    public RsAllocation(int sizeX, int sizeY, int elementSize) {
        this(sizeX, sizeY, elementSize, sizeX * Math.max(sizeY, 1) * elementSize);
    }

    /** byteCount may exceed the cells: an NV21 allocation keeps its V,U plane after the Y plane. */
    public RsAllocation(int sizeX, int sizeY, int elementSize, int byteCount) {
        this.sizeX = sizeX;
        this.sizeY = Math.max(sizeY, 1);
        this.elementSize = elementSize;
        this.data = new byte[byteCount];
    }

    private int offset(int x, int y) {
        return (y * sizeX + x) * elementSize;
    }

    /** Channel c (0 R, 1 G, 2 B, 3 A) of a U8_4 cell, 0..255. */
    public int channel(int x, int y, int c) {
        return data[offset(x, y) + c] & 0xff;
    }

    /** Writes a U8_4 cell, each value clamped to 0..255. */
    public void setRgba(int x, int y, int r, int g, int b, int a) {
        int o = offset(x, y);
        data[o] = (byte) clamp(r);
        data[o + 1] = (byte) clamp(g);
        data[o + 2] = (byte) clamp(b);
        data[o + 3] = (byte) clamp(a);
    }

    public float getFloat(int x, int y) {
        int o = offset(x, y);
        return Float.intBitsToFloat((data[o] & 0xff) | (data[o + 1] & 0xff) << 8 | (data[o + 2] & 0xff) << 16 | (data[o + 3] & 0xff) << 24);
    }

    public void setFloat(int x, int y, float v) {
        int bits = Float.floatToRawIntBits(v), o = offset(x, y);
        for (int i = 0; i < 4; i++) data[o + i] = (byte) (bits >> (8 * i));
    }

    /** R << 16 | G << 8 | B of a U8_4 cell, x and y clamped into the allocation (edge cells repeat). */
    public int rgb(int x, int y) {
        int o = offset(x < 0 ? 0 : (x >= sizeX ? sizeX - 1 : x), y < 0 ? 0 : (y >= sizeY ? sizeY - 1 : y));
        return (data[o] & 0xff) << 16 | (data[o + 1] & 0xff) << 8 | (data[o + 2] & 0xff);
    }

    /** Luma 0..255 of a U8_4 cell, clamped as rgb. */
    public int luma(int x, int y) {
        int c = rgb(x, y);
        return (77 * (c >> 16) + 150 * (c >> 8 & 0xff) + 29 * (c & 0xff)) >> 8;
    }

    /** An F32 cell with x and y wrapped, so the allocation tiles like a texture. */
    public float texel(int x, int y) {
        return getFloat(Math.floorMod(x, sizeX), Math.floorMod(y, sizeY));
    }

    public static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
