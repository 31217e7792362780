/*
 * Registers photos saved under the app's pictures folder with the media store; prepare creates
 * that folder first.
 */
package com.cydelor.common.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore.Images;

import com.cydelor.util.PathUtil;

import java.io.File;

public class MediaStoreUtil {
    /** Makes the folder that saved photos go to. */
    public static void prepare() {
        // Timestamp 0 only yields a path inside the save folder, and that path's parent is the
        // folder created.
        new File(PathUtil.getSavePath(0)).getParentFile().mkdirs();
    }

    /** Adds a saved JPEG to the media store; a fileSize of 0 takes the file's own length. */
    public static Uri insertImage(String path, long dateTaken, int orientation, long fileSize,
                                  Location location, ContentResolver resolver) {
        File file = new File(path);
        ContentValues values = new ContentValues();
        values.put(Images.Media.TITLE, file.getName());
        values.put(Images.Media.DISPLAY_NAME, file.getName());
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.Media.DATE_TAKEN, dateTaken);
        values.put(Images.Media.ORIENTATION, orientation);
        values.put(Images.Media.SIZE, fileSize > 0 ? fileSize : file.length());
        // E.g. .../Pictures/Makeup/IMG_5.jpg is filed under Pictures/Makeup on API 29 and up, and
        // by its full path below that.
        if (Build.VERSION.SDK_INT >= 29) {
            // Since Android 10 the store takes the folder, not the path.
            values.put(Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + file.getParentFile().getName());
        } else {
            values.put(Images.Media.DATA, path);
        }
        // Coordinates are added only when a location is given.
        if (location != null) {
            values.put(Images.Media.LATITUDE, location.getLatitude());
            values.put(Images.Media.LONGITUDE, location.getLongitude());
        }
        // Returns the Uri of the new media row, through which callers reach the image.
        return resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
