// Stand-in for the Baidu map SDK: the map model behind MapView. Keeps the markers, lines and status it is
// given, and reports status changes (after each change and once the view has a size) on the main looper.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    final List<Marker> markers = new ArrayList<Marker>();
    final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    LatLng target = new LatLng(39.915, 116.404);
    float zoom = 12f;
    OnMarkerClickListener markerClickListener = null;
    private OnMapStatusChangeListener statusChangeListener = null;

    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            // All three callbacks fire together in one posted run here; the real map spreads them
            // over a gesture or animation.
            if (statusChangeListener != null) {
                MapStatus s = getMapStatus();
                statusChangeListener.onMapStatusChangeStart(s);
                statusChangeListener.onMapStatusChange(s);
                statusChangeListener.onMapStatusChangeFinish(s);
            }
        }
    };

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * This stub ignores the call, whereas the real SDK turns the my-location layer on or off.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusChangeListener = listener;
    }

    /**
     * The bounds here come from a flat pixels-per-degree scale around the centre, not from the
     * real map's projection.
     */
    public MapStatus getMapStatus() {
        double ppd = view.pixelsPerDegree();
        double dLat = view.getHeight() / 2.0 / ppd;
        double dLng = view.getWidth() / 2.0 / ppd;
        return new MapStatus(target, zoom, new LatLngBounds(
                new LatLng(target.latitude + dLat, target.longitude + dLng),
                new LatLng(target.latitude - dLat, target.longitude - dLng)));
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.status.target != null) {
            target = update.status.target;
        }
        if (!Float.isNaN(update.status.zoom)) {
            zoom = update.status.zoom;
        }
        statusChanged();
    }

    public void addOverlay(OverlayOptions options) {
        if (options instanceof MarkerOptions) {
            markers.add(new Marker((MarkerOptions) options));
        } else if (options instanceof PolylineOptions) {
            polylines.add((PolylineOptions) options);
        }
        view.invalidate();
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        view.invalidate();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<Marker>(markers);
    }

    void statusChanged() {
        view.invalidate();
        handler.removeCallbacks(report);
        handler.post(report);
    }
}
