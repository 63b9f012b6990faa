/*
 * Response whose payload is an Array page of BankCard records.
 */
package com.renlario.hyapp.model;

public class BankCardsR extends Response<Array<BankCard>> {
}
