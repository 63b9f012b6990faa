/*
 * Fixes the reply payload to one WxPrePay so Gson can parse it.
 */
package com.renlario.hyapp.model;

public class WxPrePayRes extends Response<WxPrePay> {
}
