package com.dalvovik.dalvovik.Utilities;

import android.graphics.Bitmap;

public class BitmapConverter {

    /**
     * Returns an ARGB_8888 copy of the bitmap, four bytes a pixel, whatever its own config.
     */
    public static Bitmap RGB565toARGB888(Bitmap img) {
        return img.copy(Bitmap.Config.ARGB_8888, true);
    }
}
