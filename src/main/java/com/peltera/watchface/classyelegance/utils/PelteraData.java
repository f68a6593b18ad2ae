package com.peltera.watchface.classyelegance.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's data store (weather readings and when they were fetched): a SharedPreferences file
 * named by {@code name}. The key the callers pass is a placeholder and does not change where or
 * how the data is kept, so the widgets, the renderer and the weather service all read what the
 * weather service wrote.
 */
public class PelteraData {

    private final SharedPreferences dataPrefs;

    public PelteraData(Context context, String name, String key) {
        // Only name picks the file. It is opened in private mode, so every PelteraData on the same
        // name shares the same store.
        dataPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public int getInt(String key, int defaultValue) {
        return dataPrefs.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return dataPrefs.getLong(key, defaultValue);
    }

    public void putInt(String key, int value) {
        // commit writes before returning, so a read right after sees the value. Each put is its
        // own edit, so two puts are not written together.
        dataPrefs.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        dataPrefs.edit().putLong(key, value).commit();
    }
}
