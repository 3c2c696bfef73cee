/*
 * Tests changing the live filter by swiping on the preview and by tapping the filter strip, and
 * how a partly dragged strip splits the frame's rows between two filters. touch turns view
 * coordinates into window-coordinate MotionEvents and sends them to the root view, so the app's
 * own touch routing decides who handles them. downAt sets the start time shared by every event of
 * one gesture. Expected frames come from running the app's filters on a scaled copy of the
 * picture. split calls FilterCore's private filterTiles by reflection, with recording filters in
 * place of the real ones.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.renderscript.Allocation;
import android.renderscript.Script;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCore;
import com.alreno.filtercamera.scroll.FilterStripScroller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilterChoiceTest {

    /**
     * The start time used by all events of the current gesture; each MotionEvent of one gesture
     * carries the same downTime.
     */
    private static long downTime;

    /** A gesture begins now. */
    static void downAt(long delay) {
        downTime = SystemClock.uptimeMillis() + delay;
    }

    /** A touch at (x, y) of the view, dispatched through the window as the finger gives it, at ms after the gesture began. */
    static void touch(View view, int action, float x, float y, long ms) {
        float[] at = {x, y};
        // The view's own transform is applied first; then its position and its parent's window
        // offset are added, giving window coordinates.
        view.getMatrix().mapPoints(at);
        int[] in = new int[2];
        ((View) view.getParent()).getLocationInWindow(in);
        MotionEvent e = MotionEvent.obtain(downTime, downTime + ms, action, in[0] + view.getLeft() + at[0], in[1] + view.getTop() + at[1], 0);
        view.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    /** The picture through filter i alone, as the app's own filter gives it. */
    private static Bitmap through(Bitmap picture, int i) {
        // The picture is scaled to 320 x 240 and copied into a mutable ARGB_8888 bitmap, because
        // applyFilter writes into it.
        Bitmap b = Bitmap.createScaledBitmap(picture, 320, 240, true).copy(Bitmap.Config.ARGB_8888, true);
        FilterCore.filters[i].applyFilter(b);
        return b;
    }

    @Test
    public void swipeOnPreviewAndTapOnStripChangeTheFilter() {
        Bitmap picture = AppHost.defaultPicture();
        MainActivity main = AppHost.start(picture);
        Bitmap pencil = through(picture, 0), gray = through(picture, 1), fourth = through(picture, 3);
        // Filters 0 and 1 must differ clearly, or the row checks below could not tell which filter
        // drew which rows.
        assertTrue(LivePreviewTest.meanDiff(pencil, gray, 0, 240) > 20);

        // a swipe from the right edge leftwards: while it drags, the next filter takes the first rows
        View preview = MainActivity.firstViewLayer;
        float y = preview.getHeight() / 2f, x = MainActivity.surfaceWidth - 10;
        downAt(0);
        touch(preview, MotionEvent.ACTION_DOWN, x, y, 0);
        // Nine moves of 15 px at 10 ms steps, then a jump of 60 px more: after 195 px of travel
        // the strip offset is -60.
        for (int i = 1; i <= 9; i++) touch(preview, MotionEvent.ACTION_MOVE, x - 15 * i, y, 10 * i);
        touch(preview, MotionEvent.ACTION_MOVE, x - 135 - 60, y, 100);
        assertEquals(-60, FilterStripScroller.getScrollOffset());
        AppHost.frames(1);
        Bitmap split = AppHost.shownFrame();
        // With the offset at -60 the next filter draws the top rows. The checked ranges leave a
        // margin around row 60, where the two filters meet.
        assertTrue(LivePreviewTest.meanDiff(split, gray, 2, 58) < 3);
        assertTrue(LivePreviewTest.meanDiff(split, pencil, 64, 240) < 3);

        // released quickly, the strip flings on to the next filter
        long released = System.currentTimeMillis();
        touch(preview, MotionEvent.ACTION_UP, x - 195, y, 110);
        // it moves on to the frame's height over about a second, not at once
        int end = 1 - FilterCore.outputAllocation.getType().getY();
        AppHost.waitFor(() -> FilterStripScroller.getScrollOffset() == end);
        // The end is reached more than half a second after release, so the move is animated.
        assertTrue(System.currentTimeMillis() - released > 500);
        // A frame is drawn on each check until the scroller reports that it has stopped; only then
        // is the filter index checked.
        AppHost.waitFor(() -> {
            AppHost.frames(1);
            return !FilterStripScroller.scrolling;
        });
        AppHost.frames(1);
        assertEquals(1, FilterCore.currentFilterIndex);
        assertTrue(LivePreviewTest.meanDiff(AppHost.shownFrame(), gray, 0, 240) < 3);

        // a tap on the strip's fourth item
        View item = ((LinearLayout) ((LinearLayout) main.findViewById(R.id.scroll_layout)).getChildAt(3)).getChildAt(0);
        // The touch lands on the first child of the strip's fourth item, 5 px in from its top-left
        // corner.
        downAt(0);
        touch(item, MotionEvent.ACTION_DOWN, 5, 5, 0);
        touch(item, MotionEvent.ACTION_UP, 5, 5, 50);
        AppHost.frames(2);
        assertEquals(3, FilterCore.currentFilterIndex);
        assertTrue(LivePreviewTest.meanDiff(AppHost.shownFrame(), fourth, 0, 240) < 3);

        // a finger that rests at the edge for more than ten moves before it swipes still drags the strip
        downAt(0);
        touch(preview, MotionEvent.ACTION_DOWN, x, y, 0);
        // Twelve moves that stay in place, then three moves of 15 px: the offset is -15, so the
        // resting moves do not stop the drag.
        for (int i = 1; i <= 12; i++) touch(preview, MotionEvent.ACTION_MOVE, x, y, 10 * i);
        for (int i = 1; i <= 3; i++) touch(preview, MotionEvent.ACTION_MOVE, x - 15 * i, y, 120 + 10 * i);
        assertEquals(-15, FilterStripScroller.getScrollOffset());
    }

    /** A filter that only notes the rows it is launched on. */
    private static class Rows extends FilterBase {
        /**
         * Each launch is recorded as yStart..yEnd of its launch options, in call order.
         */
        final List<String> launches = new ArrayList<>();

        @Override
        public void runFilter(Allocation yuvInput, Allocation out, Script.LaunchOptions l, boolean tiledInput, Allocation input) {
            launches.add(l.getYStart() + ".." + l.getYEnd());
        }

        @Override
        public void process() {
        }
    }

    private static List<String>[] split(int current, int shift) throws Exception {
        Rows[] rows = {new Rows(), new Rows(), new Rows()};
        FilterCore.filters = rows;
        FilterCore.currentFilterIndex = current;
        FilterCore.currentFilter = rows[current];
        // filterTiles is private, so it is looked up by its exact parameter types and invoked by
        // reflection. The allocations are null because Rows never reads them.
        Method tiles = FilterCore.class.getDeclaredMethod("filterTiles", Allocation.class, Allocation.class, Script.LaunchOptions.class, int.class, boolean.class);
        tiles.setAccessible(true);
        // The launch window leaves out row 0 and column 0, with x from 1 to 639 and y from 1 to
        // 479.
        tiles.invoke(new FilterCore(), null, null, new Script.LaunchOptions().setX(1, 639).setY(1, 479), shift, false);
        @SuppressWarnings("unchecked") List<String>[] out = new List[]{rows[0].launches, rows[1].launches, rows[2].launches};
        return out;
    }

    /** Rows of the frame given to the current filter and to its neighbour (wrapping) as the strip is shifted. */
    @Test
    public void stripShiftSplitsRowsBetweenCurrentAndNeighbour() throws Exception {
        List<String>[] r = split(1, 0);
        // With no shift, only the current filter runs, over the full 1..479.
        assertEquals("[] [1..479] []", r[0] + " " + r[1] + " " + r[2]);
        // dragged left: the next filter (after the last comes the first) takes the first rows
        r = split(2, -100);
        // Shift -100 with filter 2 current: filter 0, next after wrapping, gets 1..101, and filter
        // 2 keeps 101..479.
        assertEquals("[1..101] [] [101..479]", r[0] + " " + r[1] + " " + r[2]); // ends are exclusive: the ranges meet
        // At -479 filter 0 gets all the rows, with its end at 480.
        r = split(2, -479);
        assertEquals("[1..480] [] []", r[0] + " " + r[1] + " " + r[2]);
        // dragged right: the previous filter (before the first comes the last) takes the last rows
        r = split(0, 100);
        // Shift 100 with filter 0 current: filter 2, previous after wrapping, gets 378..479, and
        // filter 0 keeps 1..378.
        assertEquals("[1..378] [] [378..479]", r[0] + " " + r[1] + " " + r[2]);
    }
}
