/*
 * Stand-in for ScriptC's API-level gate (part of the RenderScript stand-in in stubs/): scripts may
 * be created, and RsRuntimeShadow runs them.
 */
package renderscript;

import android.renderscript.ScriptC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ScriptC.class)
public class ScriptCShadow {
    /**
     * The body is empty, so creating a ScriptC never throws here, whereas the platform's check
     * throws when ScriptC is unsupported for the app.
     */
    @Implementation
    protected static void throwExceptionIfScriptCUnsupported() {
    }
}
