/*
 * Shows a delivery on the map using intent extras: an order id, a serialized order and an address.
 * With an id it loads the order's location log, draws the path and the driver marker, and reloads
 * on a timer; with only an address it marks that point. Tapping the marker shows the order number
 * with a text built from a template holding driver, plate, address and time.
 */
package com.renlario.hyapp.activity;

import android.content.Intent;
import android.os.Bundle;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.DeliveryOrder;
import com.renlario.hyapp.model.OrderLocationLogsR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.sin.android.sinlibs.base.Callable;

/**
 * 订单地图
 */
public class OrderMapActivity extends BaseMapActivity {
    private String orderId = null;
    private DeliveryOrder order = null;
    private Address address = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        this.address = StrUtils.Str2Obj(intent.getStringExtra("addr"), Address.class);
        this.order = StrUtils.Str2Obj(intent.getStringExtra("order"), DeliveryOrder.class);
        this.orderId = intent.getStringExtra("id");


        // The order id takes precedence over the address; with neither, the map is left as
        // BaseMapActivity set it up.
        if (!StrUtils.isNullOrEmpty(orderId)) {
            loadLocations();
        } else if (this.address != null) {
            addDriverMark(this.address);
            setCenter(this.address.latitude, this.address.longitude);
        }

        // reload the locations once a minute, when there is an order id
        addTimeTask(new Callable() {
            @Override
            public void call(Object... params) {
                if (!StrUtils.isNullOrEmpty(orderId))
                    loadLocations();
            }
        }, 60000L, 60000L);
        // The activity itself receives map events, including the marker taps handled in
        // onMarkerClick.
        setMapHandleListener(this);
    }

    private void loadLocations() {
        showOperating(R.string.doing_loading);
        Callback<OrderLocationLogsR> locationsCallback = new Callback<OrderLocationLogsR>() {
            @Override
            public boolean callback(OrderLocationLogsR val) {
                if (val != null && val.isSuccess() && val.data != null) {
                    // The map is cleared only once new data has arrived, so a failed reload keeps
                    // the last drawing.
                    clearMap();
                    addPath(val.data.items);
                    // The map centers on the driver's latest reported position.
                    addDriverMark(val.data.address);
                    setCenter(val.data.address.latitude, val.data.address.longitude);
                }
                hideOperating();
                return false;
            }
        };
        getRequestContext().add("getOrderLocations", locationsCallback, OrderLocationLogsR.class
                , ParamUtils.freeParam(null, "orderid", orderId));
    }

    @Override
    public void onMarkerClick(Bundle bundle) {
        // Each placeholder becomes "" when its part is missing; address and time come from the
        // "addr" extra, not from the loaded log.
        String info = getResources().getString(R.string.tmpl_ordermapinfo)
                .replace("{driver}", order != null && order.driveruser != null && order.driveruser.driver != null ? order.driveruser.driver.name : "")
                .replace("{carlicense}", order != null && order.driveruser != null && order.driveruser.driver != null ? order.driveruser.driver.carlicense : "")
                .replace("{address}", address != null ? address.areatext : "")
                .replace("{datetime}", address != null ? address.updated.getDateTime() : "");
        // The dialog has a null title when no order was passed.
        showMessage(order != null ? order.ordernum : null, info, null);
    }
}
