/*
 * Stand-in for the compiled "pixelize_blocks" script: the input global (slot 0) as raised blocks,
 * each filled with one colour and bevelled, lit at its top left and shaded at its bottom right.
 * A block is size (at least 2) times step_size_x wide and size times offset_y high; each row of
 * blocks is shifted by offset_x plus step_size_y times the row number (in block widths), and the
 * colour is taken at the block's centre moved by moveX and moveY (in half blocks). With enable (a
 * grid cell, whose input holds only that cell) the blocks start at the launch window's corner.
 */
package renderscript;

import java.nio.ByteBuffer;

public class PixelizeBlocksKernel extends RsKernel {
    private boolean enable;
    private int size = 2;
    private float stepSizeY, stepSizeX = 1, offsetY = 1, offsetX, moveX, moveY;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        enable = params.get(0) != 0;
        size = Math.max(2, params.getInt(4));
        stepSizeY = params.getFloat(8);
        stepSizeX = params.getFloat(12);
        offsetY = params.getFloat(16);
        offsetX = params.getFloat(20);
        moveX = params.getFloat(24);
        moveY = params.getFloat(28);
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        int dx = enable ? x0 : 0, dy = enable ? y0 : 0;
        float w = Math.max(2, size * stepSizeX), h = Math.max(2, size * offsetY);
        int bevel = Math.max(1, (int) (Math.min(w, h) / 6));
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                float v = y - dy, row = (float) Math.floor(v / h), shift = (offsetX + stepSizeY * row) * w;
                float u = x - dx - shift, col = (float) Math.floor(u / w);
                float lx = u - col * w, ly = v - row * h;
                int c = src.rgb((int) (shift + (col + 0.5f + moveX / 2) * w), (int) ((row + 0.5f + moveY / 2) * h));
                int light = lx < bevel || ly < bevel ? 60 : (lx >= w - bevel || ly >= h - bevel ? -70 : 0);
                out.setRgba(x, y, (c >> 16) + light, (c >> 8 & 0xff) + light, (c & 0xff) + light, 255);
            }
    }
}
