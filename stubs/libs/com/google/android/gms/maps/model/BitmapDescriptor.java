// Stand-in for Google Maps: a marker icon (kept by resource id; the stand-in draws markers as dots).
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
