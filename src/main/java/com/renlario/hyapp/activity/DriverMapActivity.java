/*
 * Shows nearby drivers as markers on a map. onCreate centers the map on the stored address when
 * that address has positive coordinates, then registers for location updates. Each update records
 * the new position and requests drivers around it. The callback adds one marker per driver with
 * the driver's user id in its bundle, and onMarkerClick reads that id back to open the user's
 * detail.
 */
package com.renlario.hyapp.activity;

import android.os.Bundle;

import com.renlario.hyapp.Application;
import com.renlario.hyapp.R;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.Driver;
import com.renlario.hyapp.model.DriversR;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;

import java.util.ArrayList;
import java.util.List;

public class DriverMapActivity extends BaseMapActivity {

    List<Driver> drivers = new ArrayList<Driver>();
    /**
     * Query center, taken first from the stored address and then from each location fix, and sent
     * as the request's latitude and longitude.
     */
    double latitude;
    double longitude;
    double latscope;
    double lngscope;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.drivermap);
        Address address = getLocalStore().address;

        // A coordinate of zero or below counts as unknown, so the map keeps its default center
        // until a fix arrives.
        if (address != null && address.latitude > 0 && address.longitude > 0) {
            latitude = address.latitude;
            longitude = address.longitude;
            setCenter(latitude, longitude);
        }

        getBaseApplication().registerLocationListener(new Application.LocationListener() {
            @Override
            public void onReceiveLocation(Application.LocationInfo locationInfo) {
                latitude = locationInfo.latitude;
                longitude = locationInfo.longitude;
                // Every location fix starts a new nearby-drivers request.
                onLoadData(true);
            }

            @Override
            public int getListenTTS() {
                return 0;
            }
        });
    }

    void onLoadData(boolean isFirstPage) {
        getRequestContext().add("getNearbyDrivers", new com.renlario.hyapp.net.Callback<DriversR>() {
            @Override
            public boolean callback(DriversR dataR) {

                if (dataR != null && dataR.isSuccess()) {
                    // The map is not cleared here, so each response adds its markers to those
                    // already shown.
                    for (Driver driver : dataR.data.items) {
                        Bundle bundle = new Bundle();
                        // The id is stored as a string so that onMarkerClick can test it with
                        // isNullOrEmpty.
                        bundle.putString("userid", "" + driver.user.id);
                        addDriverMark(driver.latitude, driver.longitude, bundle);
                    }
                    setCenter(latitude, longitude);
                }

                // Runs on failure as well, so the progress indicator is always dismissed.
                hideOperating();
                return false;
            }
        }, DriversR.class,
                ParamUtils.freeParam(null,
                        "latitude", latitude,
                        "longitude", longitude,
                        "latscope", latscope,
                        "lngscope", lngscope
                )
        );
    }

    @Override
    public void onMarkerClick(Bundle bundle) {
        String userid = null;
        if (bundle != null) {
            userid = bundle.getString("userid");
        }

        // A missing bundle or an empty id leaves the click without effect.
        if (!StrUtils.isNullOrEmpty(userid)) {
            gotoUserDetail(userid);
        }
    }
}
