/*
 * Stand-in for the compiled "color_pencil_tex_filter" script: the input global (slot 0) drawn in
 * coloured pencil on white paper. The direction of the local gradient picks one of the four
 * stroke textures (slots 1..4, F32 greys, 1 white), tiled at the stroke scale; the darker the
 * pixel, the harder its colour is pressed. Invokable 0 gets the grid-cell flag, the stroke scale
 * and the contrast (the slider, -0.4..0.4) of the pressure.
 */
package renderscript;

import java.nio.ByteBuffer;

public class ColorPencilTexKernel extends RsKernel {
    private boolean tiled;
    private float strokeScale = 1, contrast;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        tiled = params.get(0) != 0;
        strokeScale = params.getFloat(4);
        contrast = params.getFloat(8);
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        RsAllocation[] textures = {allocation(1), allocation(2), allocation(3), allocation(4)};
        int dx = tiled ? x0 : 0, dy = tiled ? y0 : 0;
        float step = 1 / Math.max(strokeScale, 0.01f);
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int sx = x - dx, sy = y - dy, c = src.rgb(sx, sy), l = src.luma(sx, sy);
                int gx = src.luma(sx + 1, sy) - src.luma(sx - 1, sy), gy = src.luma(sx, sy + 1) - src.luma(sx, sy - 1);
                int k = (int) ((Math.atan2(gy, gx) + Math.PI) / Math.PI * 4) & 3;
                float t = Math.min(1, Math.max(0, textures[k].texel((int) (sx * step), (int) (sy * step))));
                float pressure = Math.min(1, Math.max(0, (0.5f - l / 255f) * (1 + 2 * contrast) + 0.5f));
                float a = (0.25f + 0.75f * pressure) * (1 - 0.6f * t) + 0.2f;
                float line = 1 - Math.min(0.6f, (Math.abs(gx) + Math.abs(gy)) / 200f);
                // Colour pushed away from its grey (more saturated), laid on white paper by a.
                int r = RsAllocation.clamp(l + ((c >> 16) - l) * 3 / 2), g = RsAllocation.clamp(l + ((c >> 8 & 0xff) - l) * 3 / 2), b = RsAllocation.clamp(l + ((c & 0xff) - l) * 3 / 2);
                out.setRgba(x, y, (int) ((255 - (255 - r) * a) * line), (int) ((255 - (255 - g) * a) * line), (int) ((255 - (255 - b) * a) * line), 255);
            }
    }
}
