/*
 * Adapts a Baidu MapView to BaseMapWraper. Incoming positions are converted with
 * PositionUtil.Gps84_To_bd09 before drawing. Positions the map reports are converted back with
 * bd09_To_Gps84 before they reach the MapHandleListener. The constructor wires marker clicks and
 * status callbacks and applies the default zoom. Lifecycle calls are forwarded to the MapView, and
 * each marker keeps its Bundle as extra info for onMarkerClick.
 */
package com.renlario.hyapp.view.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.renlario.hyapp.R;
import com.renlario.hyapp.model.LocationLog;

import java.util.ArrayList;
import java.util.List;

public class BaiduMapWraper extends BaseMapWraper implements BaiduMap.OnMarkerClickListener {

    private MapView mv_map = null;
    private BaiduMap mBaiduMap = null;

    public BaiduMapWraper(View view, Context context) {
        super(view, context);
        mv_map = (MapView) view;
        mBaiduMap = mv_map.getMap();
        mBaiduMap.setOnMarkerClickListener(this);
        // showMyLocation is read only here, so changing it after construction has no effect on
        // this map.
        mBaiduMap.setMyLocationEnabled(showMyLocation);
        mBaiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {


            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                // Reports only when a gesture or animation finishes. It passes the center, the
                // northeast and southwest corners, and the zoom, each converted back through
                // rTransLatLng.
                if (mapHandleListener != null) {
                    Status s = new Status();
                    ILatLng ll = rTransLatLng(mapStatus.target.latitude, mapStatus.target.longitude);
                    s.latitude = ll.latitude;
                    s.longitude = ll.longitude;
                    s.northeast = rTransLatLng(mapStatus.bound.northeast.latitude, mapStatus.bound.northeast.longitude);
                    s.southwest = rTransLatLng(mapStatus.bound.southwest.latitude, mapStatus.bound.southwest.longitude);
                    s.zoom = mapStatus.zoom;
                    mapHandleListener.onStatusChanged(s);
                }
            }
        });
        // Sets only the zoom and leaves the target at the map's own default.
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(this.getDefaultZoom()).build());
        mBaiduMap.setMapStatus(msu);

    }

    @Override
    public void addDriverMark(double lat, double lon, Bundle b) {
        LatLng point = trans2LatLng(lat, lon);
        BitmapDescriptor bd = BitmapDescriptorFactory
                .fromResource(R.mipmap.im_map_pos_car);
        OverlayOptions option = new MarkerOptions().extraInfo(b)
                .position(point).icon(bd);

        // The map is fetched again from the view before the overlay is added.
        mBaiduMap = mv_map.getMap();
        mBaiduMap.addOverlay(option);
    }

    @Override
    public void setCenter(double lat, double lon, float zoom) {

        LatLng point = trans2LatLng(lat, lon);
        // A zoom of 0 or less keeps the current zoom. The two-argument setCenter passes 0f.
        MapStatusUpdate msu = MapStatusUpdateFactory.newMapStatus(
                zoom > 0f ? new MapStatus.Builder().target(point).zoom(zoom).build()
                        : new MapStatus.Builder().target(point).build()
        );

        mBaiduMap.setMapStatus(msu);
    }

    @Override
    public void addPath(List<LocationLog> locations) {
        // Draws only for more than two points, so a two-point path draws nothing.
        if (locations.size() > 2) {
            List<LatLng> pts = new ArrayList<>();
            for (LocationLog l : locations)
                pts.add(trans2LatLng(l.latitude, l.longitude));


            OverlayOptions option = new PolylineOptions()
                    .points(pts)
                    .width(10)
                    .color(Color.RED)
                    .dottedLine(true);
            mBaiduMap.addOverlay(option);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mv_map.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mv_map.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mv_map.onResume();
    }

    @Override
    public void clear() {
        mBaiduMap.clear();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (mapHandleListener != null) {
            mapHandleListener.onMarkerClick(marker.getExtraInfo());
        }
        // Returns true whether or not a listener is set.
        return true;
    }

    @Override
    public ILatLng transLatLng(double latitude, double longitude) {
        return PositionUtil.Gps84_To_bd09(latitude, longitude);
    }

    @Override
    public ILatLng rTransLatLng(double latitude, double longitude) {
        return PositionUtil.bd09_To_Gps84(latitude, longitude);
    }

    private LatLng trans2LatLng(double latitude, double longitude) {
        ILatLng point = transLatLng(latitude, longitude);
        // getWgLat and getWgLon simply return the converted latitude and longitude.
        return new LatLng(point.getWgLat(), point.getWgLon());
    }
}
