/*
 * Drives the app under Robolectric as a device would. installCameras registers shadow cameras, and
 * launch runs the splash screen and builds MainActivity from the intent that screen started. The
 * TextureViews are then handed surfaces, and frames feeds the camera's preview callback with NV21
 * bytes built from the static picture. waitFor and idle pump the main looper while background work
 * finishes, so each step that expects the app to react is followed by one of them. picture and
 * controller are shared state set by launch, so launch must run before frames or comeBack.
 * screenshot rebuilds the screen from the app's own output allocation.
 */
package com.alreno.filtercamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

import com.alreno.filtercamera.core.FilterCore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a device and Android would play it: starts the launcher, follows it into
 * the camera screen, gives the TextureViews their SurfaceTexture and plays the camera with preview
 * frames made from a picture.
 */
public final class AppHost {
    /**
     * Also the size each camera previews at by default and the size of defaultPicture.
     */
    public static final int PREVIEW_WIDTH = 320, PREVIEW_HEIGHT = 240;

    /**
     * Read by frames on every delivery; launch replaces it.
     */
    public static Bitmap picture;
    public static ActivityController<MainActivity> controller;

    private AppHost() {
    }

    /** A picture of its own: four coloured quarters and a white disc, so filters have edges to work on. */
    public static Bitmap defaultPicture() {
        Bitmap b = Bitmap.createBitmap(PREVIEW_WIDTH, PREVIEW_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        android.graphics.Paint p = new android.graphics.Paint();
        int[] colours = {Color.rgb(200, 40, 40), Color.rgb(40, 160, 60), Color.rgb(40, 60, 200), Color.rgb(220, 200, 60)};
        for (int i = 0; i < 4; i++) {
            p.setColor(colours[i]);
            // i % 2 picks the column and i / 2 the row: i = 0 is top-left, 3 bottom-right, each
            // quarter 160x120.
            c.drawRect((i % 2) * PREVIEW_WIDTH / 2f, (i / 2) * PREVIEW_HEIGHT / 2f, (i % 2 + 1) * PREVIEW_WIDTH / 2f, (i / 2 + 1) * PREVIEW_HEIGHT / 2f, p);
        }
        p.setColor(Color.WHITE);
        // Radius 240 / 5 = 48, centred at (160, 120), so the disc crosses all four quarters.
        c.drawCircle(PREVIEW_WIDTH / 2f, PREVIEW_HEIGHT / 2f, PREVIEW_HEIGHT / 5f, p);
        return b;
    }

    /** The device's cameras: a back one, and a front one when asked; each supports a few sizes and flash modes. */
    public static void installCameras(boolean withFront) {
        // Cleared first, so calling this again does not keep earlier ids.
        ShadowCamera.clearCameraInfo();
        // Both cameras are turned (90 and 270), so the app swaps the frame's sides for each.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        if (withFront) addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // The camera is opened only to store parameters in the shadow and released again, so the
        // app can open it itself.
        Camera camera = Camera.open(id);
        Camera.Parameters p = camera.getParameters();
        ShadowCamera.ShadowParameters sp = shadowOf(p);
        sp.addSupportedPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
        // A second, smaller size lets pickDefaultPreviewSize choose; 320x240 is the nearer to
        // 640x480.
        sp.addSupportedPreviewSize(176, 144);
        p.setPreviewSize(PREVIEW_WIDTH, PREVIEW_HEIGHT);
        // Picture sizes go in as the raw picture-size-values entry that getSupportedPictureSizes
        // parses.
        p.set("picture-size-values", "640x480,320x240");
        p.setPictureSize(640, 480);
        // Only the back camera lists flash modes, so the app has a flash button to show there.
        if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            sp.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON,
                    Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_TORCH);
            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        // Both modes are listed, so open picks continuous picture and setFocusArea can switch to
        // auto; one focus area lets setFocusAreas run.
        sp.setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        sp.setMaxNumFocusAreas(1);
        // Zoom support is also set as raw parameter entries.
        p.set("zoom-supported", "true");
        p.set("max-zoom", 30);
        camera.setParameters(p);
        camera.release();
    }

    /**
     * Starts the app as on a device that it measured fast at an earlier launch, so that no speed
     * check restarts the camera midway through a test.
     */
    public static MainActivity start(Bitmap picture) {
        // commit writes synchronously, so the values are stored before the app reads them at
        // launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", 0).edit()
                .putBoolean("store device power info", true).putBoolean("device power", true).commit();
        return launch(picture);
    }

    /** Starts the app from its launcher and returns the camera screen, showing frames of the picture. */
    public static MainActivity launch(Bitmap picture) {
        AppHost.picture = picture;
        // Cameras are installed only when none are registered, so a test may install its own set
        // first.
        if (Camera.getNumberOfCameras() == 0) installCameras(true);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Runs the main looper past the splash animation so the splash starts the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash.get().animationDuration + 100));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        // The splash is torn down before MainActivity is built from the exact intent it started.
        splash.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        // Surfaces are handed over only after the app's filter setup is done.
        waitFor(() -> FilterCore.filtersReady);
        resurface(main);
        // Two frames pass through the pipeline before the test acts.
        frames(2);
        return main;
    }

    /** Gives the screen's (new) views their surfaces and waits until the camera previews into them. */
    public static void resurface(Activity activity) {
        giveSurfaces(activity);
        // The camera must be open and previewing before frames, which reads MainActivity.camera.
        waitFor(() -> FilterCore.buffersReady && MainActivity.camera != null && shadowOf(MainActivity.camera).isPreviewing());
    }

    /** The user comes back to the camera screen from another screen or app. */
    public static void comeBack(Activity activity) {
        // The lifecycle the system runs on return; the views get surfaces again afterwards.
        controller.pause().stop().restart().start().resume();
        idle();
        resurface(activity);
    }

    /** Hands each TextureView of the screen its SurfaceTexture, as the window's compositor does. */
    public static void giveSurfaces(Activity activity) {
        for (TextureView view : new TextureView[]{MainActivity.textureView, MainActivity.filteredViewLayer}) {
            // The SurfaceTexture is set, then the listener is called by hand with the laid-out
            // size, as the system does once a surface is available; both views must already have a
            // listener.
            SurfaceTexture texture = new SurfaceTexture(0);
            view.setSurfaceTexture(texture);
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
        idle();
    }

    /** NV21 of the picture at the camera's preview size (BT.601, as a camera sensor gives it). */
    public static byte[] nv21(Bitmap source, int w, int h) {
        // Scaled to the camera's preview size so the byte count matches what the app expects for a
        // frame.
        Bitmap b = Bitmap.createScaledBitmap(source, w, h, true);
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        // NV21 is a full Y plane of w*h bytes followed by interleaved V,U pairs at half
        // resolution; 320x240 gives 76800 + 38400 = 115200 bytes.
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x], r = Color.red(c), g = Color.green(c), bl = Color.blue(c);
                // Studio-range luma 16 to 235: white gives ((220 x 255 + 128) >> 8) + 16 = 219 +
                // 16 = 235.
                out[y * w + x] = (byte) clamp(((66 * r + 129 * g + 25 * bl + 128) >> 8) + 16);
                // One chroma pair per 2x2 block, taken from its top-left pixel.
                if ((x & 1) == 0 && (y & 1) == 0) {
                    // Each chroma row holds w bytes (w/2 pairs) and x is even, so the pair for x
                    // sits at byte x; for x = 4, y = 2 that is w*h + w + 4.
                    int o = w * h + (y / 2) * w + x;
                    // V comes before U, which makes this NV21 and not NV12; for white both are
                    // 128, meaning no colour.
                    out[o] = (byte) clamp(((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128);
                    out[o + 1] = (byte) clamp(((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    /** Delivers n preview frames of the picture and lets the app filter and show each. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            // The size is read from the camera on each frame, so a size change made by the app is
            // followed.
            Camera.Size size = MainActivity.camera.getParameters().getPreviewSize();
            shadowOf(MainActivity.camera).invokePreviewCallback(nv21(picture, size.width, size.height));
            // A released camera also ends the wait, so a frame that stops the camera does not time
            // out.
            waitFor(() -> MainActivity.cameraController.frameDone || MainActivity.camera == null);
        }
    }

    /** Runs the main looper until the condition holds, letting background tasks finish meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        // One minute on the wall clock; after that the test fails with an AssertionError.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // Posted work runs first, then the sleep gives background threads time to finish.
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs whatever was posted once the condition came true.
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last frame the app sent to the preview surface. */
    public static Bitmap shownFrame() {
        android.renderscript.Allocation a = FilterCore.outputAllocation;
        // Sized from the allocation itself, which need not match the view.
        Bitmap b = Bitmap.createBitmap(a.getType().getX(), a.getType().getY(), Bitmap.Config.ARGB_8888);
        a.copyTo(b);
        return b;
    }

    /** The window as drawn, with the last shown frame where the preview view is. */
    public static Bitmap screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        View preview = MainActivity.filteredViewLayer;
        if (preview != null && preview.isShown()) {
            int[] at = new int[2];
            preview.getLocationInWindow(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            canvas.clipRect(0, 0, preview.getWidth(), preview.getHeight());
            Bitmap frame = shownFrame();
            android.graphics.Matrix m = new android.graphics.Matrix();
            // The frame is stretched over the view as a TextureView stretches its buffer, then the
            // view's own transform is applied after it, the same order the view draws in.
            m.setScale(preview.getWidth() / (float) frame.getWidth(), preview.getHeight() / (float) frame.getHeight());
            m.postConcat(((TextureView) preview).getTransform(null));
            canvas.drawBitmap(frame, m, null);
            canvas.restore();
            // the views stacked above the preview
            android.view.ViewGroup parent = (android.view.ViewGroup) preview.getParent();
            // Children after the preview in their parent draw above it; root.draw already drew
            // them, but the frame painted over them, so they are drawn again.
            for (int i = parent.indexOfChild(preview) + 1; i < parent.getChildCount(); i++) {
                View above = parent.getChildAt(i);
                // Invisible and gone children are skipped.
                if (above.getVisibility() != View.VISIBLE) continue;
                above.getLocationInWindow(at);
                canvas.save();
                canvas.translate(at[0], at[1]);
                above.draw(canvas);
                canvas.restore();
            }
        }
        return shot;
    }

    /** Lets the display draw the window for the given time, a frame each 16 ms, so view animations (the drawer's slide) run. */
    public static void drawFrames(Activity activity, int millis) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // For example, 600 ms gives 38 frames, at t = 0, 16, …, 592.
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    /** A touch event with one pointer per point, times in ms from t. */
    public static void touch(View v, long t, long at, int action, float... xy) {
        // xy holds x,y pairs; an odd trailing value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down time t and event time t + at; for a second finger the caller must encode the
        // pointer index in action, as MotionEvent requires.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
