/*
 * Response whose payload is an Array page of DeliveryOrder records.
 */
package com.renlario.hyapp.model;

public class DeliveryOrdersR extends Response<Array<DeliveryOrder>> {
}
