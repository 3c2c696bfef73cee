/*
 * Stand-in for the compiled "sepia_filter" script: the input global (slot 0) toned sepia by
 * in_blue, the strength (0..2): 0 leaves the colours, 1 is full sepia, above 1 the toning is
 * pushed further. in_width and in_height give the window's size, in_windowStartX and
 * in_windowStartY its start; in_tiled marks a grid, in_manyMode the 3x3 one, where the input is
 * the whole frame, in the 2x2 one it holds only the cell.
 */
package renderscript;

import java.nio.ByteBuffer;

public class SepiaKernel extends RsKernel {
    private float strength = 1;
    private boolean tiled, many;
    private int startX, startY;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        strength = params.getFloat(0);
        tiled = params.get(12) != 0;
        many = params.get(13) != 0;
        startX = params.getInt(16);
        startY = params.getInt(20);
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        int dx = tiled && !many ? startX : 0, dy = tiled && !many ? startY : 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int c = src.rgb(x - dx, y - dy), r = c >> 16, g = c >> 8 & 0xff, b = c & 0xff;
                float sr = 0.393f * r + 0.769f * g + 0.189f * b;
                float sg = 0.349f * r + 0.686f * g + 0.168f * b;
                float sb = 0.272f * r + 0.534f * g + 0.131f * b;
                out.setRgba(x, y, (int) (r + (sr - r) * strength), (int) (g + (sg - g) * strength), (int) (b + (sb - b) * strength), 255);
            }
    }
}
