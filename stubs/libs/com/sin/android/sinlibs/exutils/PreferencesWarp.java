// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): keeps objects as JSON (Gson) under a
// key in the given SharedPreferences.
package com.sin.android.sinlibs.exutils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

public class PreferencesWarp {

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public PreferencesWarp(Context ctx, SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Null when the key is absent or its JSON does not parse.
     */
    public <T> T getObj(String key, Class<T> clazz) {
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            Log.w("PreferencesWarp", "cannot read " + key, e);
            return null;
        }
    }

    /**
     * A null value removes the key.
     */
    public void setObj(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, gson.toJson(value));
        }
        editor.commit();
    }
}
