/*
 * Response whose payload is an Array page of Area records.
 */
package com.renlario.hyapp.model;

public class AreasR extends Response<Array<Area>>{
}
