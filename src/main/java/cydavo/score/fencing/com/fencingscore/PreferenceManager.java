/*
 * Reads integer settings by key from the app's default shared preferences, with a fallback value.
 */
package cydavo.score.fencing.com.fencingscore;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the app's settings from its default shared preferences.
 */
public class PreferenceManager {

    private SharedPreferences preferences;

    public PreferenceManager(Context context) {
        preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getIntPreference(String key, int defaultValue) {
        // Returns defaultValue when the key is absent.
        return preferences.getInt(key, defaultValue);
    }
}
