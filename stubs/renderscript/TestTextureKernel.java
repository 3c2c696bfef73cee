/*
 * Stand-in for the compiled "test_texture_filter" script: a grey pencil shading of the input
 * global (slot 0). The tone (grey plus scale_y, the slider, -0.4..0.4) falls in one of four bands,
 * lightest to darkest textureA..textureD (slots 1..4, F32 greys, 1 white), tiled at the scale
 * scale_x; the band's texture shades the tone, and edges are drawn darker. enable marks a grid
 * cell, whose input holds only that cell.
 */
package renderscript;

import java.nio.ByteBuffer;

public class TestTextureKernel extends RsKernel {
    private boolean enable;
    private float scaleX = 1, scaleY;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        enable = params.get(0) != 0;
        scaleX = params.getFloat(4);
        scaleY = params.getFloat(8);
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        RsAllocation[] textures = {allocation(1), allocation(2), allocation(3), allocation(4)};
        int dx = enable ? x0 : 0, dy = enable ? y0 : 0;
        float step = 1 / Math.max(scaleX, 0.01f);
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int sx = x - dx, sy = y - dy;
                float tone = Math.min(1, Math.max(0, src.luma(sx, sy) / 255f + scaleY));
                int band = Math.min(3, (int) ((1 - tone) * 4));
                float t = Math.min(1, Math.max(0, textures[band].texel((int) (sx * step), (int) (sy * step))));
                int edge = Math.abs(src.luma(sx + 1, sy) - src.luma(sx - 1, sy)) + Math.abs(src.luma(sx, sy + 1) - src.luma(sx, sy - 1));
                int v = (int) (255 * Math.min(1, tone + 0.3f) * (0.5f + 0.5f * t)) - edge;
                out.setRgba(x, y, v, v, v, 255);
            }
    }
}
