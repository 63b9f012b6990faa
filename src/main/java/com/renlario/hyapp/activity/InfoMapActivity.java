/*
 * Plots the delivery orders of one info id on a map and reloads them every minute. onCreate reads
 * the id from the "id" extra, loads at once, and schedules a repeating task with a 60000 ms delay
 * and period. Each load clears the map, replaces the orders list, marks every order that has
 * coordinates with its list index, and centers on their average. A marker click maps that index
 * back into orders and fetches the order detail. The detail fills a text template shown in a
 * dialog titled with the order number.
 */
package com.renlario.hyapp.activity;

import android.os.Bundle;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.DeliveryOrder;
import com.renlario.hyapp.model.DeliveryOrderR;
import com.renlario.hyapp.model.DeliveryOrdersR;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.sin.android.sinlibs.base.Callable;

import java.util.ArrayList;
import java.util.List;

public class InfoMapActivity extends BaseMapActivity {

    private String infoId = null;
    private List<DeliveryOrder> orders = new ArrayList<DeliveryOrder>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an "id" extra, neither the immediate load nor any timer tick sends a request.
        infoId = getIntent().getStringExtra("id");

        if (!StrUtils.isNullOrEmpty(infoId)) {
            loadOrders();
        }

        // The task is scheduled in every case, but each tick rechecks infoId before loading.
        addTimeTask(new Callable() {
            @Override
            public void call(Object... params) {
                if (!StrUtils.isNullOrEmpty(infoId))
                    loadOrders();
            }
        }, 60000, 60000);
    }

    private void loadOrders() {

        showOperating(R.string.doing_loading);

        getRequestContext().add("getDeliveryInfoOrders", new com.renlario.hyapp.net.Callback<DeliveryOrdersR>() {
            @Override
            public boolean callback(DeliveryOrdersR dataR) {

                // The map is cleared only for a usable response, so a failed refresh leaves the
                // previous markers in place.
                if (dataR != null && dataR.isSuccess() && dataR.data != null && dataR.data.items != null) {
                    clearMap();
                    // Markers store their position i in this list, so orders has to be replaced
                    // together with the markers to keep click indexes valid.
                    orders = dataR.data.items;

                    double totalLatitude = 0;
                    double totalLongitude = 0;
                    int addCount = 0;
                    for (int i = 0; i < orders.size(); i++) {

                        DeliveryOrder entry = orders.get(i);
                        // A zero latitude or longitude counts as no location, so that order gets
                        // no marker and is left out of the average.
                        if (entry.address != null && entry.address.latitude != 0 && entry.address.longitude != 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("index", i);
                            addDriverMark(entry.address, bundle);
                            totalLatitude += entry.address.latitude;
                            totalLongitude += entry.address.longitude;
                            addCount++;
                        }
                    }

                    if (addCount > 0) {
                        // Centers on the mean of the plotted orders, e.g. markers at (30, 120) and
                        // (32, 122) give (31, 121); with none plotted the center stays as it was.
                        setCenter(totalLatitude / addCount, totalLongitude / addCount);
                    }
                }

                hideOperating();
                return false;
            }
        }, DeliveryOrdersR.class, ParamUtils.freeParam(null, "infoid", infoId));
    }

    @Override
    public void onMarkerClick(Bundle bundle) {

        // A missing index defaults to -1, which fails the range check below.
        int index = bundle.getInt("index", -1);
        if (index >= 0 && index < orders.size()) {
            DeliveryOrder deliveryOrder = orders.get(index);

            showOrderInfo(deliveryOrder);
        }
    }

    public void showOrderInfo(DeliveryOrder entry) {

        showOperating(R.string.doing_loading);
        getRequestContext().add("getDeliveryOrderDetail", new com.renlario.hyapp.net.Callback<DeliveryOrderR>() {
            @Override
            public boolean callback(DeliveryOrderR dataR) {

                // Hidden before the result is checked, so the indicator closes on failure too.
                hideOperating();

                if (dataR != null && dataR.isSuccess() && dataR.data != null) {
                    DeliveryOrder order = dataR.data;
                    // The placeholders {driver}, {carlicense}, {address} and {datetime} each
                    // become the matching value, or an empty string when a link in the chain is
                    // null.
                    String info = getResources().getString(R.string.tmpl_ordermapinfo);
                    Address address = order != null ? order.address : null;
                    info = info.replace("{driver}", order != null && order.driveruser != null && order.driveruser.driver != null ? order.driveruser.driver.name : "");
                    info = info.replace("{carlicense}", order != null && order.driveruser != null && order.driveruser.driver != null ? order.driveruser.driver.carlicense : "");
                    info = info.replace("{address}", address != null ? address.areatext : "");
                    info = info.replace("{datetime}", address != null ? address.updated.getDateTime() : "");

                    showMessage(order.ordernum, info, null);
                }

                return false;
            }
        }, DeliveryOrderR.class,
                ParamUtils.freeParam(null,
                        "orderid", "" + entry.id
                )
        );
    }
}
