/*
 * Shows drivers near a point as map markers, loaded by the "getNearbyDrivers" request. The point
 * starts at the stored address and is then moved by location updates and by the user panning the
 * map, and each move calls onRefresh. After the map has reported its status, the request also
 * carries the visible bounds. Tapping a marker opens that driver's user detail through the user id
 * kept in the marker's bundle. Pause, resume and destroy are passed on to the map wrapper, and the
 * location listener is removed on destroy.
 */
package com.renlario.hyapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renlario.hyapp.Application;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.Driver;
import com.renlario.hyapp.model.DriversR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.view.map.BaseMapWraper;
import com.renlario.hyapp.view.map.ILatLng;

import java.util.Map;

public class DriverMapFragment extends BaseFragment implements BaseMapWraper.MapHandleListener {
    BaseMapWraper mapWraper = null;
    double latitude, longitude;
    ILatLng northeast, southwest;
    Application.LocationListener locationListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            mapWraper = getBaseActivity().buildMapWraper();
            rootView = mapWraper.getRootView();
            Address lastAddress = getBaseActivity().getLocalStore().address;
            // A stored address with a latitude or longitude of zero or below is not used. In that
            // case the map keeps its default center.
            if (lastAddress != null && lastAddress.latitude > 0 && lastAddress.longitude > 0) {
                latitude = lastAddress.latitude;
                longitude = lastAddress.longitude;
                mapWraper.setCenter(latitude, longitude);
            }
            // The first request uses the stored address when there is one, else 0 and 0.
            onRefresh(true);
            // The listener is kept in a field so that onDestroy can unregister it. Each fix
            // overwrites the point and reloads, but it does not move the map or change the stored
            // bounds.
            getBaseActivity().getBaseApplication().registerLocationListener(locationListener = new Application.LocationListener() {
                @Override
                public void onReceiveLocation(Application.LocationInfo locationInfo) {
                    latitude = locationInfo.latitude;
                    longitude = locationInfo.longitude;
                    onRefresh(true);
                }

                @Override
                public int getListenTTS() {
                    return 0;
                }
            });
            mapWraper.setMapHandleListener(this);
        }
        return rootView;
    }

    @Override
    public void onRefresh(final boolean refresh) {
        // Latitude and longitude stay numbers here. The four bound values are sent as strings and
        // only once onStatusChanged has stored both corners.
        Map params = ParamUtils.freeParam(null, "latitude", latitude, "longitude", longitude);
        if(northeast!=null && southwest!=null){
            params.put("nelat",""+northeast.latitude);
            params.put("nelng",""+northeast.longitude);
            params.put("swlat",""+southwest.latitude);
            params.put("swlng",""+southwest.longitude);
        }
        getRequestContext().add("getNearbyDrivers", new Callback<DriversR>() {
            @Override
            public boolean callback(DriversR driversR) {
                if (driversR != null && driversR.isSuccess()) {
                    // The answer replaces the markers of earlier answers.
                    mapWraper.clear();
                    for (Driver driver : driversR.data.items) {
                        Bundle data = new Bundle();
                        // The id is stored as a string, the form onMarkerClick reads back with
                        // getString.
                        data.putString("userid", driver.user.id + "");
                        mapWraper.addDriverMark(driver.latitude, driver.longitude, data);
                    }
                }
                // Runs on success and on failure alike, so the operating indicator never stays up
                // after an answer.
                hideOperating();
                return false;
            }
        }, DriversR.class, params);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checks for null because onCreateView may not have built the wrapper.
        if (mapWraper != null)
            mapWraper.onDestroy();
        // A null listener would clear every listener, so only one that was registered is removed.
        if (locationListener != null)
            getBaseActivity().getBaseApplication().unregisterLocationListener(locationListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapWraper != null)
            mapWraper.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapWraper != null)
            mapWraper.onResume();
    }

    @Override
    public void onStatusChanged(BaseMapWraper.Status status) {
        // Refreshes when latitude or longitude moves by more than 0.0001, so moving from 30.0,
        // 120.0 to 30.0005, 120.0 refreshes with the new bounds.
        if (Math.abs(latitude - status.latitude) > 0.0001 || Math.abs(longitude - status.longitude) > 0.0001) {
            // The bounds are taken only together with a center move past the threshold. A zoom
            // that keeps the center within 0.0001 leaves the old bounds in place.
            latitude = status.latitude;
            longitude = status.longitude;
            northeast = status.northeast;
            southwest = status.southwest;
            onRefresh(true);
        }

    }

    @Override
    public void onMarkerClick(Bundle data) {
        // A missing bundle or an empty id does nothing, so markers without data cannot open a
        // detail page.
        String userId = null;
        if (data != null) {
            userId = data.getString("userid");
        }
        if (!StrUtils.isNullOrEmpty(userId)) {
            getBaseActivity().gotoUserDetail(userId);
        }
    }
}
