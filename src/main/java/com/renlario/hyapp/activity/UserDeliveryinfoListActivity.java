/*
 * Lists the delivery infos of one shipper user, whose id comes from the "id" intent extra. A swipe
 * refresh calls onLoadData(true), which replaces the list, and load-more calls onLoadData(false),
 * which appends the next page from "getShipperDeliveryInfos". After each successful reply the
 * adapter is notified, and the list footer is set to its end state once all rows are loaded.
 */
package com.renlario.hyapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.DeliveryInfo;
import com.renlario.hyapp.model.DeliveryInfosR;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.view.ListViewWarp;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;

import java.util.ArrayList;
import java.util.List;

public class UserDeliveryinfoListActivity extends BaseActivity {
    private List<DeliveryInfo> infos = new ArrayList<DeliveryInfo>();
    private SimpleListAdapter infoAdapter = null;
    /**
     * Reuses a recycled row view when one is given; the row content comes from
     * renderDeliveryInfoItem.
     */
    private SimpleViewInitor infoinitor = new SimpleViewInitor() {
        @Override
        public View initView(Context context, int index, View convertView, ViewGroup parent, Object data) {
            DeliveryInfo deliveryInfo = (DeliveryInfo) data;
            View view = convertView == null ? LinearLayout.inflate(context, R.layout.item_deliveryinfo, null) : convertView;
            return renderDeliveryInfoItem(view, deliveryInfo);
        }
    };

    ListViewWarp lvp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userdeliveryinfolist);
        setTitle(R.string.shipper_delivery_info);
        initHead(R.mipmap.head_back, 0);
        // The adapter is built on the same infos list, so changing that list and calling
        // notifyDataSetChanged updates the rows.
        infoAdapter = new SimpleListAdapter(this, infos, infoinitor);
        SwipeRefreshLayout srl_listview = (SwipeRefreshLayout) findViewById(R.id.srl_listview);
        lvp = new ListViewWarp(this, infoAdapter, new ListViewWarp.WarpHandler() {
            @Override
            public boolean onRefresh() {
                onLoadData(true);
                return true;
            }

            @Override
            public boolean onLoadMore() {
                onLoadData(false);
                return true;
            }
        }, srl_listview);
        lvp.getRootView();
        // The first load is a refresh, so it starts from an empty list.
        onLoadData(true);
    }

    private void onLoadData(final boolean isRefresh) {
        getRequestContext().add("getShipperDeliveryInfos", new com.renlario.hyapp.net.Callback<DeliveryInfosR>() {
            @Override
            public boolean callback(DeliveryInfosR obj) {
                if (obj != null && obj.isSuccess()) {
                    if (isRefresh) {
                        infos.clear();
                    }
                    infos.addAll(obj.data.items);
                    infoAdapter.notifyDataSetChanged();

                    // When the loaded count reaches the server total, the footer shows "nomore" if
                    // there are rows, or "nodata" if total is 0 and nothing was loaded.
                    if (infos.size() >= obj.data.total) {
                        if (infos.size() > 0) {
                            lvp.setNoMoreText(getString(R.string.nomore));
                            lvp.setNoMore(true);
                        } else {
                            lvp.setNoMoreText(getString(R.string.nodata));
                            lvp.setNoMore(true);
                        }
                    }

                }
                // The refresh indicator is turned off after every reply, whether it succeeded or
                // not.
                lvp.setRefreshing(false);
                return false;
            }
        }, DeliveryInfosR.class, ParamUtils.freeParam(ParamUtils.pageParam(infos, isRefresh)
                , "shipperuserid", getIntent().getStringExtra("id")));
    }
}
