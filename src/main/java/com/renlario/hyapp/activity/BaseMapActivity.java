/*
 * Hosts a map wrapper, made by buildMapWraper in onCreate, inside R.id.ll_contain, and gives
 * subclasses helpers for markers, centering, paths and clearing, each of which forwards to the
 * wrapper. The activity passes its pause, resume and destroy calls on to the wrapper after its
 * own, and registers itself as the wrapper's listener with empty callbacks unless a subclass
 * overrides them or swaps the listener.
 */
package com.renlario.hyapp.activity;

import android.os.Bundle;
import android.widget.LinearLayout;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.LocationLog;
import com.renlario.hyapp.view.map.BaseMapWraper;

import java.util.List;

public class BaseMapActivity extends BaseActivity implements BaseMapWraper.MapHandleListener {
    private BaseMapWraper mapWraper = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        initHead(R.mipmap.head_back, 0);

        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_contain);

        // Every helper below dereferences mapWraper, so they may only be called after this point.
        mapWraper = buildMapWraper();
        mapWraper.setMapHandleListener(this);
        ll.addView(mapWraper.getRootView());
    }

    protected void setMapHandleListener(BaseMapWraper.MapHandleListener mapHandleListener) {
        this.mapWraper.setMapHandleListener(mapHandleListener);
    }


    @Override
    public void onMarkerClick(Bundle bundle) {

    }

    @Override
    public void onStatusChanged(BaseMapWraper.Status status) {

    }

    protected void addDriverMark(Address driver) {
        // A null address adds no marker.
        if (driver == null) return;
        addDriverMark(driver.latitude, driver.longitude, null);
    }

    protected void addDriverMark(Address driver, Bundle bundle) {
        if (driver == null) return;
        addDriverMark(driver.latitude, driver.longitude, bundle);
    }

    protected void addDriverMark(double latitude, double longitude) {
        addDriverMark(latitude, longitude, null);
    }

    protected void addDriverMark(double latitude, double longitude, Bundle bundle) {
        mapWraper.addDriverMark(latitude, longitude, bundle);
    }

    protected void setCenter(double latitude, double longitude) {
        // Passes -1.0f as the zoom argument when the caller gives none.
        setCenter(latitude, longitude, -1.0f);
    }

    protected void setCenter(double latitude, double longitude, float zoom) {
        mapWraper.setCenter(latitude, longitude, zoom);
    }

    protected void addPath(List<LocationLog> spots) {
        // Lists with fewer than three points draw nothing; two points are ignored.
        if (spots.size() > 2)
            mapWraper.addPath(spots);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapWraper.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapWraper.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapWraper.onResume();
    }

    protected void clearMap(){
        mapWraper.clear();
    }
}
