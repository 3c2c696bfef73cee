/*
 * Tests the live camera preview on a shadow back camera that offers 800x600 and 640x480 preview
 * sizes. After launch, the filters have loaded behind their dialog and a speed check is still
 * showing. Each frame appears through the first filter, and the strip lists all 18 filters with
 * distinct labels and icons. Frames delivered slowly make the check clear the "device power"
 * preference. After resurfacing, the preview restarts at 640x480 and that width is stored.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class LivePreviewTest {

    /** Mean per-channel difference over rows y0..y1 of the frame, leaving out a 2-pixel border. */
    static double meanDiff(Bitmap a, Bitmap b, int y0, int y1) {
        long sum = 0, n = 0;
        // A 2-pixel border is skipped on every side. n counts channels, so a red-only difference
        // of 30 averages 10.
        for (int y = Math.max(2, y0); y < Math.min(a.getHeight() - 2, y1); y++)
            for (int x = 2; x < a.getWidth() - 2; x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
                n += 3;
            }
        return sum / (double) n;
    }

    @Test
    public void filtersLoadThenFramesAreShownFilteredAndASlowDeviceFallsBackToASmallPreview() throws Exception {
        // the device: a back camera whose own preview size is 800x600
        AppHost.installCameras(false);
        // The camera is configured and released before launch, so the activity starts from a
        // camera reporting both sizes with 800x600 selected.
        Camera device = Camera.open(0);
        Camera.Parameters p = device.getParameters();
        shadowOf(p).addSupportedPreviewSize(800, 600);
        shadowOf(p).addSupportedPreviewSize(640, 480);
        p.setPreviewSize(800, 600);
        device.setParameters(p);
        device.release();

        Bitmap picture = AppHost.defaultPicture();
        MainActivity main = AppHost.launch(picture);

        // the filters loaded behind their loading dialog; the speed check is under way
        boolean loadingShown = false, checkShowing = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            CharSequence title = shadowOf(d).getTitle();
            // The loading dialog must have been shown and already dismissed.
            if (title != null && title.toString().equals(main.getString(R.string.filters_loading_title))) {
                loadingShown = true;
                assertFalse(d.isShowing());
            }
            // A ProgressDialog still on screen is taken as the running speed check.
            if (d instanceof ProgressDialog && d.isShowing()) checkShowing = true;
        }
        assertTrue(loadingShown);
        assertTrue(checkShowing);

        // each frame is shown through the first filter
        Bitmap shown = AppHost.shownFrame();
        assertEquals(800, shown.getWidth());
        Bitmap plain = Bitmap.createScaledBitmap(picture, 800, 600, true);
        Bitmap expected = plain.copy(Bitmap.Config.ARGB_8888, true);
        FilterCore.filters[0].applyFilter(expected);
        // Above 30 shows the filter visibly changed the frame. Below 3 allows small rounding
        // differences between the two rendering paths.
        assertTrue(meanDiff(shown, plain, 0, 600) > 30);
        assertTrue(meanDiff(shown, expected, 0, 600) < 3);

        // the strip lists every filter with its label and icon
        LinearLayout strip = main.findViewById(R.id.scroll_layout);
        assertEquals(18, strip.getChildCount());
        Set<String> labels = new HashSet<>();
        Set<Integer> icons = new HashSet<>();
        for (int i = 0; i < 18; i++) {
            LinearLayout item = (LinearLayout) strip.getChildAt(i);
            String label = ((TextView) item.getChildAt(1)).getText().toString();
            assertEquals(FilterCatalog.shortLabelByType.get(FilterCore.filters[i].filter), label);
            labels.add(label);
            RelativeLayout frame = (RelativeLayout) ((RelativeLayout) item.getChildAt(0)).getChildAt(0);
            ImageView icon = (ImageView) frame.getChildAt(1);
            // each filter's ready notice has shown its item
            assertEquals(View.VISIBLE, frame.getChildAt(2).getVisibility());
            icons.add(shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Eighteen entries in each set means no label or icon repeats.
        assertEquals(18, labels.size());
        assertEquals(18, icons.size());

        // a slow device: each frame takes 200 ms, so the check measures 5 FPS and falls back
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The loop stops as soon as the preference turns false, after at most 14 frames.
        for (int i = 0; i < 14 && AppSettings.settingsPrefs.getBoolean("device power", true); i++) {
            long done = pool.getCompletedTaskCount();
            shadowOf(MainActivity.camera).invokePreviewCallback(AppHost.nv21(picture, 800, 600));
            while (pool.getCompletedTaskCount() == done) Thread.sleep(2);
            // About 200 ms per frame is 1000 / 200 = 5 frames per second.
            Thread.sleep(200);
            AppHost.waitFor(() -> MainActivity.cameraController.frameDone);
        }
        assertFalse(AppSettings.settingsPrefs.getBoolean("device power", true));
        assertTrue(AppSettings.settingsPrefs.getBoolean("store device power info", false));
        // Resurfacing restarts the preview, which picks up the smaller size.
        AppHost.resurface(main);
        AppHost.frames(1);
        assertEquals(640, MainActivity.camera.getParameters().getPreviewSize().width);
        assertEquals(640, AppHost.shownFrame().getWidth());
        assertEquals(480, AppHost.shownFrame().getHeight());
        assertEquals(640, AppSettings.settingsPrefs.getInt("preview width", 0));
    }
}
