/*
 * Response whose payload is an Array page of PlatformService records.
 */
package com.renlario.hyapp.model;

public class PlatformServicesR extends Response<Array<PlatformService>> {
}
