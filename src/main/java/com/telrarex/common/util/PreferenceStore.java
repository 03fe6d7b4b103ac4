/*
 * Wraps one private preferences file, app_settings, with string-only get and put.
 */
package com.telrarex.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values in the app's shared preferences. A missing key reads as "".
 */
public class PreferenceStore {

    private final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // A stored empty string and a missing key read the same.
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        // apply() updates the in-memory values at once and writes them to disk in the background.
        preferences.edit().putString(key, value).apply();
    }
}
