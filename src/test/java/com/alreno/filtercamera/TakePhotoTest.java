/*
 * Tests the shutter: the original passed to the share screen must be the last camera frame turned
 * upright, and the shown photo must be that original run through the current filter. It runs
 * twice. First hold picture size is on, and the original matches the preview frame pixel for
 * pixel. Then the option is turned off through the more-options menu and the camera options
 * dialog, and the original comes from a JPEG, so it only comes close.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.PopupMenu;

import com.alreno.filtercamera.ForShareActivity.ShareActivity;
import com.alreno.filtercamera.ForShareActivity.ShareView;
import com.alreno.filtercamera.core.FilterCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class TakePhotoTest {

    /** A quarter turn clockwise: the back camera's sensor lies at 90 degrees. */
    /** Mean difference per channel. */
    static double meanDiff(Bitmap a, Bitmap b) {
        // Adds up the absolute red, green and blue differences over every pixel of a and divides
        // by 3·w·h, giving a mean per channel in 0..255; alpha is ignored and b is read at a's
        // coordinates. Example: one pixel of a 1×1 image that differs by 30 in red only gives 10.
        long sum = 0;
        for (int y = 0; y < a.getHeight(); y++)
            for (int x = 0; x < a.getWidth(); x++) {
                int p = a.getPixel(x, y), q = b.getPixel(x, y);
                sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
            }
        return sum / (3.0 * a.getWidth() * a.getHeight());
    }

    /**
     * The shutter opens the share screen with the camera's frame upright as its original (exactly, or
     * within JPEG loss) and that through the current filter as the shown photo.
     */
    static void shootAndCheck(MainActivity main, boolean exact) {
        // The frame is sized to the preview, like the RGB output it is copied from, and it is
        // copied before the click so it holds the frame the shot starts from.
        Bitmap frame = Bitmap.createBitmap(AppHost.PREVIEW_WIDTH, AppHost.PREVIEW_HEIGHT, Bitmap.Config.ARGB_8888);
        FilterCore.buffers.rgbOutput.copyTo(frame); // the last camera frame, as RGB
        MainActivity.takePhotoLayout.performClick();
        AppHost.frames(1);
        assertEquals(ShareActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Bitmap original = ShareActivity.originalBitmap, photo = ShareView.sourceBitmap;
        Bitmap upright = SharePhotoTest.turned(frame, 90);
        // When exact is true the original must equal the upright frame; when it is false it must
        // differ, since JPEG changes some pixels, while the next line still keeps the mean gap
        // under 2.
        assertEquals(exact, original.sameAs(upright));
        assertTrue(meanDiff(original, upright) < 2);
        // A mutable copy is filtered, so original keeps its pixels whatever applyFilter does to
        // its argument.
        Bitmap filtered = original.copy(Bitmap.Config.ARGB_8888, true);
        FilterCore.currentFilter.applyFilter(filtered);
        assertTrue(photo.sameAs(filtered));
        // Makes sure the filter really changes the picture; otherwise the sameAs check above would
        // prove nothing.
        assertFalse(photo.sameAs(original));
    }

    @Test
    public void shutterOpensShareScreenWithFilteredPhotoHoldOnAndOff() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // spinners select as on a device
        MainActivity main = AppHost.start(AppHost.defaultPicture());
        // hold picture size on: the preview frame itself
        assertTrue(AppSettings.holdPictureSize);
        shootAndCheck(main, true);

        // back from the share screen, the box turned off in the camera options: the camera's JPEG
        AppHost.comeBack(main);
        AppHost.frames(2);
        shadowOf(main).clickMenuItem(R.id.more_opts);
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the camera options item; the dialog
        // it opens appears once the looper idles.
        shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.camera_options));
        AppHost.idle();
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.hold_picture_size_cb)).performClick();
        // One click turns the setting off, so the box was checked when the dialog opened.
        assertFalse(AppSettings.holdPictureSize);
        ShadowDialog.getLatestDialog().dismiss();
        AppHost.frames(1);
        shootAndCheck(main, false);
    }
}
