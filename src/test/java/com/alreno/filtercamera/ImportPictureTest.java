package com.alreno.filtercamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.PopupMenu;

import com.alreno.filtercamera.ForShareActivity.ShareActivity;
import com.alreno.filtercamera.ForShareActivity.ShareView;
import com.alreno.filtercamera.Utils.StorageUtils;
import com.alreno.filtercamera.core.FilterCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImportPictureTest {

    /** Opens the share screen from the more-menu's import item. */
    private static ActivityController<ShareActivity> openImport(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.more_opts);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's own listener is called with the import item, as a tap on it would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.import_image));
        AppHost.frames(1);
        // The shadow only records the start. The share screen is then built by hand from the
        // recorded intent.
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        return Robolectric.buildActivity(ShareActivity.class, share).setup();
    }

    @Test
    public void pickedPictureIsLoadedAndFiltered() throws Exception {
        MainActivity main = AppHost.start(AppHost.defaultPicture());
        ActivityController<ShareActivity> controller = openImport(main);
        ShareActivity share = controller.get();
        // The picker request travels inside the started intent's EXTRA_INTENT, the way a chooser
        // wraps its target.
        ShadowActivity.IntentForResult pick = shadowOf(share).getNextStartedActivityForResult();
        Intent asked = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        assertEquals("image/*", asked.getType());

        // the picker returns a picture file of the user's
        File file = new File(main.getCacheDir(), "picked.png");
        // PNG is lossless, so decoding the file gives back exactly these 200x150 pixels.
        Bitmap picture = Bitmap.createScaledBitmap(AppHost.defaultPicture(), 200, 150, false);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // While the renderer is locked, the load cannot finish. This keeps the share screen busy
        // for the back attempt, and releasing the lock at the block's end lets the filtering go
        // on.
        synchronized (FilterCore.renderScript) { // holds the load's follow-on filtering at the renderer
            shadowOf(share).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            android.app.Dialog load = ShadowDialog.getLatestDialog();
            // Polls until a newer dialog than the one shown on delivery is the latest, meaning the
            // load has moved on.
            AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != load);
            shadowOf(share).clickMenuItem(android.R.id.home); // back is refused while it runs
            assertEquals(share.getString(R.string.finish_process_wait), ShadowToast.getTextOfLatestToast());
        }
        // Waits for the whole load to complete before reading ShareView.sourceBitmap.
        CameraAppPhotoTest.waitLoaded();

        // shown: the picked picture through the current filter
        Bitmap expected = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        // The expected image is built from the file as decoded, through the same filter the screen
        // uses.
        FilterCore.applyFilterKind(FilterCore.currentFilter.filter, BitmapFactory.decodeFile(file.getPath()), expected);
        assertArrayEquals(CameraAppPhotoTest.pixels(expected), CameraAppPhotoTest.pixels(ShareView.sourceBitmap));
        // The shown image must differ from the raw picture, proving a filter was applied.
        assertFalse(Arrays.equals(CameraAppPhotoTest.pixels(picture), CameraAppPhotoTest.pixels(ShareView.sourceBitmap)));
        assertFalse(share.isFinishing());
    }

    @Test
    public void cancelledPickClosesTheScreen() {
        MainActivity main = AppHost.start(AppHost.defaultPicture());
        ShareActivity share = openImport(main).get();
        ShadowActivity.IntentForResult pick = shadowOf(share).getNextStartedActivityForResult();
        // A cancelled pick returns no data intent.
        shadowOf(share).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertTrue(share.isFinishing());
    }

    @Test
    public void pickedFileThatIsNoPictureIsToldAndClosesTheScreen() throws Exception {
        MainActivity main = AppHost.start(AppHost.defaultPicture());
        ShareActivity share = openImport(main).get();
        ShadowActivity.IntentForResult pick = shadowOf(share).getNextStartedActivityForResult();
        File file = new File(main.getCacheDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("no picture".getBytes());
        }
        shadowOf(share).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The decode fails off the main thread, so the test waits for the screen to start
        // finishing before checking the toast.
        AppHost.waitFor(share::isFinishing);
        assertEquals(main.getString(R.string.load_image_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void freeFileNameSkipsTakenNames() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media");
        folder.mkdirs();
        String root = folder.getPath() + "/";
        // In an empty folder, numbering starts at 1.
        assertEquals("image_1.jpg", StorageUtils.findFreeFileName("image", "_", ".jpg", root));
        new File(folder, "image_1.jpg").createNewFile();
        new File(folder, "IMAGE_2.JPG").createNewFile();
        // Both image_1.jpg and IMAGE_2.JPG count as taken, so names match regardless of case and
        // the next free number is 3.
        assertEquals("image_3.jpg", StorageUtils.findFreeFileName("image", "_", ".jpg", root));
        assertEquals("video_1.mp4", StorageUtils.findFreeFileName("video", "_", ".mp4", root));
        // a name in capitals is taken whatever the case of the file that holds it
        new File(folder, "clip_1.mp4").createNewFile();
        // The free name keeps the caller's capitals: CLIP_2, not clip_2.
        assertEquals("CLIP_2.mp4", StorageUtils.findFreeFileName("CLIP", "_", ".mp4", root));
    }
}
