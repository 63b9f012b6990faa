// Stand-in for the Baidu map SDK: what can be added to the map (markers and polylines).
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
