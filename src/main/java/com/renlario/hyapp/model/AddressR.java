/*
 * Response whose payload is a single Address.
 */
package com.renlario.hyapp.model;

public class AddressR extends Response<Address> {
}
