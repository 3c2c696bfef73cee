/*
 * Stand-in for the compiled identity_filter script (part of the RenderScript stand-in in stubs/):
 * copies the input global (slot 0) into the output window.
 */
package renderscript;

public class IdentityKernel extends RsKernel {
    @Override
    public void forEach(int slot, RsAllocation in, RsAllocation out, int x0, int x1, int y0, int y1) {
        RsAllocation src = allocation(0);
        // The enabled flag (global 1) is set for a grid cell, whose input holds only that cell.
        boolean tiled = packed(1).get(0) != 0;
        int dx = tiled ? x0 : 0, dy = tiled ? y0 : 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++) {
                int c = src.rgb(x - dx, y - dy);
                out.setRgba(x, y, c >> 16, c >> 8 & 0xff, c & 0xff, 255);
            }
    }
}
