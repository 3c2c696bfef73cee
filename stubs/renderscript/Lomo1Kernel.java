/*
 * Stand-in for the compiled "lomo_1_filter" script: a warm lomo look of the secondary allocation
 * (slot 1): an S curve of strength lutExposure (the slider), saturation times nul0, a vignette
 * centred on the launch window that starts at radius 0.5 + ancStartPos and spreads over
 * ancSpread, the centre brightened by gradBright, and red and blue shifted by nul2 and nul3.
 * Window size and start come in windowWidth, windowHeight, windowStartX and windowStartY; tiled
 * marks a grid, manyMode the 3x3 one, where the input is the whole frame, in the 2x2 one it holds
 * only the cell.
 */
package renderscript;

import java.nio.ByteBuffer;

public class Lomo1Kernel extends RsKernel {
    private final float[] f = new float[8], rgb = new float[3];
    private final int[] o = new int[3];
    private int width, height, startX, startY;
    private boolean tiled, manyMode;

    @Override
    public void invoke(int slot, ByteBuffer params) {
        for (int i = 0; i < 8; i++) f[i] = params.getFloat(4 * i);
        width = params.getInt(32);
        height = params.getInt(36);
        tiled = params.get(40) != 0;
        manyMode = params.get(41) != 0;
        startX = params.getInt(44);
        startY = params.getInt(48);
    }

    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(1);
        float lutExposure = f[0], ancStartPos = f[2], ancSpread = Math.max(f[3], 0.05f), nul0 = f[4], gradBright = f[5], nul2 = f[6], nul3 = f[7];
        int dx = tiled && !manyMode ? startX : 0, dy = tiled && !manyMode ? startY : 0;
        float cx = startX + width / 2f, cy = startY + height / 2f, half = (float) Math.hypot(width / 2f, height / 2f);
        float curve = lutExposure / 0.3f * 1.5f;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int c = src.rgb(x - dx, y - dy);
                float radius = (float) Math.hypot(x - cx, y - cy) / half;
                float t = Math.min(1, Math.max(0, (radius - 0.5f - ancStartPos) / ancSpread));
                float light = (1 - 0.85f * t * t * (3 - 2 * t)) * (1 + gradBright * (1 - radius));
                rgb[0] = (c >> 16) / 255f + nul2 * 0.3f;
                rgb[1] = (c >> 8 & 0xff) / 255f;
                rgb[2] = (c & 0xff) / 255f + nul3 * 0.3f;
                float grey = 0.3f * rgb[0] + 0.59f * rgb[1] + 0.11f * rgb[2];
                for (int k = 0; k < 3; k++) {
                    float v = Math.min(1, Math.max(0, grey + (rgb[k] - grey) * nul0));
                    v += (v * v * (3 - 2 * v) - v) * curve;
                    o[k] = (int) (255 * v * light);
                }
                out.setRgba(x, y, o[0], o[1], o[2], 255);
            }
    }
}
