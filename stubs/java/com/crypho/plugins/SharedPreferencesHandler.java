/*
 * Stand-in (stubs/) for the secure-storage plug-in's storage: the encrypted values of one service,
 * kept in the app's preferences file of the given name.
 */
package com.crypho.plugins;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHandler {

    private final SharedPreferences prefs;

    public SharedPreferencesHandler(String prefsName, Context context) {
        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void store(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    /** The stored value, or null. */
    public String fetch(String key) {
        return prefs.getString(key, null);
    }
}
