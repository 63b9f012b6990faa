/*
 * Holds prepay parameters for an app payment, as parsed from a server reply.
 */
package com.renlario.hyapp.model;

import com.google.gson.annotations.SerializedName;

public class WxPrePay extends BaseModel {

    public String appid = "WX_APP_ID";
    public String partnerid = "WX_PARTNER_ID";
    public String prepayid = "WX_APP_ID";
    public String noncestr = "WX_APP_ID";
    public String timestamp = "";
    /**
     * package is a Java keyword, so Gson maps that JSON key onto xpackage.
     */
    @SerializedName("package")
    public String xpackage = "";
    public String sign = "";
}
