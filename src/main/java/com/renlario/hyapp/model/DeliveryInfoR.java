package com.renlario.hyapp.model;

/**
 * Response whose payload is a single DeliveryInfo.
 */
public class DeliveryInfoR extends Response<DeliveryInfo> {
}
