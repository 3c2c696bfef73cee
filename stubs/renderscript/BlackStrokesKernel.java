/*
 * Stand-in for the compiled "black_strokes_filter" script: the input global (slot 0) with its
 * contrast raised, outlined in black and hatched with black diagonal strokes in its darker parts.
 * The strength from invokable 0 (-4..4) thickens the strokes and lowers the outline threshold.
 */
package renderscript;

import java.nio.ByteBuffer;

public class BlackStrokesKernel extends RsKernel {
    private float strength;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        strength = params.getFloat(0);
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        // The enabled flag (global 2) is set for a grid cell, whose input holds only that cell.
        boolean tiled = packed(2).get(0) != 0;
        int dx = tiled ? x0 : 0, dy = tiled ? y0 : 0;
        float width = 1 + strength / 4;
        int edgeThreshold = (int) (60 - 10 * strength);
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int sx = x - dx, sy = y - dy, c = src.rgb(sx, sy), l = src.luma(sx, sy);
                int edge = Math.abs(src.luma(sx + 1, sy) - src.luma(sx - 1, sy)) + Math.abs(src.luma(sx, sy + 1) - src.luma(sx, sy - 1));
                // Strokes run along x + y with a period of 8: the darker the pixel, the wider the stroke.
                boolean stroke = ((sx + sy) & 7) < (255 - l) * width / 64 - 1;
                if (stroke || edge > edgeThreshold) {
                    out.setRgba(x, y, 0, 0, 0, 255);
                } else {
                    out.setRgba(x, y, (int) (((c >> 16) - 128) * 1.3f + 148), (int) (((c >> 8 & 0xff) - 128) * 1.3f + 148), (int) (((c & 0xff) - 128) * 1.3f + 148), 255);
                }
            }
    }
}
