/*
 * Response whose payload is a single InfoBid.
 */
package com.renlario.hyapp.model;

public class InfoBidR extends Response<InfoBid> {
}
