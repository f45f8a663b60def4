/*
 * Stand-in for the support library's android.support.v8.renderscript.RenderScript, which shipped
 * with the SDK's build tools and is not served by any registry. The context holds nothing: the
 * blur in ScriptIntrinsicBlur runs on the CPU in plain Java.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
