/*
 * Stand-in for the compiled to_gray_converter script (part of the RenderScript stand-in in stubs/):
 * the RGBA inputAllocation (global 0) as F32 luma, 0 (black) to 1 (white).
 */
package renderscript;

public class ToGrayConverterKernel extends RsKernel {
    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                out.setFloat(x, y, (0.299f * src.channel(x, y, 0) + 0.587f * src.channel(x, y, 1) + 0.114f * src.channel(x, y, 2)) / 255f);
    }
}
