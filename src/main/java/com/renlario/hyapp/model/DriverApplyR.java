/*
 * Response whose payload is a single Driver application.
 */
package com.renlario.hyapp.model;

public class DriverApplyR extends Response<Driver> {
}
