/*
 * Stand-in for the compiled "pixelize" script: the input global (slot 0) in square cells of the
 * size given to invokable 0 (at least 1), each filled with the colour at its centre. With enable
 * (a grid cell, whose input holds only that cell) the cells start at the launch window's corner.
 */
package renderscript;

import java.nio.ByteBuffer;

public class PixelizeKernel extends RsKernel {
    private boolean enable;
    private int size = 1;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        enable = params.get(0) != 0;
        size = Math.max(1, params.getInt(4));
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        int dx = enable ? x0 : 0, dy = enable ? y0 : 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int c = src.rgb((x - dx) / size * size + size / 2, (y - dy) / size * size + size / 2);
                out.setRgba(x, y, c >> 16, c >> 8 & 0xff, c & 0xff, 255);
            }
    }
}
