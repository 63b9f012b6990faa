/*
 * Fixes the reply payload to one Shipper so Gson can parse application replies.
 */
package com.renlario.hyapp.model;

public class ShipperApplyR extends Response<Shipper> {
}
