/*
 * Response whose payload is a single PayRequest.
 */
package com.renlario.hyapp.model;

public class PayRequestR extends Response<PayRequest> {
}
