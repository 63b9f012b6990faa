/*
 * Wraps Context.getPackageName() to give the running app's package name.
 */
package com.renlario.hyapp.utils;

import android.content.Context;

/**
 * app通用类
 */

public class AppUtils {

    /**
     获取App包名
     */
    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

}
