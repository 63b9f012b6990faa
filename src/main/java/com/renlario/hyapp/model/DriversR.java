/*
 * Response whose payload is an Array page of Driver records.
 */
package com.renlario.hyapp.model;

public class DriversR extends Response<Array<Driver>>{
}
