/*
 * Adapts a Google Maps MapView. The map arrives asynchronously, so googleMap stays null until
 * onMapReady, and until then marker, center, path and clear calls skip the map. Marker bundles are
 * kept in markDataMap, keyed by the Marker that addMarker returns, and clicks look them up there.
 * Every camera move reports the center, the visible bounds and the zoom to the listener. This
 * class does not override transLatLng or rTransLatLng, so coordinates pass through unchanged.
 */
package com.renlario.hyapp.view.map;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.renlario.hyapp.R;
import com.renlario.hyapp.model.LocationLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoogleMapWraper extends BaseMapWraper implements GoogleMap.OnMarkerClickListener {

    private MapView mv_map = null;
    private GoogleMap googleMap = null;
    /**
     * Entries are removed only by clear.
     */
    private Map<Object, Bundle> markDataMap = new HashMap<>();

    public GoogleMapWraper(View view, final Context context) {
        super(view, context);
        mv_map = (MapView) view;
        // The MapView needs onCreate before getMapAsync. An empty Bundle means no saved state is
        // restored.
        mv_map.onCreate(new Bundle());
        mv_map.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                GoogleMapWraper.this.googleMap = googleMap;

                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // Keeps the current camera target and applies only the default zoom.
                googleMap.moveCamera(
                        CameraUpdateFactory.newLatLngZoom(
                                new LatLng(
                                        googleMap.getCameraPosition().target.latitude,
                                        googleMap.getCameraPosition().target.longitude),
                                getDefaultZoom()));
                // My-location is enabled only when either location permission is granted, because
                // the map API throws a SecurityException otherwise.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    googleMap.setMyLocationEnabled(showMyLocation);
                }
                googleMap.setOnMarkerClickListener(GoogleMapWraper.this);
                // Fires continuously during movement, not only when the movement ends as in the
                // Baidu wrapper.
                googleMap.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        if (mapHandleListener != null) {
                            CameraPosition cp = googleMap.getCameraPosition();
                            Status s = new Status();
                            ILatLng ll = rTransLatLng(cp.target.latitude, cp.target.longitude);
                            s.latitude = ll.latitude;
                            s.longitude = ll.longitude;
                            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                            s.northeast = rTransLatLng(bounds.northeast.latitude, bounds.northeast.longitude);
                            s.southwest = rTransLatLng(bounds.southwest.latitude, bounds.southwest.longitude);
                            s.zoom = cp.zoom;
                            mapHandleListener.onStatusChanged(s);
                        }
                    }
                });
            }
        });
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

    private LatLng createLatLng(double lat, double lon) {
        ILatLng ll = transLatLng(lat, lon);
        return new LatLng(ll.latitude, ll.longitude);
    }

    @Override
    public void addDriverMark(double lat, double lon, Bundle m) {
        if (googleMap != null) {
            Marker marker = googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.mipmap.im_map_pos_car))
                    .position(createLatLng(lat, lon)));
            // A null bundle is stored as well. Markers requested before the map is ready are
            // dropped.
            markDataMap.put(marker, m);
        }
    }

    @Override
    public void setCenter(double lat, double lon, float zoom) {
        if (googleMap != null) {
            // A zoom of 0 or less moves the camera without changing its zoom.
            if (zoom > 0f) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        createLatLng(lat, lon),
                        zoom
                ));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(createLatLng(lat, lon)));
            }
        }
    }

    @Override
    public void addPath(List<LocationLog> locations) {
        // Unlike the Baidu wrapper, any number of points is drawn, as a geodesic red line.
        super.addPath(locations);
        if (googleMap != null) {
            PolylineOptions options = new PolylineOptions().geodesic(true).color(Color.RED);
            for (LocationLog l : locations)
                options.add(createLatLng(l.latitude, l.longitude));
            googleMap.addPolyline(options);
        }
    }

    @Override
    public void clear() {
        // The bundles are cleared even when the map is not ready yet.
        markDataMap.clear();
        if (googleMap != null)
            googleMap.clear();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        if (mapHandleListener != null) {
            // Passes null for a marker that is not in the map.
            mapHandleListener.onMarkerClick(markDataMap.get(marker));
        }
        return true;
    }

}
