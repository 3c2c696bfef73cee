/*
 * Stand-in for the device's GPU driver as OpenGL ES 1.0 reports it: Robolectric has no GL, so
 * glGetIntegerv answers GL_MAX_TEXTURE_SIZE with a common GPU's 4096.
 */
package gl;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES10.class)
public class ShadowGLES10 {
    public static final int MAX_TEXTURE_SIZE = 4096;

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        // Other pnames leave params unwritten, unlike a real driver.
        if (pname == GLES10.GL_MAX_TEXTURE_SIZE) {
            params[offset] = MAX_TEXTURE_SIZE;
        }
    }
}
