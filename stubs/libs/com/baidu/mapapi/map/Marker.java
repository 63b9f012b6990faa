// Stand-in for the Baidu map SDK: a marker on the map.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker {
    private final Bundle extraInfo;
    private final LatLng position;

    Marker(MarkerOptions options) {
        this.extraInfo = options.extraInfo;
        this.position = options.position;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public LatLng getPosition() {
        return position;
    }
}
