/*
 * Response whose payload is an Array page of Score records.
 */
package com.renlario.hyapp.model;

public class MoeniesR extends Response<Array<Score>> {
}
