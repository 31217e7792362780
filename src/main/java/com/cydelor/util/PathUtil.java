/*
 * Builds the save path Pictures/Makeup/IMG_<timestamp>.jpg in public storage, e.g. IMG_5.jpg for
 * timestamp 5, without creating the folder.
 */
package com.cydelor.util;

import android.os.Environment;

import java.io.File;

public class PathUtil {
    /** The app's folder in the public pictures directory, the file named from the timestamp. */
    public static String getSavePath(long timestamp) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Makeup");
        return new File(dir, "IMG_" + timestamp + ".jpg").getPath();
    }
}
