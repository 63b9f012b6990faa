// Stand-in for Google Maps: the map model behind MapView. Keeps the markers, lines and camera it is given
// and calls the camera move listener after each camera change.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final MapView view;
    final List<Marker> markers = new ArrayList<Marker>();
    final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2f;
    OnMarkerClickListener markerClickListener = null;
    private OnCameraMoveListener cameraMoveListener = null;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void setMapType(int type) {
    }

    /**
     * Ignored here; the SDK's map throws SecurityException without location permission.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        cameraMoved();
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    /**
     * Degrees map linearly to pixels on both axes, unlike the SDK's Mercator projection, so the
     * region is a fixed-degree box at any latitude.
     */
    public Projection getProjection() {
        double ppd = view.pixelsPerDegree();
        double dLat = view.getHeight() / 2.0 / ppd;
        double dLng = view.getWidth() / 2.0 / ppd;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(target.latitude - dLat, target.longitude - dLng),
                new LatLng(target.latitude + dLat, target.longitude + dLng))));
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        view.invalidate();
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    /**
     * Not part of the SDK's GoogleMap.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    void cameraMoved() {
        view.invalidate();
        if (cameraMoveListener != null) {
            cameraMoveListener.onCameraMove();
        }
    }
}
