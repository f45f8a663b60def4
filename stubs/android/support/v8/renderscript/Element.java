/*
 * Stand-in for android.support.v8.renderscript.Element (see RenderScript.java): only the
 * four-bytes-a-pixel element that the blur takes.
 */
package android.support.v8.renderscript;

public class Element {

    public static Element U8_4(RenderScript rs) {
        return new Element();
    }
}
