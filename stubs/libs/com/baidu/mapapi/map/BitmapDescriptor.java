// Stand-in for the Baidu map SDK: a marker icon (kept by resource id; the stand-in draws markers as dots).
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    final int resId;

    BitmapDescriptor(int resId) {
        this.resId = resId;
    }
}
