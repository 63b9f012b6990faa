/*
 * Base for map wrappers. It holds the root view, the context, the listener and defaults from
 * Values, and offers empty drawing and lifecycle hooks for subclasses to override. The convenience
 * overloads all funnel into the three-argument addDriverMark and setCenter, so a subclass only
 * needs to override those two. transLatLng and rTransLatLng default to identity, and the Status
 * and MapHandleListener types define what subclasses report.
 */
package com.renlario.hyapp.view.map;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.renlario.hyapp.Values;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.LocationLog;

import java.util.List;

public abstract class BaseMapWraper {
    protected View rootView = null;
    /**
     * Read by subclasses when they enable the my-location layer.
     */
    protected boolean showMyLocation = false;

    protected Context context;

    public BaseMapWraper(View view, Context context) {
        this.rootView = view;
        this.context = context;
    }

    public float getDefaultZoom() {
        return Values.MAP_DEFAULT_ZOOM;
    }

    public double getDefualtLongitude() {
        return Values.MAP_DEFAULT_LNG;
    }

    public double getDefualtLatitude() {
        return Values.MAP_DEFAULT_LAT;
    }

    public View getRootView() {
        return rootView;
    }

    protected MapHandleListener mapHandleListener = null;

    public MapHandleListener getMapHandleListener() {
        return mapHandleListener;
    }

    public void setMapHandleListener(MapHandleListener mapHandleListener) {
        this.mapHandleListener = mapHandleListener;
    }

    public void addDriverMark(Address address) {
        // A null address is ignored, and the marker gets no bundle.
        if (address != null) {
            this.addDriverMark(address.latitude, address.longitude, null);
        }
    }

    public void addDriverMark(double latitude, double longitude) {
        this.addDriverMark(latitude, longitude, null);
    }

    public void addDriverMark(double latitude, double longitude, Bundle b) {
    }

    public void setCenter(double latitude, double longitude) {
        // 0f asks the subclasses shown to keep the current zoom.
        this.setCenter(latitude, longitude, 0f);
    }

    public void setCenter(double latitude, double longitude, float zoom) {
    }

    public void addPath(List<LocationLog> locations) {
    }

    public void clear() {
    }

    public void onDestroy() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Identity conversion that returns a new object on each call. rTransLatLng below mirrors it.
     */
    public ILatLng transLatLng(double latitude, double longitude) {
        return new ILatLng(latitude, longitude);
    }

    public ILatLng rTransLatLng(double latitude, double longitude) {
        return new ILatLng(latitude, longitude);
    }

    /**
     * An inner class, so each instance belongs to a wrapper. Subclasses create it inside their
     * callbacks.
     */
    public class Status {
        public double latitude, longitude;
        public ILatLng northeast, southwest;
        public float zoom;
    }

    public interface MapHandleListener {
        void onStatusChanged(Status status);

        /**
         * Receives the Bundle given to addDriverMark, which may be null.
         */
        void onMarkerClick(Bundle extraInfo);
    }

}
