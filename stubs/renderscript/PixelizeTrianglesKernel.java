/*
 * Stand-in for the compiled "pixelize_triangles" script: the input global (slot 0) in triangular
 * cells: squares of the size given to invokable 0 (at least 2), each cut along a diagonal that
 * alternates from square to square, and each triangle filled with the colour at its centroid. With
 * enable (a grid cell, whose input holds only that cell) the cells start at the launch window's
 * corner.
 */
package renderscript;

import java.nio.ByteBuffer;

public class PixelizeTrianglesKernel extends RsKernel {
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
        int dx = enable ? x0 : 0, dy = enable ? y0 : 0, third = size / 3, twoThirds = 2 * size / 3;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int i = (x - dx) / size, j = (y - dy) / size, lx = (x - dx) % size, ly = (y - dy) % size;
                int cx, cy;
                if (((i + j) & 1) == 0) {
                    // Diagonal from top left to bottom right.
                    cx = ly > lx ? third : twoThirds;
                    cy = ly > lx ? twoThirds : third;
                } else {
                    // Diagonal from top right to bottom left.
                    cx = cy = lx + ly < size ? third : twoThirds;
                }
                int c = src.rgb(i * size + cx, j * size + cy);
                out.setRgba(x, y, c >> 16, c >> 8 & 0xff, c & 0xff, 255);
            }
    }
}
