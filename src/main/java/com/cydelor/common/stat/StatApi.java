/*
 * Logs usage events at info level under the StatApi tag. The context is not used, and extra values
 * are appended through the map's toString, e.g. "save {from=edit}".
 */
package com.cydelor.common.stat;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Records usage events in the log; no analytics service here.
 */
public class StatApi {
    private static final String TAG = "StatApi";

    public static void onEvent(Context context, String event) {
        Log.i(TAG, event);
    }

    public static void onEvent(Context context, String event, HashMap<String, String> values) {
        Log.i(TAG, event + " " + values);
    }
}
