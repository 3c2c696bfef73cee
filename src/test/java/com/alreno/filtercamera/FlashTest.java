/*
 * Checks the flash button: each click moves the camera to its next flash mode and shows the
 * matching icon, and the modes offered depend on the hold-picture-size setting. tap and assertMode
 * read the mode back from MainActivity.camera and the icon's resource id through Robolectric.
 * clickHoldBox toggles hold through the camera options dialog.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlashTest {

    private static void tap(String mode, int icon) {
        MainActivity.flashLayout.performClick();
        assertMode(mode, icon);
    }

    private static void assertMode(String mode, int icon) {
        assertEquals(mode, MainActivity.camera.getParameters().getFlashMode());
        assertEquals(icon, shadowOf(MainActivity.flashIcon.getDrawable()).getCreatedFromResId());
    }

    /** The hold-picture-size box of the camera options dialog, clicked. */
    private static void clickHoldBox(MainActivity main) {
        ((CheckBox) CameraOptionsTest.openOptions(main).findViewById(R.id.hold_picture_size_cb)).performClick();
    }

    @Test
    public void flashButtonStepsThroughTheCameraModes() {
        MainActivity main = CameraOptionsTest.startWithDeviceSpinners();
        // hold picture size (the picture is the preview frame): off and torch
        tap(Camera.Parameters.FLASH_MODE_TORCH, R.drawable.ic_flash_torch);
        tap(Camera.Parameters.FLASH_MODE_OFF, R.drawable.ic_flash_off);
        clickHoldBox(main);
        tap(Camera.Parameters.FLASH_MODE_ON, R.drawable.ic_flash_on);
        tap(Camera.Parameters.FLASH_MODE_AUTO, R.drawable.ic_flash_auto);
        tap(Camera.Parameters.FLASH_MODE_TORCH, R.drawable.ic_flash_torch);
        tap(Camera.Parameters.FLASH_MODE_OFF, R.drawable.ic_flash_off);
        tap(Camera.Parameters.FLASH_MODE_ON, R.drawable.ic_flash_on);
        // back to hold: "on" can't be reached there, so off
        clickHoldBox(main);
        assertMode(Camera.Parameters.FLASH_MODE_OFF, R.drawable.ic_flash_off);
        tap(Camera.Parameters.FLASH_MODE_TORCH, R.drawable.ic_flash_torch);
    }

    @Test
    public void modesWithoutIconAreSkippedAndHoldNeedsATorch() {
        AppHost.installCameras(true);
        Camera camera = Camera.open(0);
        Camera.Parameters p = camera.getParameters();
        // The supported modes are off, red-eye and on: red-eye has no icon, and there is no torch.
        shadowOf(p).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_RED_EYE, Camera.Parameters.FLASH_MODE_ON);
        camera.setParameters(p);
        camera.release();
        MainActivity main = CameraOptionsTest.startWithDeviceSpinners();
        // With hold on and no torch, the flash button is hidden. With hold off, it cycles between
        // on and off and never reaches red-eye.
        assertEquals(View.INVISIBLE, MainActivity.flashLayout.getVisibility());
        clickHoldBox(main);
        assertEquals(View.VISIBLE, MainActivity.flashLayout.getVisibility());
        tap(Camera.Parameters.FLASH_MODE_ON, R.drawable.ic_flash_on);
        tap(Camera.Parameters.FLASH_MODE_OFF, R.drawable.ic_flash_off);
    }
}
