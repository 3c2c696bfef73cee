/*
 * Stand-in for the compiled "sketch_bw_1_filter" script: a black-and-white pencil sketch of the
 * input global (slot 6), its grey colour-dodged with its blurred negative, so flat areas go white
 * and edges stay as grey lines. in_s1 (the slider, 0.05..0.65) is the lightness of the lines, in_s2
 * the frame's scale, which sets the blur radius.
 */
package renderscript;

import java.nio.ByteBuffer;

public class SketchBw1Kernel extends RsKernel {
    private float s1 = 0.08f, s2 = 1;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        s1 = params.getFloat(0);
        s2 = params.getFloat(4);
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(6);
        // The enabled flag (global 7) is set for a grid cell, whose input holds only that cell.
        boolean tiled = packed(7).get(0) != 0;
        int dx = tiled ? x0 : 0, dy = tiled ? y0 : 0;
        int r = Math.max(2, Math.round(8 * s2));
        float power = 0.5f / Math.max(s1, 0.01f);
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int sx = x - dx, sy = y - dy, sum = 0;
                // Box blur of the grey over the radius, every second pixel.
                for (int j = -r; j <= r; j += 2)
                    for (int i = -r; i <= r; i += 2) sum += src.luma(sx + i, sy + j);
                float blur = sum / (float) ((r + 1) * (r + 1));
                // Colour dodge of the grey with the blurred negative: grey * 255 / (255 - (255 - blur)).
                float dodge = Math.min(1, (src.luma(sx, sy) + 1) / (blur + 1));
                int v = (int) (255 * Math.pow(dodge, power));
                out.setRgba(x, y, v, v, v, 255);
            }
    }
}
