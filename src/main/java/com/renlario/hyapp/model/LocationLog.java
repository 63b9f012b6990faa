/*
 * One recorded position: longitude and latitude plus the base fields.
 */
package com.renlario.hyapp.model;

public class LocationLog extends BaseModel {
    public double longitude;
    public double latitude;
}
