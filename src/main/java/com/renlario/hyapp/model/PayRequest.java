/*
 * Payment redirect target; the JSON key "goto" maps to gotourl because goto is a reserved word in
 * Java.
 */
package com.renlario.hyapp.model;

import com.google.gson.annotations.SerializedName;

public class PayRequest {
    @SerializedName("goto")
    public String gotourl;
}
