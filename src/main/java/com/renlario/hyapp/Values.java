/*
 * Holds app-wide settings: final build flags and app identity, plus non-final static fields such
 * as ids, language, coordinate type and the default map view, which other code may reassign at
 * runtime.
 */
package com.renlario.hyapp;

public class Values {
    public static final boolean DEBUG				= false;
    public static final boolean RELEASE				= true;		//正式环境

    public static final String Ver                 = "0.3.2";
    public static final String PLATFORM             = "android";
    public static final String APPID                = "1487135488690";
    public static final String AppLabel             = "hxhy";
    public static String WXPAYAPPID                 = "YOUR_WXPAY_APPID";  // 微信支付的appid
    public static String MAIN_LANG                  = "zh_CN";
    public static String XFAPPID                    = "YOUR_XF_APPID";
    public static String COORDTYPE                  = "gcj02";//WGS84,gcj02,bd09,bd09II

    /**
     * Null until some code assigns it, so readers must handle the null case.
     */
    public static String LastVer                    = null;
    public static double MAP_DEFAULT_LAT            = 25.062451;
    public static double MAP_DEFAULT_LNG            = 102.726531;
    public static float MAP_DEFAULT_ZOOM            = 12;

}
