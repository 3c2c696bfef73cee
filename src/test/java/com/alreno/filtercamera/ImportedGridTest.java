/*
 * Tests the imported-image grid screen. After a pick, its GridView shows the picture at a quarter
 * size through every filter in FilterCore.filters, each cell labelled with its filter. A tap on a
 * cell opens the full picture through that filter on the share screen. Back during a new load
 * closes the grid. The second test checks the decode sample size chosen from the import-quality
 * setting and the downscale factor for oversized pictures.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alreno.filtercamera.ForImportedImage.ImportedImageActivity;
import com.alreno.filtercamera.ForImportedImage.ImportedImageLoader;
import com.alreno.filtercamera.ForShareActivity.ShareActivity;
import com.alreno.filtercamera.ForShareActivity.ShareView;
import com.alreno.filtercamera.Utils.BitmapSizeUtils;
import com.alreno.filtercamera.core.FilterCatalog;
import com.alreno.filtercamera.core.FilterCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImportedGridTest {

    /**
     * Each call makes a fresh view from the adapter. It checks the label against filter i's long
     * label and returns null while the cell has no image yet, so a wait loop can poll it.
     */
    private static Bitmap cell(GridView grid, int i) {
        View view = grid.getAdapter().getView(i, null, grid);
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) view.findViewById(R.id.image_view)).getDrawable();
        assertEquals(FilterCatalog.labelByType.get(FilterCore.filters[i].filter), ((TextView) view.findViewById(R.id.text_view)).getText().toString());
        return shown == null ? null : shown.getBitmap();
    }

    @Test
    public void pickedPictureThroughEveryFilterThenShared() throws Exception {
        MainActivity main = AppHost.start(AppHost.defaultPicture());
        // The camera screen is paused, as when another screen covers it.
        AppHost.controller.pause();
        ImportedImageActivity grid = Robolectric.buildActivity(ImportedImageActivity.class, new Intent(main, ImportedImageActivity.class)).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(grid).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        File file = new File(grid.getCacheDir(), "picked.png");
        Bitmap picture = Bitmap.createScaledBitmap(AppHost.defaultPicture(), 160, 120, false);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(grid).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        GridView view = grid.findViewById(R.id.gridview);
        // Polls until the adapter is set and the last cell holds a bitmap.
        AppHost.waitFor(() -> view.getAdapter() != null && cell(view, FilterCore.filters.length - 1) != null);

        // each cell: the picture at a quarter size through its own filter
        ListAdapter adapter = view.getAdapter();
        assertEquals(FilterCore.filters.length, adapter.getCount());
        for (int i = 0; i < adapter.getCount(); i++) {
            // 160x120 at a quarter of each side gives 40x30, scaled without filtering like the
            // expected cell.
            Bitmap expected = Bitmap.createScaledBitmap(picture, 40, 30, false);
            FilterCore.filters[i].applyFilter(expected);
            assertArrayEquals(CameraAppPhotoTest.pixels(expected), CameraAppPhotoTest.pixels(cell(view, i)));
        }
        // Cells 0 and 1 differ, so the per-cell comparison above cannot pass with one shared
        // filter.
        assertFalse(java.util.Arrays.equals(CameraAppPhotoTest.pixels(cell(view, 0)), CameraAppPhotoTest.pixels(cell(view, 1))));

        // a tap on a cell opens the picture, through that filter, on the share screen
        int chosen = 2;
        view.performItemClick(adapter.getView(chosen, null, view), chosen, 0);
        // The peek leaves the queued request in place for the get on the next line.
        AppHost.waitFor(() -> shadowOf(grid).peekNextStartedActivityForResult().requestCode == 2);
        ShadowActivity.IntentForResult open = shadowOf(grid).getNextStartedActivityForResult();
        assertEquals(ShareActivity.class.getName(), open.intent.getComponent().getClassName());
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, open.intent).setup().get();
        AppHost.idle();
        // The share screen receives the picture at full size, not the quarter-size cell image.
        Bitmap expected = picture.copy(Bitmap.Config.ARGB_8888, true);
        FilterCore.filters[chosen].applyFilter(expected);
        assertArrayEquals(CameraAppPhotoTest.pixels(expected), CameraAppPhotoTest.pixels(ShareView.sourceBitmap));
        assertFalse(share.isFinishing());

        // back while a newly picked picture still loads closes the grid
        ImportedImageActivity again = Robolectric.buildActivity(ImportedImageActivity.class, new Intent(main, ImportedImageActivity.class)).setup().get();
        pick = shadowOf(again).getNextStartedActivityForResult();
        shadowOf(again).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Both key down and key up are sent, so the back press is complete.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(again.isFinishing());
    }

    @Test
    public void sampleSizeAndDownscaleChoice() {
        // the import quality as the settings give it back: an equal string, not the option itself
        String[] quality = {"Max", "Mid", "Min"};
        int[] sampleSize = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            // A new String is equal to the option but is a different object, so the setting must
            // be compared by equals.
            AppSettings.importQuality = new String(quality[i]);
            ImportedImageLoader.applySampleSize();
            // Max, Mid and Min give sample sizes 1, 2 and 4: full, half and quarter side.
            assertEquals(sampleSize[i], ImportedImageLoader.decodeOptions.inSampleSize);
        }
        // a picture too big to show: the tighter of about 3 megapixels and the texture size limit
        BitmapSizeUtils.maxWidth = BitmapSizeUtils.maxHeight = 1024;
        // An 800x600 picture fits both bounds, so there is no downscale.
        assertEquals(1f, BitmapSizeUtils.getDownscaleFactor(Bitmap.createBitmap(800, 600, Bitmap.Config.ALPHA_8)), 0f);
        // The 1024 limit gives 1024 / 2000 = 0.512. This is tighter than the pixel-count bound for
        // a 3-megapixel picture.
        assertEquals(0.512f, BitmapSizeUtils.getDownscaleFactor(Bitmap.createBitmap(2000, 1500, Bitmap.Config.ALPHA_8)), 1e-4f);
        BitmapSizeUtils.maxWidth = BitmapSizeUtils.maxHeight = 4096;
        // For 4000x3000 (12 megapixels), halving each side reaches about 3 megapixels, which is
        // tighter than 4096 / 4000.
        assertEquals(0.5f, BitmapSizeUtils.getDownscaleFactor(Bitmap.createBitmap(4000, 3000, Bitmap.Config.ALPHA_8)), 1e-4f);
    }
}
