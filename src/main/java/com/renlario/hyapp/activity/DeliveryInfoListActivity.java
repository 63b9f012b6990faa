/*
 * Shows a paged list of delivery infos filtered by a departure and a destination address,
 * reloading it through the "getDeliveryInfos" request whenever either address changes. Both
 * addresses start from string extras parsed by StrUtils.Str2Obj, can be replaced by
 * AddressEditActivity results, or can be swapped by tapping the arrow. ListViewWarp turns
 * pull-to-refresh and load-more into calls to onLoadInfos, whose callback replaces or extends the
 * deliveryInfos list behind the adapter.
 */
package com.renlario.hyapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.Tags;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.Area;
import com.renlario.hyapp.model.DeliveryInfo;
import com.renlario.hyapp.model.DeliveryInfosR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.net.RequestContext;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.view.ListViewWarp;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DeliveryInfoListActivity extends BaseActivity {

    ListViewWarp lvp = null;

    /**
     * Backing list of the adapter, also handed to ParamUtils.pageParam with the refresh flag to
     * build the paging parameters of the next request.
     */
    private List<DeliveryInfo> deliveryInfos = new ArrayList<>();
    private SimpleListAdapter deliveryAdapter = null;
    Address departure = null;
    Address destination = null;

    /**
     * Reuses the recycled row view when one is given and inflates item_deliveryinfo only
     * otherwise, then binds the item through renderDeliveryInfoItem.
     */
    private SimpleViewInitor deliveryInitor = new SimpleViewInitor() {
        @Override
        public View initView(Context context, int i, View view, ViewGroup viewGroup, Object o) {
            DeliveryInfo deliveryInfo = (DeliveryInfo) o;
            if (view == null) {
                view = LinearLayout.inflate(context, R.layout.item_deliveryinfo, null);
            }
            return renderDeliveryInfoItem(view, deliveryInfo);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deliveryinfolist);

        initHead(R.mipmap.head_back, 0);
        deliveryAdapter = new SimpleListAdapter(this, deliveryInfos, deliveryInitor);

        // A missing or unparsable extra is swallowed and leaves the address null, which
        // refreshTitleAddress shows as the default label and onLoadInfos sends as an empty area
        // id.
        try {
            departure = StrUtils.Str2Obj(getIntent().getStringExtra("departure"), Address.class);
        } catch (Exception e) {
        }
        try {
            destination = StrUtils.Str2Obj(getIntent().getStringExtra("destination"), Address.class);
        } catch (Exception e) {
        }
        refreshTitleAddress();

        SwipeRefreshLayout srll = (SwipeRefreshLayout) findViewById(R.id.srl_listview);
        lvp = new ListViewWarp(this, deliveryAdapter, new ListViewWarp.WarpHandler() {
            @Override
            public boolean onRefresh() {
                onLoadInfos(true);
                return true;
            }

            @Override
            public boolean onLoadMore() {
                onLoadInfos(false);
                return true;
            }
        }, srll);
        lvp.getRootView();

        listenViews(R.id.tv_departure, R.id.tv_destination, R.id.tv_arrowto);

        // The first load runs as a refresh so the list starts empty.
        onLoadInfos(true);
    }

    private void onLoadInfos(final boolean refresh) {
        RequestContext rc = getRequestContext();
        Callback<DeliveryInfosR> callback = new Callback<DeliveryInfosR>() {
            @Override
            public boolean callback(DeliveryInfosR deliveryInfosR) {
                // Rows change only on a successful reply that carries data and items, but the
                // indicator and spinner below are cleared on every reply, so a failed request
                // still ends the loading state.
                if (deliveryInfosR != null && deliveryInfosR.isSuccess()) {
                    if (deliveryInfosR.data != null&&deliveryInfosR.data.items!=null) {
                        // A refresh drops the old rows so a new address filter replaces them,
                        // while load-more appends to them.
                        if (refresh) {
                            deliveryInfos.clear();
                        }
                        for (DeliveryInfo deliveryInfo : deliveryInfosR.data.items) {
                            deliveryInfos.add(deliveryInfo);
                        }
                        deliveryAdapter.notifyDataSetChanged();

                        // Once the loaded count reaches the server total, load-more is turned off:
                        // total 0 with no rows shows the nodata text, and 25 loaded of a total of
                        // 25 shows the nomore text.
                        if(deliveryInfos.size()>=deliveryInfosR.data.total){
                            if(deliveryInfos.size()>0){
                                lvp.setNoMoreText(getString(R.string.nomore));
                                lvp.setNoMore(true);
                            }else{
                                lvp.setNoMoreText(getString(R.string.nodata));
                                lvp.setNoMore(true);
                            }
                        }

                    }
                }
                hideOperating();
                lvp.setRefreshing(false);
                return false;
            }
        };

        Map<String, String> paramMap = ParamUtils.pageParam(deliveryInfos, refresh);
        // Each filter uses the id of the address's last area, for example "12" for a departure
        // whose last area id is 12, and an empty string when the address or its last area is null.
        paramMap = ParamUtils.freeParam(paramMap,
                "departure_areaid", departure==null||departure.getLastArea()==null ? "" : departure.getLastArea().id + "",
                "destination_areaid", destination==null||destination.getLastArea()==null ? "" : destination.getLastArea().id + ""
        );
        rc.add("getDeliveryInfos", callback, DeliveryInfosR.class, paramMap);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_departure:
                startActivityForResult(AddressEditActivity.buildWithParams(this, R.string.departure, false, departure), Tags.CODE_SELECTDEPARTURE);
                break;
            case R.id.tv_arrowto:
                // swap departure and destination, then reload
                Address tmpaddr = departure;
                departure = destination;
                destination = tmpaddr;
                refreshTitleAddress();
                // A swap has no pull gesture to show progress, so an operating indicator is shown
                // here and the load callback hides it.
                showOperating(R.string.doing_loading);
                onLoadInfos(true);
                break;
            case R.id.tv_destination:
                startActivityForResult(AddressEditActivity.buildWithParams(this, R.string.destination, false, destination), Tags.CODE_SELECTDESTINATION);
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results from the two address pickers are handled here; anything else goes to the
        // base class.
        if (resultCode == Activity.RESULT_OK && (requestCode == Tags.CODE_SELECTDEPARTURE || requestCode == Tags.CODE_SELECTDESTINATION)) {
            try {
                // A null result intent or an unparsable "addr" throws, is caught below, and leaves
                // both addresses and the list unchanged.
                Address addr = StrUtils.Str2Obj(data.getStringExtra("addr"), Address.class);
                if (requestCode == Tags.CODE_SELECTDEPARTURE) {
                    departure = addr;
                } else {
                    destination = addr;
                }
                refreshTitleAddress();
                // Shows the spinner, which the load callback turns off.
                lvp.setRefreshing(true);
                onLoadInfos(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Each label shows the name of the address's last area and falls back to the generic departure
     * or destination string when either is null.
     */
    private void refreshTitleAddress() {
        Area departureArea = departure !=null?departure.getLastArea():null;
        Area destinationArea = destination !=null? destination.getLastArea():null;
        ((TextView) findViewById(R.id.tv_departure)).setText(departureArea != null ? departureArea.name : getResources().getString(R.string.departure));
        ((TextView) findViewById(R.id.tv_destination)).setText(destinationArea != null ? destinationArea.name : getResources().getString(R.string.destination));
    }

}
