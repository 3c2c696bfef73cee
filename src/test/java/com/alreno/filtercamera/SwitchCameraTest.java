/*
 * Checks switching between the back and front cameras, and that the choice survives a restart, by
 * reading the facing of the camera last opened through ShadowCamera. The last part installs a
 * device with only a back camera and checks that both the saved front choice and the switch button
 * leave the back camera in use.
 */
package com.alreno.filtercamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.alreno.filtercamera.core.FilterCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SwitchCameraTest {

    /** The way the camera in use faces. */
    private static int facing() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Looks up the id last passed to Camera.open, so the result is the camera opened most
        // recently, whether or not it is still open.
        Camera.getCameraInfo(ShadowCamera.getLastOpenedCameraId(), info);
        return info.facing;
    }

    /** A tap on the switch button: the camera restarts at the next frame, and frames flow again. */
    private static void tapSwitch(MainActivity main) {
        MainActivity.changeCameraLayout.performClick();
        AppHost.frames(1);
        AppHost.resurface(main);
        AppHost.frames(1);
    }

    private static void restart() {
        // Only tears the activity down; the next AppHost.start builds a new one, which reads the
        // saved choice.
        AppHost.controller.pause().stop().destroy();
    }

    @Test
    public void switchesBackAndFrontAndRemembersTheChoice() {
        MainActivity main = AppHost.start(AppHost.defaultPicture());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, facing());
        tapSwitch(main);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, facing());

        restart();
        main = AppHost.start(AppHost.picture);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, facing());
        tapSwitch(main);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, facing());
        tapSwitch(main); // front again, saved
        restart();

        // a device without a front camera: the saved front choice and the button keep the back one
        AppHost.installCameras(false);
        main = AppHost.start(AppHost.picture);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, facing());
        tapSwitch(main);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, facing());
        // Returns false here while the back camera is in use, so the stored choice itself was
        // changed, not only the camera opened.
        assertEquals(false, AppSettings.loadCameraOrientation(true));
    }
}
