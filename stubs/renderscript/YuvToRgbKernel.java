/*
 * Stand-in for ScriptIntrinsicYuvToRGB (intrinsic id 6, part of the RenderScript stand-in in stubs/):
 * NV21 input (global 0) to RGBA output, with RenderScript's integer BT.601 maths.
 */
package renderscript;

public class YuvToRgbKernel extends RsKernel {
    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation yuv = allocation(0);
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int c = argb(yuv.data, yuv.sizeX, yuv.sizeY, x, y);
                out.setRgba(x, y, c >> 16 & 0xff, c >> 8 & 0xff, c & 0xff, 255);
            }
    }

    /** Pixel (x, y) of an NV21 frame as an opaque ARGB int; chroma is V,U pairs after the Y plane. */
    public static int argb(byte[] nv21, int width, int height, int x, int y) {
        int uv = width * height + (y >> 1) * ((width + 1) & ~1) + (x & ~1);
        int l = (nv21[y * width + x] & 0xff) - 16, v = (nv21[uv] & 0xff) - 128, u = (nv21[uv + 1] & 0xff) - 128;
        int r = RsAllocation.clamp((298 * l + 409 * v + 128) >> 8);
        int g = RsAllocation.clamp((298 * l - 100 * u - 208 * v + 128) >> 8);
        int b = RsAllocation.clamp((298 * l + 516 * u + 128) >> 8);
        return 0xff000000 | r << 16 | g << 8 | b;
    }
}
