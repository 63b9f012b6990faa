/*
 * A mutable latitude and longitude pair. getWgLat, getWgLon and their setters are only aliases for
 * the public fields.
 */
package com.renlario.hyapp.view.map;

public class ILatLng {

    public double latitude;
    public double longitude;

    public ILatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getWgLat() {
        return latitude;
    }

    public void setWgLat(double wgLat) {
        this.latitude = wgLat;
    }

    public double getWgLon() {
        return longitude;
    }

    public void setWgLon(double wgLon) {
        this.longitude = wgLon;
    }

}
