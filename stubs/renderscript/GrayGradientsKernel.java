/*
 * Stand-in for the compiled "gray_gradients_filter" script: a grey relief of the input global
 * (slot 0), its diagonal gradient embossed on a flattened grey picture. The gradient strength from
 * invokable 0 (-0.4..0.4) scales the relief.
 */
package renderscript;

import java.nio.ByteBuffer;

public class GrayGradientsKernel extends RsKernel {
    private float gradientStrength;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        gradientStrength = params.getFloat(0);
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        // The enabled flag (global 1) is set for a grid cell, whose input holds only that cell.
        boolean tiled = packed(1).get(0) != 0;
        int dx = tiled ? x0 : 0, dy = tiled ? y0 : 0;
        float relief = 2 * (1 + 2 * gradientStrength);
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int sx = x - dx, sy = y - dy;
                int d = src.luma(sx + 1, sy + 1) - src.luma(sx - 1, sy - 1);
                int v = (int) (src.luma(sx, sy) / 3 + 85 + d * relief);
                out.setRgba(x, y, v, v, v, 255);
            }
    }
}
