/*
 * Stand-in for the compiled "oil" script: oil paint. Each pixel of the input global (slot 0)
 * takes the mean colour of the most frequent of 12 intensity buckets within the radius given to
 * invokable 0 (setSize, at least 1).
 */
package renderscript;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class OilKernel extends RsKernel {
    private static final int LEVELS = 12;
    private final int[] count = new int[LEVELS], sumR = new int[LEVELS], sumG = new int[LEVELS], sumB = new int[LEVELS];
    private int size = 1;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        size = params.getInt(0);
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        // The enabled flag (global 1) is set for a grid cell, whose input holds only that cell.
        boolean tiled = packed(1).get(0) != 0;
        int dx = tiled ? x0 : 0, dy = tiled ? y0 : 0, radius = Math.max(1, size);
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                Arrays.fill(count, 0);
                Arrays.fill(sumR, 0);
                Arrays.fill(sumG, 0);
                Arrays.fill(sumB, 0);
                int best = 0;
                for (int j = -radius; j <= radius; j++)
                    for (int i = -radius; i <= radius; i++) {
                        int c = src.rgb(x - dx + i, y - dy + j), r = c >> 16, g = c >> 8 & 0xff, b = c & 0xff;
                        int k = (r + g + b) * LEVELS / 766;
                        count[k]++;
                        sumR[k] += r;
                        sumG[k] += g;
                        sumB[k] += b;
                        if (count[k] > count[best]) best = k;
                    }
                out.setRgba(x, y, sumR[best] / count[best], sumG[best] / count[best], sumB[best] / count[best], 255);
            }
    }
}
