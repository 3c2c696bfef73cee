/*
 * Keeps the camera state that MainActivity shares in static fields. applyCameraParameters runs
 * right after a camera opens. It caches that camera's info, loads the saved or default sizes,
 * fills the supported-size and flash lists and sets flash and focus on the parameters the caller
 * applies. computePreviewMatrix and sharePhoto then read the cached orientation, so a captured
 * photo is turned and mirrored just as the preview was. The flash helpers and setFocusArea change
 * MainActivity.cameraParameters and push them to the camera straight away. captureAndShare takes
 * either the last frame or a JPEG and hands it to the share screen.
 */
package com.alreno.filtercamera.Utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.alreno.filtercamera.AppSettings;
import com.alreno.filtercamera.MainActivity;
import com.alreno.filtercamera.R;
import com.alreno.filtercamera.ForShareActivity.ShareActivity;
import com.alreno.filtercamera.ForShareActivity.ShareView;
import com.alreno.filtercamera.core.FilterCore;

import java.util.Collections;
import java.util.List;

/**
 * Static helpers for the open camera, MainActivity.camera with MainActivity.cameraParameters.
 */
public class CameraUtils {

    /**
     * Filled on each applyCameraParameters and read later, for example by pickDefaultPreviewSize.
     */
    public static List<Camera.Size> previewSizes, pictureSizes;
    /**
     * Size on the surface of the upright preview once scaled to fill it; one of the two equals
     * the surface side and the other overhangs it.
     */
    public static float scaledWidth, scaledHeight;
    /**
     * True in the hold-picture-size mode: the picture is then the preview frame, so the flash
     * button only switches between off and torch.
     */
    public static boolean torchOnlyFlash;

    /**
     * Reused by every applyCameraParameters; computePreviewMatrix and sharePhoto read its
     * orientation, so they must run after a camera has been set up.
     */
    private static Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Single slot: a second setPendingCallback before the next open replaces the first callback.
     */
    private static Callback pendingCallback = null;

    public interface Callback {
        void onComplete();
    }

    /**
     * Runs once, at the next applyCameraParameters, when the camera has its new size.
     */
    public static void setPendingCallback(Callback callback) {
        pendingCallback = callback;
    }

    /**
     * -1 when no camera faces that way.
     */
    public static int findCameraId(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the first id facing that way, so with two back cameras only the lower id is ever
        // found.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing)
                return i;
        }
        return -1;
    }

    public static boolean hasFrontCamera() {
        return findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT) != -1;
    }

    /**
     * MainActivity.camera must be the camera just opened. The camera's own sizes are the defaults
     * until a size is saved for it. The parameters are applied by the caller's setParameters.
     */
    public static void applyCameraParameters(Camera.Parameters parameters) {
        // The info of the camera matching frontCamera is cached here because the later matrix and
        // photo turns depend on its orientation.
        Camera.getCameraInfo(findCameraId(MainActivity.frontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK), cameraInfo);

        Camera.Size preview = parameters.getPreviewSize(), picture = parameters.getPictureSize();
        // The camera's current sizes are passed in as the defaults that loadCameraSizes falls back
        // to; the front or back set it fills is then chosen below.
        AppSettings.loadCameraSizes(MainActivity.instance, preview.width, preview.height, picture.width, picture.height);
        MainActivity.previewSize = MainActivity.frontCamera ? AppSettings.previewSizeFront : AppSettings.previewSize;
        MainActivity.pictureSize = MainActivity.frontCamera ? AppSettings.captureSizeFront : AppSettings.captureSize;

        previewSizes = parameters.getSupportedPreviewSizes();
        pictureSizes = parameters.getSupportedPictureSizes();
        // May be null on a camera without flash; setFlashButton reads this field, not the
        // parameters, so it must be set first.
        MainActivity.flashModes = parameters.getSupportedFlashModes();
        // Rebuilt from the saved mode on every open, so the flash button always starts in the mode
        // AppSettings holds.
        torchOnlyFlash = AppSettings.holdPictureSize;
        setFlashButton(parameters);

        // Only the parameters object changes here; nothing reaches the camera until the caller's
        // setParameters.
        parameters.setPreviewSize(MainActivity.previewSize.width, MainActivity.previewSize.height);
        parameters.setPictureSize(MainActivity.pictureSize.width, MainActivity.pictureSize.height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        // Continuous picture focus is set only when the camera lists it; otherwise the camera
        // keeps its own mode.
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);

        // Cleared after running, so the callback fires on one open only; it runs before the caller
        // applies these parameters.
        if (pendingCallback != null) {
            pendingCallback.onComplete();
            pendingCallback = null;
        }
    }

    /**
     * FilteredViewLayer stretches the preview frame over the surface; this undoes the stretch,
     * turns the frame upright by the camera's orientation (the front camera mirrored, as a mirror
     * shows the user) and scales it to fill the surface, centred. For a 640x480 frame turned by 90
     * on a 1080x1920 surface, previewScale is 3 and the upright 1440x1920 is cut at the sides, so
     * previewWiderThanSurface is true: the grids then see the frame's full width and 1080/1440 of
     * its height.
     */
    public static Matrix computePreviewMatrix() {
        // The size as the sensor delivers frames, before any turn.
        int width = MainActivity.previewSize.width, height = MainActivity.previewSize.height;
        // An orientation of 90 or 270 swaps the frame's sides on screen.
        boolean turned = cameraInfo.orientation % 180 != 0;
        float uprightWidth = turned ? height : width, uprightHeight = turned ? width : height;

        // An image wider than the surface fills its height and overhangs its width.
        MainActivity.previewWiderThanSurface = uprightWidth / uprightHeight > MainActivity.aspectRatio;
        // Either branch makes one side equal to the surface side and the other at least as large,
        // which is what fill-and-crop needs; aspectRatio is compared here as a width-to-height
        // ratio.
        MainActivity.previewScale = MainActivity.previewWiderThanSurface ? MainActivity.surfaceHeight / uprightHeight : MainActivity.surfaceWidth / uprightWidth;
        scaledWidth = uprightWidth * MainActivity.previewScale;
        scaledHeight = uprightHeight * MainActivity.previewScale;

        Matrix matrix = new Matrix();
        // The TextureView draws the width x height frame stretched over the surface, so
        // multiplying by width/surfaceWidth and height/surfaceHeight brings the points back to
        // frame pixels.
        matrix.setScale((float) width / MainActivity.surfaceWidth, (float) height / MainActivity.surfaceHeight);
        // Centring the frame at the origin makes the turn, the mirror and the scale act about its
        // middle; Matrix post-calls apply in the order written.
        matrix.postTranslate(-width / 2f, -height / 2f);
        matrix.postRotate(cameraInfo.orientation);
        // Mirroring after the turn flips left and right as seen on screen, whatever the sensor
        // orientation.
        if (MainActivity.frontCamera)
            matrix.postScale(-1, 1);
        // One uniform factor keeps the picture undistorted.
        matrix.postScale(MainActivity.previewScale, MainActivity.previewScale);
        // Moves the frame's centre from the origin to MainActivity.centerX, centerY.
        matrix.postTranslate(MainActivity.centerX, MainActivity.centerY);
        return matrix;
    }

    /**
     * The supported preview size nearest to 640x480 in pixels.
     */
    public static Camera.Size pickDefaultPreviewSize() {
        // previewSizes must already be filled. The strict comparison keeps the earlier size on a
        // tie. Example: from 320x240 (76800 px, off by 230400) and 176x144 (25344 px, off by
        // 281856), 320x240 wins.
        Camera.Size best = previewSizes.get(0);
        for (Camera.Size size : previewSizes)
            if (Math.abs(size.width * size.height - 640 * 480) < Math.abs(best.width * best.height - 640 * 480))
                best = size;
        return best;
    }

    /**
     * The border drawn around the touch turns green when the camera focuses there and red when it
     * fails. A failed request is logged, like a failed zoom.
     */
    public static void setFocusArea(Rect rect) {
        // Any exception, including one from setParameters or autoFocus, is only logged, and the
        // border keeps its colour.
        try {
            Camera.Parameters parameters = MainActivity.cameraParameters;
            // The rect must already be in the camera's -1000 to 1000 area space; 1000 is the
            // highest weight Camera.Area allows.
            if (parameters.getMaxNumFocusAreas() > 0)
                parameters.setFocusAreas(Collections.singletonList(new Camera.Area(rect, 1000)));
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Auto mode, where supported, makes autoFocus run one scan on the area; the continuous
            // mode set at open is not restored here.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            MainActivity.camera.setParameters(parameters);
            MainActivity.camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // postInvalidate redraws the layer with the new colour and works from any
                    // thread.
                    MainActivity.firstViewLayer.setColorFocusRect(success ? Color.GREEN : Color.RED);
                    MainActivity.firstViewLayer.postInvalidate();
                }
            });
        } catch (Exception e) {
            Log.e("TEST", "set focus area failed");
        }
    }

    /**
     * The modes the flash button steps through: those with an icon.
     */
    public static boolean isFlashMode(String mode) {
        // mode must not be null, since equals is called on it.
        return mode.equals(Camera.Parameters.FLASH_MODE_OFF) || mode.equals(Camera.Parameters.FLASH_MODE_ON)
                || mode.equals(Camera.Parameters.FLASH_MODE_AUTO) || mode.equals(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public static void setFlashIcon(String mode, ImageView icon, Activity activity) {
        int id = R.drawable.ic_flash_off;
        // The constant is compared against mode, so a null or unknown mode falls through to the
        // off icon.
        if (Camera.Parameters.FLASH_MODE_ON.equals(mode))
            id = R.drawable.ic_flash_on;
        else if (Camera.Parameters.FLASH_MODE_AUTO.equals(mode))
            id = R.drawable.ic_flash_auto;
        else if (Camera.Parameters.FLASH_MODE_TORCH.equals(mode))
            id = R.drawable.ic_flash_torch;
        icon.setImageDrawable(activity.getResources().getDrawable(id));
    }

    /**
     * The hold-picture-size mode turned on: off/torch only.
     */
    public static void useTorchOnlyFlash() {
        // The flag must change before setFlashButton reads it; the parameters are then applied at
        // once, so the flash changes live.
        torchOnlyFlash = true;
        setFlashButton(MainActivity.cameraParameters);
        MainActivity.camera.setParameters(MainActivity.cameraParameters);
    }

    /**
     * The hold-picture-size mode turned off: every mode of the camera.
     */
    public static void useAllFlashModes() {
        torchOnlyFlash = false;
        setFlashButton(MainActivity.cameraParameters);
        MainActivity.camera.setParameters(MainActivity.cameraParameters);
    }

    /**
     * The button shows when there is a torch (hold mode) or more than one mode to step through.
     * A mode the button can't reach from is replaced by off.
     */
    private static void setFlashButton(Camera.Parameters parameters) {
        List<String> modes = MainActivity.flashModes;
        // Hidden when the camera reports no flash modes, or only one mode outside hold mode.
        // INVISIBLE keeps the button's space in the layout.
        boolean shown = modes != null && (torchOnlyFlash ? modes.contains(Camera.Parameters.FLASH_MODE_TORCH) : modes.size() > 1);
        MainActivity.flashLayout.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        if (!shown)
            return;
        String mode = parameters.getFlashMode();
        // In torch-only mode an on or auto mode is reset too, so the button starts from off; if
        // off is unsupported, the first listed mode is used.
        if (!modes.contains(mode) || torchOnlyFlash && !Camera.Parameters.FLASH_MODE_TORCH.equals(mode))
            parameters.setFlashMode(modes.contains(Camera.Parameters.FLASH_MODE_OFF) ? Camera.Parameters.FLASH_MODE_OFF : modes.get(0));
        // The icon follows the mode actually left on the parameters.
        setFlashIcon(parameters.getFlashMode(), MainActivity.flashIcon, MainActivity.instance);
    }

    /**
     * Called on the UI thread after a frame is done, with filterBusy set. In the hold-picture-size
     * mode the picture is that frame (FilterCore's RGBA before any filter) at the preview size;
     * otherwise the camera takes a JPEG at the picture size. A failure inside the JPEG callback is
     * handled as the shutter button handles a thrown one.
     */
    public static void captureAndShare() {
        if (AppSettings.holdPictureSize) {
            // The bitmap has the sensor's orientation; sharePhoto turns it upright. The copy needs
            // rgbOutput to match the preview size exactly.
            Bitmap frame = Bitmap.createBitmap(MainActivity.previewSize.width, MainActivity.previewSize.height, Bitmap.Config.ARGB_8888);
            FilterCore.buffers.rgbOutput.copyTo(frame);
            sharePhoto(frame);
        } else {
            // Only a JPEG callback is given; no shutter or raw data is asked for.
            MainActivity.camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    try {
                        // A null result from a bad JPEG makes sharePhoto throw, and that ends in
                        // the same recovery below.
                        sharePhoto(BitmapFactory.decodeByteArray(data, 0, data.length, ShareActivity.decodeOptions));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastHelper.showToastOnMainThread(MainActivity.instance,
                                MainActivity.instance.getResources().getString(R.string.camera_first_error), Toast.LENGTH_LONG);
                        // startCamera releases the camera before opening it again.
                        MainActivity.captureInProgress = false;
                        // Both flags are cleared before the restart, so the app no longer treats a
                        // capture as running.
                        FilterCore.filterBusy = false;
                        MainActivity.instance.startCamera(MainActivity.textureView.getSurfaceTexture());
                    }
                }
            });
        }
    }

    /**
     * Turns the photo upright as the preview shows it, keeps that unfiltered in originalBitmap,
     * filters a copy into ShareView.sourceBitmap and opens the share screen on it.
     */
    private static void sharePhoto(Bitmap photo) {
        Matrix matrix = new Matrix();
        // Same turn and mirror as computePreviewMatrix, without its scale. For example, a 640x480
        // JPEG at orientation 90 becomes 480x640.
        matrix.postRotate(cameraInfo.orientation);
        if (MainActivity.frontCamera)
            matrix.postScale(-1, 1);
        Bitmap upright = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);

        // Two mutable copies: originalBitmap stays unfiltered while sourceBitmap is passed to
        // processBitmap.
        ShareActivity.originalBitmap = upright.copy(Bitmap.Config.ARGB_8888, true);
        ShareView.sourceBitmap = upright.copy(Bitmap.Config.ARGB_8888, true);
        MainActivity.cameraController.processBitmap(ShareView.sourceBitmap);
        ShareView.scaleBitmap();

        // These static fields tell ShareActivity what it is opening, so they must be set before
        // startActivity.
        ShareActivity.importMode = ShareActivity.ImportMode.SHARE;
        ShareActivity.mode = ShareActivity.Mode.CAPTURE;
        MainActivity.loadingDialog.dismiss();
        MainActivity.instance.startActivity(new Intent(MainActivity.instance, ShareActivity.class));
    }
}
