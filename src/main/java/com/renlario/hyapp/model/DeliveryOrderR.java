/*
 * Response whose payload is a single DeliveryOrder.
 */
package com.renlario.hyapp.model;

public class DeliveryOrderR extends Response<DeliveryOrder>{
}
