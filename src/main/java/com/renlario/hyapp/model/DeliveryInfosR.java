package com.renlario.hyapp.model;

/**
 * Response whose payload is an Array page of DeliveryInfo records.
 */
public class DeliveryInfosR extends Response<Array<DeliveryInfo>> {
}
