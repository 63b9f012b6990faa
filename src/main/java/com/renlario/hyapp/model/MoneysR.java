/*
 * Response whose payload is an Array page of Money records.
 */
package com.renlario.hyapp.model;

public class MoneysR extends Response<Array<Money>> {
}
