/*
 * Stand-in for the compiled resizer script (part of the RenderScript stand-in in stubs/): scales
 * inputAllocation (global 0) down by width x height (globals 1, 2) into the output, averaging each block.
 */
package renderscript;

public class ResizerKernel extends RsKernel {
    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        int w = packed(1).getInt(0), h = packed(2).getInt(0);
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int[] sum = new int[4];
                int n = 0;
                for (int j = y * h; j < Math.min((y + 1) * h, src.sizeY); j++)
                    for (int i = x * w; i < Math.min((x + 1) * w, src.sizeX); i++, n++)
                        for (int c = 0; c < 4; c++) sum[c] += src.channel(i, j, c);
                if (n > 0) out.setRgba(x, y, sum[0] / n, sum[1] / n, sum[2] / n, sum[3] / n);
            }
    }
}
