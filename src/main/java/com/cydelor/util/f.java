/*
 * Chooses a pack file's source by the path's first character: a leading separator opens it from
 * the file system, while e.g. "makeup/pink/material_pack.json" opens an asset. The caller must
 * close the stream.
 */
package com.cydelor.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a pack file: an absolute path from the file system (downloaded packs), any other path
 * from the app's assets (bundled packs).
 */
public class f {
    private final Context context;

    public f(Context context) {
        this.context = context;
    }

    public InputStream a(String path) throws IOException {
        return path.startsWith(File.separator) ? new FileInputStream(path) : context.getAssets().open(path);
    }
}
