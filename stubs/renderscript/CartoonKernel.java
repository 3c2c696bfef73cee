/*
 * Stand-in for the compiled "cartoon_filter" script: the input global (slot 0) smoothed and
 * posterized to four levels a channel, with black outlines where its Sobel gradient is strong.
 * The edge strength from invokable 0 (-0.4..0.4) lowers the outline threshold as it grows.
 */
package renderscript;

import java.nio.ByteBuffer;

public class CartoonKernel extends RsKernel {
    private float edgeStrength;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        edgeStrength = params.getFloat(0);
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        // The enabled flag (global 1) is set for a grid cell, whose input holds only that cell.
        boolean tiled = packed(1).get(0) != 0;
        int dx = tiled ? x0 : 0, dy = tiled ? y0 : 0;
        float threshold = 160 * (1 - 2 * edgeStrength);
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int sx = x - dx, sy = y - dy;
                int tl = src.luma(sx - 1, sy - 1), t = src.luma(sx, sy - 1), tr = src.luma(sx + 1, sy - 1);
                int l = src.luma(sx - 1, sy), r = src.luma(sx + 1, sy);
                int bl = src.luma(sx - 1, sy + 1), b = src.luma(sx, sy + 1), br = src.luma(sx + 1, sy + 1);
                int gx = tr + 2 * r + br - tl - 2 * l - bl, gy = bl + 2 * b + br - tl - 2 * t - tr;
                if (Math.abs(gx) + Math.abs(gy) > threshold) {
                    out.setRgba(x, y, 0, 0, 0, 255);
                    continue;
                }
                int sr = 0, sg = 0, sb = 0;
                for (int j = -1; j <= 1; j++)
                    for (int i = -1; i <= 1; i++) {
                        int c = src.rgb(sx + i, sy + j);
                        sr += c >> 16;
                        sg += c >> 8 & 0xff;
                        sb += c & 0xff;
                    }
                out.setRgba(x, y, sr / 9 / 64 * 85, sg / 9 / 64 * 85, sb / 9 / 64 * 85, 255);
            }
    }
}
