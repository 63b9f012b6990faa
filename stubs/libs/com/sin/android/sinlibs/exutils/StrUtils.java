// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): JSON to object through Gson.
package com.sin.android.sinlibs.exutils;

import com.google.gson.Gson;

public class StrUtils {

    /**
     * Null on null or malformed input.
     */
    public static <T> T Str2Obj(String json, Class<T> clazz) {
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }
}
