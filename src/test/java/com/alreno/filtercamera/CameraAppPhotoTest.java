/*
 * Covers the share screen's round trip through an outside camera app. A registered
 * ACTION_IMAGE_CAPTURE activity is handed the temp path, a JPEG written there comes back as a
 * result, and the share screen must show it filtered exactly as FilterCore filters that file. The
 * second test removes every camera and the camera app, and checks that both screens show their
 * error toasts and that the share screen finishes. Both tests drive the screens directly through
 * Robolectric and AppHost.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.PopupMenu;

import com.alreno.filtercamera.ForShareActivity.ShareActivity;
import com.alreno.filtercamera.ForShareActivity.ShareView;
import com.alreno.filtercamera.core.FilterCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraAppPhotoTest {

    /**
     * Row by row, so two bitmaps of the same size compare pixel for pixel.
     */
    static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    /** Waits until the share screen has loaded and filtered its picture (its loading dialog gone). */
    static void waitLoaded() {
        // A dialog must already have been shown, or getLatestDialog gives nothing to check.
        AppHost.waitFor(() -> ShareView.sourceBitmap != null && !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void photoOfTheCameraAppIsShownFiltered() throws Exception {
        // a camera app is installed
        ComponentName cameraApp = new ComponentName("com.example.camera", "com.example.camera.Capture");
        // The activity and a filter with CATEGORY_DEFAULT are both registered, since implicit
        // intents resolve only to activities that declare the default category.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cameraApp);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cameraApp, capturing);
        MainActivity main = AppHost.start(AppHost.defaultPicture());
        // The popup's listener is called directly with the camera item, as a tap on that entry
        // would.
        shadowOf(main).clickMenuItem(R.id.more_opts);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.camera_btn));
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        ShadowActivity.IntentForResult capture = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent must name the app's temp photo path as its output.
        assertEquals(AppSettings.tempCameraPhotoPath, output.getPath());

        // the camera app writes its photo there
        Bitmap photo = Bitmap.createScaledBitmap(AppHost.defaultPicture(), 240, 180, false);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result intent is empty, so the photo must come from the file.
        shadowOf(share).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        waitLoaded();

        Bitmap expected = Bitmap.createBitmap(240, 180, Bitmap.Config.ARGB_8888);
        // The expected picture decodes the same file, so JPEG loss is identical on both sides;
        // sourceBitmap must stay 240x180 for the arrays to match.
        FilterCore.applyFilterKind(FilterCore.currentFilter.filter, BitmapFactory.decodeFile(output.getPath()), expected);
        assertArrayEquals(pixels(expected), pixels(ShareView.sourceBitmap));
        assertTrue(!share.isFinishing());
    }

    @Test
    public void noCameraAndNoCameraAppGivesErrorsAndCloses() {
        // a device without a camera, and no camera app
        ShadowCamera.clearCameraInfo();
        AppHost.picture = AppHost.defaultPicture();
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash.get().animationDuration + 100));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup().get();
        AppHost.waitFor(() -> FilterCore.filtersReady);
        // Surfaces are given without resurface, which would wait for a camera that never opens.
        AppHost.giveSurfaces(main);
        // The failed camera open makes the main screen start another screen, and its error toast
        // is shown first.
        AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(main.getString(R.string.camera_open_error), ShadowToast.getTextOfLatestToast());

        // Built from that intent, the share screen finds no camera app, shows the error toast and
        // finishes.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(main.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
    }
}
