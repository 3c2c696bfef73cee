/*
 * Stand-in for the compiled "bw_modify_filter" script: a black-and-white version of the input
 * global (slot 4) with its local contrast raised and its tones put through an S curve. Invokable 0
 * gets scale (the slider, 0.05..0.65: the width of the S curve, smaller is harder) and offset (the
 * frame's scale, image height / 960: the radius of the local contrast).
 */
package renderscript;

import java.nio.ByteBuffer;

public class BwModifyKernel extends RsKernel {
    private float scale = 0.325f, offset = 1;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        scale = params.getFloat(0);
        offset = params.getFloat(4);
    }

    private static float sigmoid(float v) {
        return (float) (1 / (1 + Math.exp(-v)));
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(4);
        // The enabled flag (global 5) is set for a grid cell, whose input holds only that cell.
        boolean tiled = packed(5).get(0) != 0;
        int dx = tiled ? x0 : 0, dy = tiled ? y0 : 0;
        int r = Math.max(1, Math.round(2 * offset));
        float lo = sigmoid(-0.5f / scale), hi = sigmoid(0.5f / scale);
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int sx = x - dx, sy = y - dy, sum = 0;
                for (int j = -r; j <= r; j++)
                    for (int i = -r; i <= r; i++) sum += src.luma(sx + i, sy + j);
                float g = src.luma(sx, sy) / 255f, mean = sum / (255f * (2 * r + 1) * (2 * r + 1));
                float v = g + 2 * (g - mean);
                int o = (int) (255 * (sigmoid((v - 0.5f) / scale) - lo) / (hi - lo));
                out.setRgba(x, y, o, o, o, 255);
            }
    }
}
