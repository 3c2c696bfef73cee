/*
 * Robolectric tests of the camera screen's grid modes. The grid button steps the static
 * FilterCore.filterMode from SINGLE to QUATRO (2x2), then MANY (3x3), then back to SINGLE. In each
 * grid mode every cell shows its own filter, and a double tap on a cell makes that filter current
 * in one-filter mode. Back leaves a grid mode without closing the screen. The second test builds
 * the grid objects directly and checks that their cell windows tile the visible part of a 320x240
 * frame.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Rect;
import android.os.SystemClock;
import android.renderscript.Script;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCatalog.FilterType;
import com.alreno.filtercamera.core.FilterCore;
import com.alreno.filtercamera.core.FilterCore.FilterMode;
import com.alreno.filtercamera.core.FilterGrid;
import com.alreno.filtercamera.core.FilterGrid2;
import com.alreno.filtercamera.Utils.CameraUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GridModeTest {

    /** The grid button, then a frame for the mode change and one shown in the new mode. */
    private static void gridButton(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_grid_mode);
        AppHost.frames(2);
    }

    /** A double tap at (x, y) of the preview, through the window, then frames to act on it. */
    private static void doubleTap(MainActivity main, float x, float y) {
        int[] at = new int[2];
        // The preview's offset in the window is added to x and y, so callers give coordinates
        // relative to the preview layer.
        MainActivity.firstViewLayer.getLocationInWindow(at);
        View window = main.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        // Event times 0, 50, 150 and 200 ms leave 100 ms between the first up and the second down.
        // Down times are t for the first pair and t + 150 for the second, so each pair is its own
        // gesture.
        long[] times = {0, 50, 150, 200};
        for (int i = 0; i < 4; i++)
            window.dispatchTouchEvent(MotionEvent.obtain(t + (i < 2 ? 0 : 150), t + times[i], actions[i], x + at[0], y + at[1], 0));
        AppHost.frames(2);
    }

    /**
     * Launch-option ends are exclusive, so an X range of 0 to 160 gives 160 columns. The stride
     * equals the width, so rows pack with no padding.
     */
    private static int[] pixels(Bitmap b, Script.LaunchOptions o) {
        int w = o.getXEnd() - o.getXStart(), h = o.getYEnd() - o.getYStart();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, o.getXStart(), o.getYStart(), w, h);
        return px;
    }

    /**
     * Walks strip item, its first child group, then that group's first child to reach the frame.
     * The item counts as selected only when the frame's ColorDrawable has the accent colour. A
     * background that is not a ColorDrawable fails the cast.
     */
    private static boolean highlighted(MainActivity main, int item) {
        LinearLayout strip = main.findViewById(R.id.scroll_layout);
        View frame = ((ViewGroup) ((ViewGroup) strip.getChildAt(item)).getChildAt(0)).getChildAt(0);
        return ((ColorDrawable) frame.getBackground()).getColor() == main.getResources().getColor(R.color.color_accent);
    }

    @Test
    public void gridButtonStepsModesEachCellItsFilterTapSelectsBackLeaves() {
        MainActivity main = AppHost.start(AppHost.defaultPicture());
        MainActivity.cameraController.selectFilter(FilterType.SEPIA);
        AppHost.frames(1);
        // The one-filter frame is kept for the 3x3 comparison and for the return to SINGLE.
        Bitmap single = AppHost.shownFrame();
        FilterType first = FilterCore.currentFilter.filter;
        FilterCore core = MainActivity.cameraController;

        gridButton(main);
        assertEquals(FilterMode.QUATRO, FilterCore.filterMode);
        assertEquals(View.INVISIBLE, MainActivity.seekBar.getVisibility());
        // the strip marks the selected cell's filter
        assertTrue(highlighted(main, FilterCatalog.indexOf(FilterGrid2.getFilter(0, 0))));
        // The highlight follows the selected cell's filter, so the previously chosen SEPIA is no
        // longer marked.
        assertFalse(highlighted(main, FilterCatalog.indexOf(FilterType.SEPIA)));
        Bitmap quatro = AppHost.shownFrame();
        // four filters on the same small picture: no two cells alike
        int[][] cells = new int[4][];
        for (int i = 0; i < 4; i++)
            cells[i] = pixels(quatro, core.quatroLayout.computeLaunchOptions(i / 2, i % 2, true));
        for (int i = 0; i < 4; i++)
            for (int j = i + 1; j < 4; j++)
                assertFalse("cells " + i + " and " + j, Arrays.equals(cells[i], cells[j]));

        gridButton(main);
        assertEquals(FilterMode.MANY, FilterCore.filterMode);
        Bitmap many = AppHost.shownFrame();
        // each cell is its part of the frame through its own filter: the first filter's cells as the one-filter frame shows them
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 3; c++) {
                Script.LaunchOptions o = core.gridLayout.getLaunchOptions(r, c, true);
                // Each window is shrunk by 4 px on every side, so pixels at cell edges stay out of
                // the comparison.
                Script.LaunchOptions inner = new Script.LaunchOptions().setX(o.getXStart() + 4, o.getXEnd() - 4).setY(o.getYStart() + 4, o.getYEnd() - 4);
                // A cell must match the one-filter frame exactly when its filter is the first one,
                // and must differ otherwise.
                assertEquals("cell " + r + c, FilterGrid.getFilter(r, c) == first, Arrays.equals(pixels(many, inner), pixels(single, inner)));
            }

        gridButton(main);
        assertEquals(FilterMode.SINGLE, FilterCore.filterMode);
        assertEquals(View.VISIBLE, MainActivity.seekBar.getVisibility());
        // Leaving the grid restores the one-filter frame pixel for pixel.
        assertTrue(AppHost.shownFrame().sameAs(single));

        // 2x2: a double tap on the bottom right cell (above the strip) makes its filter the current one, in one-filter mode
        gridButton(main);
        View layer = MainActivity.firstViewLayer;
        // The 2x2 grid splits at half width and half height. The point (0.75, 0.55) therefore
        // falls in row 1, column 1.
        doubleTap(main, layer.getWidth() * 0.75f, layer.getHeight() * 0.55f);
        assertEquals(FilterMode.SINGLE, FilterCore.filterMode);
        assertEquals(FilterGrid2.getFilter(1, 1), FilterCore.currentFilter.filter);

        // 3x3: each cell, tapped at its centre
        for (int i = 0; i < 9; i++) {
            // From SINGLE, two presses reach MANY: the first gives QUATRO, the second MANY.
            gridButton(main);
            gridButton(main);
            // The cell centre is (2c + 1) / 6 of each side. For i = 5: column 2, row 1, so x is
            // 5/6 of the width and y is 3/6 of the height.
            doubleTap(main, layer.getWidth() * (i % 3 * 2 + 1) / 6f, layer.getHeight() * (i / 3 * 2 + 1) / 6f);
            assertEquals(FilterMode.SINGLE, FilterCore.filterMode);
            assertEquals("cell " + i, FilterGrid.getFilter(i / 3, i % 3), FilterCore.currentFilter.filter);
        }

        // back leaves a grid mode and the screen stays
        gridButton(main);
        // After one press from SINGLE the screen is in QUATRO, so back is tested from the 2x2
        // mode.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.frames(1);
        assertEquals(FilterMode.SINGLE, FilterCore.filterMode);
        assertFalse(main.isFinishing());
        // The mode menu item returns to the one-filter icon.
        assertEquals(R.drawable.ic_one_mode, shadowOf(MainActivity.modeMenuItem.getIcon()).getCreatedFromResId());
    }

    /** The cell windows, each grown by its 2 px margin, of a grid with n cells a side. */
    private static Rect[] cells(int n, java.util.function.BiFunction<Integer, Integer, Script.LaunchOptions> window) {
        // Rectangles are stored row-major: index i is row i / n, column i % n.
        Rect[] rects = new Rect[n * n];
        for (int i = 0; i < n * n; i++) {
            Script.LaunchOptions o = window.apply(i / n, i % n);
            rects[i] = new Rect(o.getXStart() - 2, o.getYStart() - 2, o.getXEnd() + 2, o.getYEnd() + 2);
        }
        return rects;
    }

    /** The windows tile the visible part of the 320x240 frame: no overlap, no gap, less than n px short of its far edges. */
    private static void assertTiles(Rect[] rects, int n, Rect visible) {
        // The union starts from the first rectangle, so an empty array would throw here. The area
        // is summed in a long.
        Rect union = new Rect(rects[0]);
        long area = 0;
        for (int i = 0; i < rects.length; i++) {
            union.union(rects[i]);
            area += (long) rects[i].width() * rects[i].height();
            for (int j = i + 1; j < rects.length; j++)
                assertFalse(rects[i] + " overlaps " + rects[j], Rect.intersects(rects[i], rects[j]));
        }
        // The rectangles are pairwise disjoint and their areas add up to the union's area, so they
        // fill the union with no gap.
        assertEquals(union.width() * union.height(), area);
        assertEquals(visible.left, union.left);
        assertEquals(visible.top, union.top);
        // The left and top edges must match exactly. The right and bottom may fall short by less
        // than n px, since the span need not divide by n: 320 columns over 3 cells leave 2 px.
        assertTrue(union + " in " + visible, visible.contains(union) && visible.right - union.right < n && visible.bottom - union.bottom < n);
    }

    @Test
    public void gridCellsTileTheVisiblePartOfTheFrame() {
        // The activity is only built, not created. Setting the static instance and RenderScript is
        // enough for the grid classes to be built here.
        MainActivity.instance = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        FilterCore.renderScript = android.renderscript.RenderScript.create(MainActivity.instance);
        FilterGrid2 quatro = new FilterGrid2();
        FilterGrid many = new FilterGrid();
        // the upright 240x320 frame on a 360x450 surface fills its width, 1.5 scaled: 450 of its 480 rows show, so 300 of the frame's 320 columns;
        // on a 320x480 surface it fills the height, 1.5 scaled: 320 of its 360 columns show, so 213 of the frame's 240 rows
        Object[][] cases = {{false, 360, 450, 360f, 480f, new Rect(10, 0, 310, 240)}, {true, 320, 480, 360f, 480f, new Rect(0, 13, 320, 226)}};
        for (Object[] k : cases) {
            MainActivity.previewWiderThanSurface = (Boolean) k[0];
            MainActivity.surfaceWidth = (Integer) k[1];
            MainActivity.surfaceHeight = (Integer) k[2];
            CameraUtils.scaledWidth = (Float) k[3];
            CameraUtils.scaledHeight = (Float) k[4];
            // Both grids recompute their windows from the statics set above, so these calls must
            // follow those assignments.
            quatro.setupPreview(320, 240);
            many.setViewSize(320, 240);
            // Both flag values must tile the same visible rectangle.
            for (boolean flip : new boolean[]{true, false}) {
                assertTiles(cells(2, (r, c) -> quatro.computeLaunchOptions(r, c, flip)), 2, (Rect) k[5]);
                assertTiles(cells(3, (r, c) -> many.getLaunchOptions(r, c, flip)), 3, (Rect) k[5]);
            }
        }
    }
}
