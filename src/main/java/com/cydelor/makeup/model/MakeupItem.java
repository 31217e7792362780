/*
 * Describes a pack by its path and takes the last path segment as its name; it reads the pack's
 * material_pack.json through f to tell whether the pack is present.
 */
package com.cydelor.makeup.model;

import android.content.Context;

import com.cydelor.util.f;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * One makeup pack: a folder whose material_pack.json the engine reads. A relative path is a
 * bundled pack in the assets, an absolute one a downloaded pack.
 */
public class MakeupItem {
    private final f reader;
    private final String path;
    private final String name;

    public MakeupItem(Context context, String path) {
        this.reader = new f(context);
        this.path = path;
        // E.g. "makeup/pink" gives "pink", and a path without '/' is its own name.
        this.name = path.substring(path.lastIndexOf('/') + 1);
    }

    /** Whether the pack is on the device now: a download entry becomes loaded once unpacked. */
    public boolean isLoaded() {
        try (InputStream in = reader.a(path + "/material_pack.json")) {
            // The pack counts as present only if the file parses as a JSON object with an ID key;
            // a missing or malformed file counts as absent.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).has("ID");
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
