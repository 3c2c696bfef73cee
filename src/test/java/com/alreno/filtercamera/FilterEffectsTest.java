/*
 * Renders one synthetic 320 x 240 picture through every FilterType and checks each output against
 * a rule fitted to that filter, then checks that every pair of outputs differs. picture() fills
 * the static array in, which ORIGINAL and OIL compare against. The test stores each filtered frame
 * in the static array p, which c, lum, isGrey, cells and vignette read, so every check applies to
 * the frame most recently stored in p.
 */
package com.alreno.filtercamera;

import static com.alreno.filtercamera.core.FilterCatalog.FilterType.*;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alreno.filtercamera.core.FilterCatalog.FilterType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;

/** A preview frame of a known picture comes out of each of the 18 filters as its name says. */
@RunWith(RobolectricTestRunner.class)
public class FilterEffectsTest {
    static final int W = 320, H = 240;
    static int[] in = new int[W * H], p;

    /** Top: red, green, blue stripes and a black-to-white ramp; bottom: grey noise, grey specks, flat grey. */
    static Bitmap picture() {
        int[] stripes = {Color.rgb(200, 40, 40), Color.rgb(40, 160, 60), Color.rgb(40, 60, 200)};
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // The noise is computed from the coordinates, so every run sees the same picture.
                // The terms stay far below int overflow at this size.
                int hash = (x * 7919 + y * 104729 + x * y * 31) >> 3;
                // Top half: 80 px stripes over x 0..239, and a ramp from 0 at x 240 to 255 at x
                // 319. Bottom half: noise below x 80, 220 where the hash is a multiple of 6 and 90
                // elsewhere over x 80..159, and flat 128 beyond.
                in[y * W + x] = y < 120 ? (x < 240 ? stripes[x / 80] : grey((x - 240) * 255 / 79))
                        : grey(x < 80 ? hash & 0xff : x < 160 ? (hash % 6 == 0 ? 220 : 90) : 128);
            }
        return Bitmap.createBitmap(in, W, H, Bitmap.Config.ARGB_8888);
    }

    static int grey(int v) { return Color.rgb(v, v, v); }

    /**
     * Channels 0, 1 and 2 give red, green and blue, by shifting the packed pixel right 16, 8 or 0
     * bits.
     */
    static int c(int x, int y, int ch) { return p[y * W + x] >> (16 - 8 * ch) & 0xff; }

    /**
     * Integer luma with weights 0.299, 0.587 and 0.114: white gives 255 and black gives 0.
     */
    static int lum(int x, int y) { return (299 * c(x, y, 0) + 587 * c(x, y, 1) + 114 * c(x, y, 2)) / 1000; }

    static boolean isGrey(int x, int y) {
        // A pixel counts as grey when its channel spread is at most 10.
        return Math.max(c(x, y, 0), Math.max(c(x, y, 1), c(x, y, 2))) - Math.min(c(x, y, 0), Math.min(c(x, y, 1), c(x, y, 2))) <= 10;
    }

    /** Share of the pixels of [x0,x1)x[y0,y1) (in the filtered window) for which the test holds. */
    static double share(int x0, int y0, int x1, int y1, Predicate<int[]> test) {
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (test.test(new int[]{x, y})) n++;
        return n / (double) ((x1 - x0) * (y1 - y0));
    }

    /**
     * The one-pixel border is left out of every whole-frame check.
     */
    static double all(Predicate<int[]> test) { return share(1, 1, W - 1, H - 1, test); }

    /** Flat cells: most noise pixels equal their right neighbour (the noise itself: almost none). */
    static boolean cells() { return share(1, 121, 78, 239, q -> p[q[1] * W + q[0]] == p[q[1] * W + q[0] + 1]) > 0.5; }

    /** Darker corners than centre, where the input is the same. */
    static boolean vignette() { return lum(310, 230) < lum(170, 125) - 20 && lum(3, 3) < lum(70, 110) - 20; }

    static final Map<FilterType, Predicate<int[]>> CHECKS = new EnumMap<>(FilterType.class);
    static {
        CHECKS.put(ORIGINAL, o -> all(q -> { int a = in[q[1] * W + q[0]];
            return Math.abs(c(q[0], q[1], 0) - Color.red(a)) + Math.abs(c(q[0], q[1], 1) - Color.green(a)) + Math.abs(c(q[0], q[1], 2) - Color.blue(a)) <= 6; }) == 1);
        CHECKS.put(SEPIA, o -> all(q -> c(q[0], q[1], 0) >= c(q[0], q[1], 1) && c(q[0], q[1], 1) >= c(q[0], q[1], 2)) == 1 && c(240, 180, 0) > c(240, 180, 2) + 20);
        // 0 and 0xffffff are the only rgb values whose remainder by 0xffffff is 0, so every pixel
        // must be pure black or pure white.
        CHECKS.put(BINARIZE, o -> all(q -> (p[q[1] * W + q[0]] & 0xffffff) % 0xffffff == 0) == 1 && lum(120, 200) == 0 && lum(316, 60) == 255);
        // Only the red stripe keeps its colour; everything from x 80 on is grey.
        CHECKS.put(RED, o -> c(40, 60, 0) > c(40, 60, 1) + 100 && share(80, 1, W - 1, H - 1, q -> isGrey(q[0], q[1])) == 1);
        Predicate<int[]> grey = o -> all(q -> isGrey(q[0], q[1])) > 0.99;
        for (FilterType t : new FilterType[]{BW_MODIFY, GRAY_GRADIENTS, SKETCH_BW_1, TEST_TEXTURE}) CHECKS.put(t, grey);
        CHECKS.put(BLACK_STROKES, o -> { double black = share(1, 1, 79, 119, q -> lum(q[0], q[1]) < 40); return black > 0.1 && black < 0.9; });
        for (FilterType t : new FilterType[]{PIXELIZE, PIXELIZE_BLOCKS, PIXELIZE_HEXA, PIXELIZE_TRIANGLES}) CHECKS.put(t, o -> cells());
        // x 158..161 straddles the green-blue boundary at x 160, where more than a fifth of the
        // pixels must be black edge lines.
        CHECKS.put(CARTOON, o -> share(158, 40, 162, 80, q -> lum(q[0], q[1]) == 0) > 0.2 && lum(120, 60) > 60 && lum(200, 60) > 0);
        // The input's 220 values cover over a tenth of this block, yet under 1% of the output
        // pixels there exceed luma 150.
        CHECKS.put(OIL, o -> share(81, 121, 159, 239, q -> lum(q[0], q[1]) > 150) < 0.01 && share(81, 121, 159, 239, q -> in[q[1] * W + q[0]] == grey(220)) > 0.1);
        CHECKS.put(LOMO_1, o -> vignette());
        CHECKS.put(LOMO_2, o -> vignette());
        CHECKS.put(COLOR_PENCIL, o -> lum(240, 180) > 160 && c(40, 60, 0) > c(40, 60, 1) + 60 && c(120, 60, 1) > c(120, 60, 0) + 40);
    }

    @Test
    public void eachFilterChangesTheFrameAsNamedAndDiffersFromTheOthers() {
        AppHost.start(picture());
        Map<FilterType, int[]> out = new EnumMap<>(FilterType.class);
        for (FilterType t : FilterType.values()) {
            MainActivity.cameraController.selectFilter(t);
            AppHost.frames(1);
            // Each filter gets a new array, so the outputs kept in out are not overwritten.
            p = new int[W * H];
            AppHost.shownFrame().getPixels(p, 0, W, 0, 0, W, H);
            out.put(t, p);
            assertTrue(t.name(), CHECKS.get(t).test(p));
        }
        for (FilterType a : FilterType.values())
            for (FilterType b : FilterType.values()) {
                // Each unordered pair is checked once; self-pairs and reversed pairs are skipped.
                if (a.compareTo(b) >= 0) continue;
                int[] pa = out.get(a), pb = out.get(b);
                // Two outputs count as different when over 5% of their pixels differ by more than
                // 12, summed over the channels.
                assertTrue(a + " vs " + b, all(q -> { int u = pa[q[1] * W + q[0]], v = pb[q[1] * W + q[0]];
                    return Math.abs(Color.red(u) - Color.red(v)) + Math.abs(Color.green(u) - Color.green(v)) + Math.abs(Color.blue(u) - Color.blue(v)) > 12; }) > 0.05);
            }
    }
}
