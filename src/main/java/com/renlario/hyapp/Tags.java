/*
 * Holds constants shared across the app: a notification id, broadcast action names, string keys
 * and integer codes. It has no methods and is read only through its static fields.
 */
package com.renlario.hyapp;

public class Tags {
    /**
     * Has the same value, 1000, as CODE_LOGIN below, so these two groups are not distinct from
     * each other by value.
     */
    public static final int ID_NOTIFICATION 	= 1000;


    public static final String TAG_SECTION = "section";

    //消息交互
    public static final String ACT_CONFIGCHANGED = "ACT_CONFIGCHANGED";
    /**
     * Each action string equals its own field name, spelling included, so a sender and a receiver
     * match only when both use these constants or exactly the same text.
     */
    public static final String ACT_ORDERPAYCAHNGE = "ACT_ORDERPAYCAHNGE";
    public static final String ACT_SHOPCARTCHANGED = "ACT_SHOPCARTCHANGED";
    public static final String ACT_WX_PAY = "ACT_WX_PAY";
    public static final String ACT_USERSTATUSCHANGED = "ACT_USERSTATUSCHANGED";


    /**
     * Each key's value is its field name without the TAG_ prefix, in lower case; for example,
     * TAG_PLATFORMCONFIG is platformconfig. All the key values in this class differ from one
     * another.
     */
    public static final String TAG_URL = "url";
    public static final String TAG_CODE = "code";
    public static final String TAG_TITLE = "title";
    public static final String TAG_ID = "id";
    public static final String TAG_TYPE = "type";
    public static final String TAG_PARAM = "param";
    public static final String TAG_RECORD = "record";
    public static final String TAG_OBJECT = "object";
    public static final String TAG_ABOOLEAN = "aboolean";
    public static final String TAG_PLATFORMCONFIG = "platformconfig";
    public static final String TAG_USER = "user";
    public static final String TAG_ISCOMP = "iscomp";
    public static final String TAG_NEWS = "news";
    public static final String TAG_ORDER = "order";
    public static final String TAG_CART = "cart";
    public static final String TAG_COMP = "comp";
    public static final String TAG_DUBAN = "duban";
    public static final String TAG_MAIL = "mail";
    public static final String TAG_PRODUCT = "product";
    public static final String TAG_INDEX = "index";
    public static final String TAG_RIVER = "river";
    public static final String TAG_LOCALSTORE = "localstore";
    public static final String TAG_WISHPRODUCT = "wishproduct";
    public static final String TAG_IDS = "ids";
    public static final String TAG_ADDR = "addr";
    public static final String TAG_HANDLED = "handled";


    /**
     * These codes run consecutively from 1000 to 1021 with no gaps or repeats, so each value names
     * exactly one entry within this group.
     */
    public static final int CODE_LOGIN 				= 1000;
    public static final int CODE_COMP 				= 1001;
    public static final int CODE_SETPWD 			= 1002;
    public static final int CODE_REG 				= 1003;
    public static final int CODE_EDIT 				= 1004;
    public static final int CODE_NEW 				= 1005;
    public static final int CODE_DUBAN 				= 1006;
    public static final int CODE_ADDPHOTO 			= 1007;
    public static final int CODE_CUTPHOTO 			= 1008;
    public static final int CODE_MAIL 			    = 1009;
    public static final int CODE_SELECTRIVER 		= 1010;
    public static final int CODE_ALLRIVER 		    = 1011;
    public static final int CODE_CREATEORDER 		= 1012;
    public static final int CODE_SELADDR 		    = 1013;
    public static final int CODE_GOBUY 		        = 1014;
    public static final int CODE_GOPAY 		        = 1015;
    public static final int CODE_SELECTAREA 		= 1016;
    public static final int CODE_SELECTDEPARTURE 	= 1017;
    public static final int CODE_SELECTDESTINATION  = 1018;
    public static final int CODE_GETITEM 		    = 1019;
    public static final int CODE_FORGOTPWD 			= 1020;
    /**
     * This is the highest code so far; a new code would take 1022 to keep the run unbroken.
     */
    public static final int CODE_EMPTY              = 1021;
}
