/*
 * Stand-in for android.support.v8.renderscript.Allocation (see RenderScript.java): the ARGB pixels
 * of a bitmap, copied in when it is created and out by copyTo.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {

    public enum MipmapControl {
        MIPMAP_NONE
    }

    public static final int USAGE_GRAPHICS_TEXTURE = 0x0002;

    final int width;
    final int height;
    final int[] pixels;

    private Allocation(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        return new Allocation(bitmap);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap, MipmapControl mips, int usage) {
        return new Allocation(bitmap);
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public void destroy() {
    }
}
