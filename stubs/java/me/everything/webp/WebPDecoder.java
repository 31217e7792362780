/*
 * Stand-in for the WebP decoding library (me.everything.webp), which no package registry serves.
 * It hands the bytes on to Android's own decoder, which reads WebP.
 */
package me.everything.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class WebPDecoder {
    private static final WebPDecoder INSTANCE = new WebPDecoder();

    public static WebPDecoder getInstance() {
        return INSTANCE;
    }

    public Bitmap decodeWebP(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
