/*
 * Checks touch handling on the preview layer. A single tap sets one focus area at the touched
 * point, starts autofocus and draws a focus rectangle that turns green on success. A two-finger
 * pinch changes the camera zoom within its range, or shows a toast on a camera without zoom. pinch
 * plays the whole gesture (down, second pointer down, moves through the given spans, then both
 * ups) and idles so the handlers run. pixel renders the view into a new bitmap so the drawn
 * rectangle can be sampled.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FocusZoomTest {

    /** Two fingers on a horizontal line through the view's centre, spread from one span to the next. */
    private static void pinch(FirstViewLayer view, float... spans) {
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        AppHost.touch(view, SystemClock.uptimeMillis(), 0, MotionEvent.ACTION_DOWN, cx - spans[0] / 2, cy);
        // The pointer index is packed above ACTION_POINTER_INDEX_SHIFT, so this event is the
        // second finger going down.
        AppHost.touch(view, SystemClock.uptimeMillis(), 0, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - spans[0] / 2, cy, cx + spans[0] / 2, cy);
        float last = spans[0];
        // The loop moves to the first span again, so the spread starts from where the fingers went
        // down.
        for (float span : spans) {
            AppHost.touch(view, SystemClock.uptimeMillis(), 0, MotionEvent.ACTION_MOVE, cx - span / 2, cy, cx + span / 2, cy);
            last = span;
        }
        AppHost.touch(view, SystemClock.uptimeMillis(), 0, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - last / 2, cy, cx + last / 2, cy);
        AppHost.touch(view, SystemClock.uptimeMillis(), 0, MotionEvent.ACTION_UP, cx - last / 2, cy);
        AppHost.idle();
    }

    @Test
    public void tapFocusesThereAndShowsTheFocusRectOnACameraWithoutZoom() {
        AppHost.installCameras(true);
        Camera back = Camera.open(0);
        Camera.Parameters noZoom = back.getParameters();
        // Zoom is marked unsupported in the camera's parameters before the activity starts.
        noZoom.set("zoom-supported", "false");
        back.setParameters(noZoom);
        back.release();
        MainActivity main = AppHost.start(AppHost.defaultPicture());
        FirstViewLayer view = MainActivity.firstViewLayer;
        int w = view.getWidth(), h = view.getHeight();
        // a tap in the middle of the view's upper-left quarter
        AppHost.touch(view, SystemClock.uptimeMillis(), 0, MotionEvent.ACTION_DOWN, w / 4f, h / 4f);
        AppHost.touch(view, SystemClock.uptimeMillis(), 0, MotionEvent.ACTION_UP, w / 4f, h / 4f);
        AppHost.idle();

        Camera camera = MainActivity.camera;
        Camera.Parameters p = camera.getParameters();
        List<Camera.Area> areas = p.getFocusAreas();
        assertEquals(1, areas.size());
        Rect r = areas.get(0).rect;
        // Focus areas use the camera's -1000..1000 space, so the view's quarter point maps to -500
        // on both axes. The area's side is 2000 / 7, about 285, a seventh of that range.
        assertEquals(-500, r.centerX(), 2);
        assertEquals(-500, r.centerY(), 2);
        assertEquals(2000 / 7, r.width(), 2);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, p.getFocusMode());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // the rect around the tap: a light border, green once the camera has focused
        int left = (int) (w / 4f - w / 14f);
        // The drawn rect is centred on the tap with a half-width of w / 14, a seventh of the view
        // across; left is its left edge.
        assertNotEquals(Color.GREEN, pixel(view, left, h / 4));
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        AppHost.idle();
        assertEquals(Color.GREEN, pixel(view, left, h / 4));
        // The pixels 6 px to either side of the edge are equal, so only a thin border is drawn and
        // the inside is not filled.
        assertEquals(pixel(view, left - 6, h / 4), pixel(view, left + 6, h / 4));

        // a pinch tells that this camera can't zoom
        pinch(view, w * 0.6f, w * 0.8f, w * 1.05f);
        assertEquals(main.getString(R.string.zoom_not_supported), ShadowToast.getTextOfLatestToast());
        assertEquals(0, camera.getParameters().getZoom());
    }

    private static int pixel(FirstViewLayer view, int x, int y) {
        // A fresh bitmap is drawn on each call, so the result shows the view as it is after the
        // latest idle.
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b.getPixel(x, y);
    }

    @Test
    public void pinchZoomsTheCamera() {
        AppHost.start(AppHost.defaultPicture());
        FirstViewLayer view = MainActivity.firstViewLayer;
        int w = view.getWidth();
        assertEquals(0, MainActivity.camera.getParameters().getZoom());
        // spreading the fingers by a quarter of the width adds half the maximum zoom
        pinch(view, w * 0.6f, w * 0.8f, w * 1.05f);
        // 15 is half of the maximum of 30 reached below. A pinch does not start autofocus.
        assertEquals(15, MainActivity.camera.getParameters().getZoom());
        assertFalse(shadowOf(MainActivity.camera).hasRequestedAutoFocus());
        // pinching in past the start stops at no zoom; spreading far stops at the maximum
        pinch(view, w * 1.6f, w * 1.4f, w * 0.6f);
        assertEquals(0, MainActivity.camera.getParameters().getZoom());
        pinch(view, w * 0.6f, w * 0.8f, w * 2f);
        assertEquals(30, MainActivity.camera.getParameters().getZoom());
    }
}
