/*
 * Builds a face part from a JSON object, taking only its scImg and leaving the strength to the
 * caller.
 */
package com.cydelor.engine;

import org.json.JSONException;
import org.json.JSONObject;

/** One face part of a pack, read from an entry of its FacePart array. */
public class FaceEle {
    /** The part's image, relative to the pack folder's parent; empty when it has none. */
    public String scImg;
    /** The strength (0 to 1) the part is applied with, read by the engine. */
    public float shapeMax;

    public static FaceEle createByJson(String json, float shapeMax) throws JSONException {
        FaceEle ele = new FaceEle();
        // A missing scImg key yields an empty string, and text that is not a JSON object throws
        // JSONException.
        ele.scImg = new JSONObject(json).optString("scImg");
        ele.shapeMax = shapeMax;
        return ele;
    }
}
