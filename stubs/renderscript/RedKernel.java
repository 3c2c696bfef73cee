/*
 * Stand-in for the compiled "red_filter" script: the input global (slot 0) in grey, except where
 * it is red: a pixel whose red exceeds its green and blue by more than the intensity given to
 * invokable 0 (0.05..0.8, a fraction of the red) keeps its colour, with a soft edge below that.
 */
package renderscript;

import java.nio.ByteBuffer;

public class RedKernel extends RsKernel {
    private float intensity = 0.2f;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        intensity = params.getFloat(0);
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        // The enabled flag (global 1) is set for a grid cell, whose input holds only that cell.
        boolean tiled = packed(1).get(0) != 0;
        int dx = tiled ? x0 : 0, dy = tiled ? y0 : 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int c = src.rgb(x - dx, y - dy), r = c >> 16, g = c >> 8 & 0xff, b = c & 0xff;
                int grey = (77 * r + 150 * g + 29 * b) >> 8;
                float redness = (r - Math.max(g, b)) / (r + 1f);
                float keep = Math.min(1, Math.max(0, (redness - intensity / 2) / (intensity / 2)));
                out.setRgba(x, y, (int) (grey + (r - grey) * keep), (int) (grey + (g - grey) * keep), (int) (grey + (b - grey) * keep), 255);
            }
    }
}
