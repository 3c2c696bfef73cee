/*
 * Stand-in for the compiled "lomo_2_filter" script: a cross-processed lomo look of the input
 * global (slot 3): red and green through an S curve of strength in_s1.x (the slider), blue
 * flattened by in_c2 and lifted (blue shadows, yellow highlights), green shifted by in_c1, the
 * whole brightened by in_s2.z, and a vignette centred on the launch window that starts at radius
 * 0.4 + in_s1.z, spreads over in_s2.x and falls off with power in_s2.y. Window size and start come
 * in f_width, f_height, windowStartX and windowStartY; in_tiled marks a grid, in_manyMode the 3x3
 * one, where the input is the whole frame, in the 2x2 one it holds only the cell.
 */
package renderscript;

import java.nio.ByteBuffer;

public class Lomo2Kernel extends RsKernel {
    private final float[] f = new float[8];
    private int width, height, startX, startY;
    private boolean tiled, many;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        for (int i = 0; i < 8; i++) f[i] = params.getFloat(4 * i);
        width = params.getInt(32);
        height = params.getInt(36);
        tiled = params.get(40) != 0;
        many = params.get(41) != 0;
        startX = params.getInt(44);
        startY = params.getInt(48);
    }

    private static float sCurve(float v, float k) {
        v = Math.min(1, Math.max(0, v));
        return v + (v * v * (3 - 2 * v) - v) * k;
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(3);
        float curve = f[0] / 0.3f * 2, start = 0.4f + f[2], spread = Math.max(f[3], 0.05f), power = f[4], bright = 1 + f[5], c1 = f[6], c2 = f[7];
        int dx = tiled && !many ? startX : 0, dy = tiled && !many ? startY : 0;
        float cx = startX + width / 2f, cy = startY + height / 2f, half = (float) Math.hypot(width / 2f, height / 2f);
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int c = src.rgb(x - dx, y - dy);
                float t = Math.min(1, Math.max(0, ((float) Math.hypot(x - cx, y - cy) / half - start) / spread));
                float light = bright * (1 - 0.9f * (float) Math.pow(t, power));
                float r = sCurve((c >> 16) / 255f, curve);
                float g = sCurve((c >> 8 & 0xff) / 255f + c1 * 0.3f, curve);
                float b = 0.5f + ((c & 0xff) / 255f - 0.5f) * (1 + c2) * 0.6f + 0.12f;
                out.setRgba(x, y, (int) (255 * r * light), (int) (255 * g * light), (int) (255 * b * light), 255);
            }
    }
}
