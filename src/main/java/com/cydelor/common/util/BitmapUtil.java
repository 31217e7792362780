/*
 * Loads a picture from a Uri in two passes: the first reads only its size, the second decodes at a
 * power-of-two sample, and the result is then scaled down to fit the bounds.
 */
package com.cydelor.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class BitmapUtil {
    /**
     * Decodes a file or content Uri into a mutable bitmap no larger than maxWidth x maxHeight,
     * keeping its aspect. Returns null when the Uri can't be read as an image.
     */
    public static Bitmap decodeBitmap(Uri uri, Context context, int maxWidth, int maxHeight) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            decode(uri, context, options);
            // A stream that is not an image leaves no positive size, so it is rejected before the
            // real decode.
            if (options.outWidth <= 0 || options.outHeight <= 0) return null;
            options.inSampleSize = 1;
            // Doubles the sample while halving once more would still leave either side at or above
            // its bound, so the decode never falls below the target; e.g. 4000x3000 into 1024x1024
            // stops at 2 and decodes 2000x1500.
            while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                    || options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = decode(uri, context, options);
            if (bitmap == null) return null;
            // For 2000x1500 into 1024x1024 the scale is min(0.512, 0.683) = 0.512, giving
            // 1024x768; a decode already inside the bounds is returned as it is.
            float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
            if (scale >= 1) return bitmap;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                    Math.round(bitmap.getHeight() * scale), true);
            // The larger decode is freed at once, since only the scaled copy is returned.
            bitmap.recycle();
            return scaled;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private static Bitmap decode(Uri uri, Context context, BitmapFactory.Options options) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }
}
