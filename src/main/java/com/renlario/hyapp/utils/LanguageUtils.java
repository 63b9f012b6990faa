/*
 * Maps the device's default language onto one of the app's supported locales and applies it to a
 * context's resources, recording the device language in the local store.
 */
package com.renlario.hyapp.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.renlario.hyapp.model.LocalStore;

import java.util.Locale;

public class LanguageUtils {

    private static String[] languages = {"zh-rCN", "en", "kh", "lo", "my", "th", "vi"};

    /**
     * Returns only the language code, such as en, without the country.
     */
    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * 设置app的语言为本地的语言
     *
     * @param ctx
     */
    public static void setSystemLanguage(Context ctx, LocalStore store) {
        Resources resources = ctx.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        String lang = Locale.getDefault().getLanguage();

        Locale locale;
        // en and kh both map to English; lo, my, th and vi get their own locale; anything else,
        // including zh, falls back to simplified Chinese.
        switch (lang) {
            case "en":
                locale = Locale.ENGLISH;  //英语
                break;
            case "kh":
                locale = Locale.ENGLISH;  //柬埔寨 留作扩展
                break;
            case "lo":
                locale = new Locale("lo"); //老挝
                break;
            case "my":
                locale = new Locale("my"); //缅甸
                break;
            case "th":
                locale = new Locale("th"); //泰国
                break;
            case "vi":
                locale = new Locale("vi"); //越南
                break;
            default:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;

        }

        // Stores the raw device language, not the chosen locale: a device set to fr shows Chinese
        // text while lang stays fr.
        store.lang = Locale.getDefault().getLanguage();
        // 应用语言
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
        resources.updateConfiguration(config, dm);
    }

}
