/*
 * Stand-in for the compiled "pixelize_hexa" script: the input global (slot 0) in hexagonal cells
 * of the size given to invokable 0 (at least 2), each filled with the colour at its centre. With
 * enable (a grid cell, whose input holds only that cell) the cells start at the launch window's
 * corner.
 */
package renderscript;

import java.nio.ByteBuffer;

public class PixelizeHexaKernel extends RsKernel {
    private boolean enable;
    private int size = 2;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        enable = params.get(0) != 0;
        size = Math.max(2, params.getInt(4));
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        int dx = enable ? x0 : 0, dy = enable ? y0 : 0;
        // Hexagon centres lie on two rectangular lattices of w x h, the second shifted by half a
        // step; a pixel belongs to the nearer centre of the two.
        float w = 1.5f * size, h = (float) Math.sqrt(3) * size;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                float u = x - dx, v = y - dy;
                float ax = (float) Math.floor(u / (2 * w)) * 2 * w + w, ay = (float) Math.floor(v / h) * h + h / 2;
                float bx = (float) Math.floor((u - w) / (2 * w)) * 2 * w + 2 * w, by = (float) Math.floor((v - h / 2) / h) * h + h;
                boolean a = (u - ax) * (u - ax) + (v - ay) * (v - ay) <= (u - bx) * (u - bx) + (v - by) * (v - by);
                int c = src.rgb((int) (a ? ax : bx), (int) (a ? ay : by));
                out.setRgba(x, y, c >> 16, c >> 8 & 0xff, c & 0xff, 255);
            }
    }
}
