/*
 * End-to-end test of the share screen, reached by the camera screen's take-photo button. It covers
 * the filter strip, the seek bar's live previews and re-render, quarter-turn rotations, pinch zoom
 * with panning, saving numbered JPEGs and sending one with ACTION_SEND. The helpers wait on the
 * static ProgressTaskRunner.isLoading flag and on AsyncTask's serial executor. Expected images are
 * built from ShareActivity.originalBitmap.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.alreno.filtercamera.ForShareActivity.ShareActivity;
import com.alreno.filtercamera.ForShareActivity.ShareView;
import com.alreno.filtercamera.Utils.ProgressTaskRunner;
import com.alreno.filtercamera.core.FilterBase;
import com.alreno.filtercamera.core.FilterCore;
import com.alreno.filtercamera.zoom.Zoomer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SharePhotoTest {

    static void waitDone() {
        // Waits on the static flag rather than a task handle, so it covers whatever task the last
        // action started.
        AppHost.waitFor(() -> !ProgressTaskRunner.isLoading);
    }

    /** Lets the previews queued so far (AsyncTask's serial executor) finish and show. */
    static void previewsDone() {
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        // The serial executor runs tasks in order, so this marker runs only after every preview
        // queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
        AppHost.waitFor(done::get);
    }

    /** The original through the given filter, at its current value. */
    static Bitmap filtered(FilterBase filter) {
        // A mutable copy keeps the original unchanged for later comparisons.
        Bitmap b = ShareActivity.originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
        filter.applyFilter(b);
        return b;
    }

    static Bitmap turned(Bitmap b, int degrees) {
        Matrix m = new Matrix();
        m.postRotate(degrees);
        // A quarter turn swaps the sides, so a 400x300 bitmap comes back 300x400.
        return Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
    }

    static Bitmap drawn(View v) {
        // The bitmap is sized to the view, so it captures exactly what the view draws.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void shareScreenRefiltersRotatesZoomsSavesAndShares() throws Exception {
        MainActivity main = AppHost.start(AppHost.defaultPicture());
        MainActivity.takePhotoLayout.performClick();
        AppHost.frames(1);
        Intent open = shadowOf(main).getNextStartedActivity();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        AppHost.idle();

        // the strip: a tap on the sepia thumbnail re-filters the original with it
        int sepia = 16;
        // Child 0 of strip item 16 is the thumbnail that receives the tap.
        View item = ((LinearLayout) ((LinearLayout) share.findViewById(R.id.scroll_layout)).getChildAt(sepia)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap.
        AppHost.touch(item, t, 0, MotionEvent.ACTION_DOWN, 10, 10);
        AppHost.touch(item, t, 50, MotionEvent.ACTION_UP, 10, 10);
        waitDone();
        assertEquals(FilterCore.filters[sepia], FilterCore.currentFilter);
        assertTrue(ShareView.sourceBitmap.sameAs(filtered(FilterCore.filters[sepia])));

        // its seek bar: a drag shows previews, the release re-renders the photo at the new value
        Bitmap before = ShareView.sourceBitmap.copy(Bitmap.Config.ARGB_8888, false);
        SeekBar bar = share.findViewById(R.id.filters_sb);
        ImageView preview = share.findViewById(R.id.filtered_iv);
        t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // The drag moves from 10% to 30% of the bar's width.
        AppHost.touch(bar, t, 0, MotionEvent.ACTION_DOWN, bar.getWidth() * 0.1f, y);
        AppHost.touch(bar, t, 50, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.3f, y);
        previewsDone(); // the user sees the preview at the new value, then lets go
        assertEquals(View.VISIBLE, preview.getVisibility());
        // The release comes 1000 ms after the down.
        AppHost.touch(bar, t, 1000, MotionEvent.ACTION_UP, bar.getWidth() * 0.3f, y);
        waitDone();
        assertFalse(ShareView.sourceBitmap.sameAs(before));
        assertTrue(ShareView.sourceBitmap.sameAs(filtered(FilterCore.currentFilter)));
        // The preview image hides again once the re-render is done.
        assertEquals(View.INVISIBLE, share.findViewById(R.id.filtered_iv).getVisibility());

        // rotate right, then left twice: a quarter turn each way
        before = ShareView.sourceBitmap;
        Bitmap original = ShareActivity.originalBitmap;
        shadowOf(share).clickMenuItem(R.id.rotate_90_cw);
        waitDone();
        assertTrue(ShareView.sourceBitmap.sameAs(turned(before, 90)));
        // Two counter-clockwise quarter turns from +90 leave a net turn of −90 from the first
        // state.
        shadowOf(share).clickMenuItem(R.id.rotate_90_ccw);
        waitDone();
        shadowOf(share).clickMenuItem(R.id.rotate_90_ccw);
        waitDone();
        assertTrue(ShareView.sourceBitmap.sameAs(turned(before, -90)));
        assertTrue(ShareActivity.originalBitmap.sameAs(turned(original, -90))); // later filters start from it

        // pinch out on the photo zooms in about the fingers' centre; one finger then pans
        View view = share.findViewById(R.id.share_image_view);
        Bitmap unzoomed = drawn(view);
        // The zoomer is a private field of ShareView, so reflection is used to read it.
        java.lang.reflect.Field field = ShareView.class.getDeclaredField("zoomer");
        field.setAccessible(true);
        Zoomer zoomer = (Zoomer) field.get(view);
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        t = SystemClock.uptimeMillis();
        AppHost.touch(view, t, 0, MotionEvent.ACTION_DOWN, cx - 20, cy);
        // The pointer index is shifted into the action, so this is pointer 1 going down at cx +
        // 20.
        AppHost.touch(view, t, 10, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 20, cy, cx + 20, cy);
        // Each move widens the gap by 20 px, from 40 to 140 px after five moves: a 3.5-fold
        // spread.
        for (int i = 1; i <= 5; i++)
            AppHost.touch(view, t, 10 + 10 * i, MotionEvent.ACTION_MOVE, cx - 20 - 10 * i, cy, cx + 20 + 10 * i, cy);
        AppHost.touch(view, t, 80, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, cx - 70, cy, cx + 70, cy);
        AppHost.touch(view, t, 90, MotionEvent.ACTION_UP, cx - 70, cy);
        RectF zoomed = new RectF(zoomer.visibleRect);
        assertTrue(zoomer.zooming && zoomed.width() < zoomer.viewWidth);
        // The pinch is symmetric about the view centre, so the visible rectangle stays centred
        // within 2 px.
        assertEquals(zoomer.viewWidth / 2f, zoomed.centerX(), 2);
        Bitmap zoomedView = drawn(view);
        assertFalse(zoomedView.sameAs(unzoomed));
        // A later base time keeps this gesture's events after the pinch's.
        t = SystemClock.uptimeMillis() + 1000;
        AppHost.touch(view, t, 0, MotionEvent.ACTION_DOWN, cx, cy);
        // Moving the finger 30 px left pans the content, so the visible rectangle's left edge
        // moves right.
        AppHost.touch(view, t, 20, MotionEvent.ACTION_MOVE, cx - 30, cy);
        AppHost.touch(view, t, 40, MotionEvent.ACTION_UP, cx - 30, cy);
        assertTrue(zoomer.visibleRect.left > zoomed.left);
        // The width is unchanged, so panning does not change the zoom.
        assertEquals(zoomed.width(), zoomer.visibleRect.width(), 1);
        assertFalse(drawn(view).sameAs(zoomedView));
        // a slow drag, a pixel a move, pans too
        float left = zoomer.visibleRect.left;
        t = SystemClock.uptimeMillis() + 2000;
        AppHost.touch(view, t, 0, MotionEvent.ACTION_DOWN, cx, cy);
        // The finger moves 1 px every 20 ms, 20 px in all.
        for (int i = 1; i <= 20; i++)
            AppHost.touch(view, t, 20 * i, MotionEvent.ACTION_MOVE, cx - i, cy);
        AppHost.touch(view, t, 420, MotionEvent.ACTION_UP, cx - 20, cy);
        assertTrue(zoomer.visibleRect.left > left);

        // save: a new JPEG in the media folder, its path told
        share.findViewById(R.id.save_btn).performClick();
        waitDone();
        // The first save into an empty folder is numbered 1, as findFreeFileName yields.
        File saved = new File(AppSettings.cornerFolder, "image_1.jpg");
        assertTrue(saved.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(saved.getPath()));
        Bitmap jpeg = BitmapFactory.decodeFile(saved.getPath());
        // The JPEG keeps the full size of the shown bitmap.
        assertEquals(ShareView.sourceBitmap.getWidth(), jpeg.getWidth());
        assertEquals(ShareView.sourceBitmap.getHeight(), jpeg.getHeight());
        share.findViewById(R.id.save_btn).performClick();
        waitDone();
        // The second save takes the next free number.
        assertTrue(new File(AppSettings.cornerFolder, "image_2.jpg").exists());

        // share: ACTION_SEND of the written JPEG
        share.findViewById(R.id.share_btn).performClick();
        waitDone();
        Intent send = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(BitmapFactory.decodeFile(stream.getPath()));
        // The shared stream is the file at AppSettings.filteredImagePath.
        assertEquals(AppSettings.filteredImagePath, stream.getPath());
    }
}
