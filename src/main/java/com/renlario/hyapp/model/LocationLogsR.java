/*
 * Response whose payload is an Array page of LocationLog entries.
 */
package com.renlario.hyapp.model;

public class LocationLogsR extends Response<Array<LocationLog>> {
}
