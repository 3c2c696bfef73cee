/*
 * Stand-in for the compiled "binarizefilter" script: the luma of the input global (slot 0) set
 * to black below the threshold given to invokable 0 and to white from it up.
 */
package renderscript;

import java.nio.ByteBuffer;

public class BinarizeKernel extends RsKernel {
    private int threshold = 122;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        threshold = params.get(0) & 0xff;
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        // The enabled flag (global 3) is set for a grid cell, whose input holds only that cell.
        boolean tiled = packed(3).get(0) != 0;
        int dx = tiled ? x0 : 0, dy = tiled ? y0 : 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int v = src.luma(x - dx, y - dy) >= threshold ? 255 : 0;
                out.setRgba(x, y, v, v, v, 255);
            }
    }
}
