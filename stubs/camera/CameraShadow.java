/*
 * Stand-in for the camera's picture: Robolectric's ShadowCamera, whose takePicture hands
 * the JPEG callback the last preview frame delivered, as the sensor saw it.
 */
package camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

import renderscript.YuvToRgbKernel;

@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
    @RealObject
    private Camera camera;
    private byte[] lastFrame;

    /** As the camera service does, refuses an id the device doesn't list. */
    @Implementation
    protected static Camera open(int cameraId) {
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras())
            throw new RuntimeException("Fail to connect to camera service");
        return ShadowCamera.open(cameraId);
    }

    @Override
    public void invokePreviewCallback(byte[] data) {
        lastFrame = data.clone();
        super.invokePreviewCallback(data);
    }

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (lastFrame == null || jpeg == null) {
            super.takePicture(shutter, raw, jpeg);
            return;
        }
        // Unlike a real Camera, which captures a new image at the picture size set in its
        // parameters, this stub encodes the last preview frame at the preview size.
        super.takePicture(shutter, raw, null);
        // YuvImage.compressToJpeg writes nothing here, so the NV21 frame goes through a Bitmap.
        Camera.Size size = getParameters().getPreviewSize();
        int[] px = new int[size.width * size.height];
        for (int i = 0; i < px.length; i++)
            px[i] = YuvToRgbKernel.argb(lastFrame, size.width, size.height, i % size.width, i / size.width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        jpeg.onPictureTaken(out.toByteArray(), camera);
    }
}
