/*
 * Drives the camera options dialog as a user would: the More menu opens a popup, and its
 * camera-options item shows a dialog whose spinners list the camera's supported preview and
 * picture sizes. Picking a spinner item closes the dialog and saves the size to
 * AppSettings.settingsPrefs. After the surface is rebuilt, the camera and the shown frames use
 * that size. A second test checks pickDefaultPreviewSize on a hand-made size list and the
 * hold-picture-size checkbox.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Camera;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.alreno.filtercamera.Utils.CameraUtils;
import com.alreno.filtercamera.core.FilterCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraOptionsTest {

    /** Spinners tell their listener of a selection at layout, as on a device (set before the dialog is built). */
    static MainActivity startWithDeviceSpinners() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        return AppHost.start(AppHost.defaultPicture());
    }

    /** More menu, then camera options: the dialog shown. */
    static AlertDialog openOptions(MainActivity main) {
        // The options item is in a PopupMenu, so the test takes the popup's click listener and
        // calls it directly.
        shadowOf(main).clickMenuItem(R.id.more_opts);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.camera_options));
        // Idling runs the pending work so the dialog is up before it is looked up.
        AppHost.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Labels are built in the same "W x H" form the spinners show, so the two lists can be
     * compared element by element.
     */
    static String[] names(List<Camera.Size> sizes) {
        String[] out = new String[sizes.size()];
        for (int i = 0; i < out.length; i++) out[i] = sizes.get(i).width + " x " + sizes.get(i).height;
        return out;
    }

    static String[] items(Spinner spinner) {
        SpinnerAdapter adapter = spinner.getAdapter();
        String[] out = new String[adapter.getCount()];
        for (int i = 0; i < out.length; i++) out[i] = (String) adapter.getItem(i);
        return out;
    }

    @Test
    public void chosenPreviewSizeIsSavedAndTheCameraRestartsWithIt() {
        MainActivity main = startWithDeviceSpinners();
        AlertDialog dialog = openOptions(main);
        Spinner previews = dialog.findViewById(R.id.spinner_preview_quality);
        Camera.Parameters camera = MainActivity.camera.getParameters();
        assertArrayEquals(names(camera.getSupportedPreviewSizes()), items(previews));
        // 320 x 240 is selected at the start, so choosing the last entry (176 x 144) is a real
        // change that fires the listener.
        assertEquals("320 x 240", previews.getSelectedItem());
        assertArrayEquals(names(camera.getSupportedPictureSizes()), items(dialog.findViewById(R.id.spinner_picture_quality)));
        assertTrue(((CheckBox) dialog.findViewById(R.id.hold_picture_size_cb)).isChecked());

        previews.setSelection(previews.getCount() - 1); // 176 x 144
        AppHost.idle();
        // Selecting an item closes the dialog by itself; no button is pressed.
        assertFalse(dialog.isShowing());
        assertEquals(176, AppSettings.settingsPrefs.getInt("preview width", 0));
        // The saved width does not change the camera on its own: the surface is rebuilt and two
        // frames run before the preview size and the shown frame are 176 x 144.
        AppHost.frames(1);
        AppHost.resurface(main);
        AppHost.frames(2);
        Camera.Size size = MainActivity.camera.getParameters().getPreviewSize();
        assertEquals(176, size.width);
        assertEquals(144, size.height);
        assertEquals(176, AppHost.shownFrame().getWidth());
        assertEquals(144, AppHost.shownFrame().getHeight());
    }

    @Test
    public void sizeRules() {
        // a slow device falls back to the supported preview size nearest to 640x480 in pixels
        AppHost.installCameras(true);
        Camera camera = Camera.open(0);
        // Worked case: 640x480 is 307200 px. The candidates are 25344, 76800, 480000 and 2073600
        // px, off by 281856, 230400, 172800 and 1766400. So 800 x 600 wins even though it is
        // larger than the target.
        CameraUtils.previewSizes = Arrays.asList(camera.new Size(176, 144), camera.new Size(320, 240), camera.new Size(800, 600), camera.new Size(1920, 1080));
        assertEquals(800, CameraUtils.pickDefaultPreviewSize().width);
        camera.release();

        // holding the picture size shows the preview size; unheld, a chosen picture size is saved and set
        MainActivity main = startWithDeviceSpinners();
        AlertDialog dialog = openOptions(main);
        Spinner pictures = dialog.findViewById(R.id.spinner_picture_quality);
        // While hold is on, the picture spinner is hidden and the second child of
        // picture_size_for_hold_regime shows the current preview size instead.
        assertEquals(View.INVISIBLE, pictures.getVisibility());
        assertEquals(MainActivity.previewSize.width + " x " + MainActivity.previewSize.height, ((TextView) ((ViewGroup) dialog.findViewById(R.id.picture_size_for_hold_regime)).getChildAt(1)).getText().toString());
        dialog.findViewById(R.id.hold_picture_size_cb).performClick();
        assertEquals(View.VISIBLE, pictures.getVisibility());
        // Once shown, the spinner starts at 640 x 480. Index 1 is 320 x 240, which is stored as
        // capture width 320 and set on the camera as its picture size.
        assertEquals("640 x 480", pictures.getSelectedItem());
        pictures.setSelection(1);
        AppHost.idle();
        assertFalse(dialog.isShowing());
        assertEquals(320, AppSettings.settingsPrefs.getInt("capture width", 0));
        assertEquals(240, MainActivity.camera.getParameters().getPictureSize().height);
    }
}
