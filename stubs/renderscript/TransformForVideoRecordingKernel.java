/*
 * Stand-in for the compiled transform_for_video_recording script (part of the RenderScript stand-in
 * in stubs/): copies a region of inputAllocation (global 0), flipped as setParams says, into the output.
 */
package renderscript;

import java.nio.ByteBuffer;

public class TransformForVideoRecordingKernel extends RsKernel {
    private boolean flipTlBr, flipBlTr;
    private int startX, startY, endX, endY;

    /**
     * setParams: flip_TL_BR, flip_BL_TR, 2 padding bytes, then four ints that VideoRecorder fills
     * with the region's first x, first y, last x and last y (inclusive).
     */
    @Override
    public void invoke(int slot, ByteBuffer params) {
        flipTlBr = params.get(0) != 0;
        flipBlTr = params.get(1) != 0;
        startX = params.getInt(4);
        startY = params.getInt(8);
        endX = params.getInt(12);
        endY = params.getInt(16);
    }

    /**
     * The region is stretched over the whole output. flip_TL_BR mirrors it across its top-left to
     * bottom-right diagonal, flip_BL_TR across the other diagonal; both together turn it by 180.
     */
    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                // u, v: the output position, 0 to 1 across each side.
                float u = x / (float) Math.max(out.sizeX - 1, 1), v = y / (float) Math.max(out.sizeY - 1, 1), t;
                if (flipTlBr) { t = u; u = v; v = t; }
                if (flipBlTr) { t = u; u = 1 - v; v = 1 - t; }
                int sx = Math.min(Math.max(Math.round(startX + u * (endX - startX)), 0), src.sizeX - 1);
                int sy = Math.min(Math.max(Math.round(startY + v * (endY - startY)), 0), src.sizeY - 1);
                out.setRgba(x, y, src.channel(sx, sy, 0), src.channel(sx, sy, 1), src.channel(sx, sy, 2), src.channel(sx, sy, 3));
            }
    }
}
