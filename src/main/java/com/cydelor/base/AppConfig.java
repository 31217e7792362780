/*
 * Keeps the app's settings in one eagerly made instance. Each accessor reads or writes the
 * makeup_config preferences of appContext on every call, so appContext must be set before any of
 * them runs, or they fail with a NullPointerException. Writes use apply, which stores them in the
 * background.
 */
package com.cydelor.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one shared config. Values live in the SharedPreferences of appContext, so they
 * survive a restart.
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();
    private static final String KEY_ITEM = "makeup_selected_item";
    private static final String KEY_WATERMARK = "watermark_index";
    private static final String KEY_HAS_WATERMARK = "has_watermark";
    private static final String KEY_AUTO_HIDE = "auto_hide_watermark";

    /**
     * Every preference accessor goes through this context, and it starts out null.
     */
    public Context appContext;
    /** Set by the host app when its share page is installed. */
    public boolean shareEnabled = false;

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences("makeup_config", Context.MODE_PRIVATE);
    }

    public String getSavedItemPath() {
        return prefs().getString(KEY_ITEM, null);
    }

    public void saveSelectedItem(String path) {
        prefs().edit().putString(KEY_ITEM, path).apply();
    }

    public int getWatermarkIndex() {
        return prefs().getInt(KEY_WATERMARK, 0);
    }

    public void setWatermarkIndex(int index) {
        prefs().edit().putInt(KEY_WATERMARK, index).apply();
    }

    /**
     * Both flags read as true until false has been stored under their keys; the index reads 0 and
     * the saved item null when nothing is stored.
     */
    public boolean hasWatermark() {
        return prefs().getBoolean(KEY_HAS_WATERMARK, true);
    }

    public boolean shouldAutoHideWatermark() {
        return prefs().getBoolean(KEY_AUTO_HIDE, true);
    }
}
