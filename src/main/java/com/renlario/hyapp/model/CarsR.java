/*
 * Response whose payload is an Array page of Car records.
 */
package com.renlario.hyapp.model;

public class CarsR extends Response<Array<Car>> {
}
