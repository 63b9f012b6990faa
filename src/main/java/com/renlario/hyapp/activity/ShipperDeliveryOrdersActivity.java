/*
 * Shows a shipper's delivery orders as swipeable pages, one per status, with the radio buttons in
 * rg_status acting as tabs. Each radio button's tag holds its status filter when the layout loads;
 * onCreate reads it, makes a DeliveryInfoListPager from it, and then replaces the tag with the
 * child index. The pager and the radio group keep each other in step: a swipe checks the matching
 * button, and a checked button moves the pager through that stored index. Each page builds its
 * list lazily on its first getView and loads "getShipperDeliveryOrders" in pages filtered by its
 * status.
 */
package com.renlario.hyapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.DeliveryOrder;
import com.renlario.hyapp.model.DeliveryOrdersR;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.view.ListViewWarp;
import com.sin.android.sinlibs.adapter.PagerItem;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimplePagerAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;
import com.sin.android.sinlibs.utils.InjectUtils;

import java.util.ArrayList;
import java.util.List;

public class ShipperDeliveryOrdersActivity extends BaseActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Held as a field so the inner page class and its anonymous classes can pass the activity as a
     * Context.
     */
    private BaseActivity context = this;

    List<PagerItem> pagerItems = new ArrayList<PagerItem>();

    private ViewPager vp_main = null;

    private RadioGroup rg_status = null;

    /**
     * One page per status, with its own order list, adapter and list wrapper, so each tab keeps
     * its loaded data and paging on its own.
     */
    class DeliveryInfoListPager extends PagerItem {
        private String status = "";
        private RadioButton radioButton = null;
        ListViewWarp lvp = null;

        public DeliveryInfoListPager(String status, RadioButton radioButton) {
            this.status = status;
            this.radioButton = radioButton;
        }

        private List<DeliveryOrder> deliveryOrders = new ArrayList<DeliveryOrder>();
        private SimpleListAdapter deliveryAdapter = null;
        Address departure = null;
        Address destination = null;

        private SimpleViewInitor deliveryInitor = new SimpleViewInitor() {
            @Override
            public View initView(Context context, int index, View convertView, ViewGroup parent, Object data) {
                DeliveryOrder deliveryOrder = (DeliveryOrder) data;
                // Reuses the recycled row view when there is one and inflates a new row only when
                // there is none.
                View view = convertView == null ? LinearLayout.inflate(context, R.layout.item_shipperdeliveryorder, null) : convertView;
                return renderDeliveryOrderItem(view, deliveryOrder);
            }
        };

        /**
         * A refresh clears the list before appending, and a load-more appends to it; pageParam
         * builds the paging parameters from the current list and this flag.
         */
        private void onLoadInfos(final boolean isRefresh) {
            getRequestContext().add("getShipperDeliveryOrders", new com.renlario.hyapp.net.Callback<DeliveryOrdersR>() {
                @Override
                public boolean callback(DeliveryOrdersR obj) {
                    // A reply without data or items changes nothing, but the refresh indicator is
                    // still turned off below.
                    if (obj != null && obj.isSuccess() && null != obj.data && null != obj.data.items) {
                        if (isRefresh) {
                            deliveryOrders.clear();
                        }
                        for (DeliveryOrder deliveryOrder : obj.data.items) {
                            deliveryOrders.add(deliveryOrder);
                        }
                        deliveryAdapter.notifyDataSetChanged();

                        // Once the loaded count reaches the server total, the footer is fixed:
                        // "nomore" if any rows exist, "nodata" if total is 0 and the list is
                        // empty.
                        if (deliveryOrders.size() >= obj.data.total) {
                            if (deliveryOrders.size() > 0) {
                                lvp.setNoMoreText(getString(R.string.nomore));
                                lvp.setNoMore(true);
                            } else {
                                lvp.setNoMoreText(getString(R.string.nodata));
                                lvp.setNoMore(true);
                            }
                        }

                    }
                    lvp.setRefreshing(false);
                    return false;
                }
            }, DeliveryOrdersR.class, ParamUtils.freeParam(ParamUtils.pageParam(deliveryOrders, isRefresh), "status", status));
        }

        @Override
        public View getView() {
            // The list view is built only once, and building it starts the first load; later calls
            // return the same root view.
            if (lvp == null) {
                deliveryAdapter = new SimpleListAdapter(context, deliveryOrders, deliveryInitor);
                SwipeRefreshLayout srl_listview = (SwipeRefreshLayout) SwipeRefreshLayout.inflate(context, R.layout.comp_listview, null);

                lvp = new ListViewWarp(context, deliveryAdapter, new ListViewWarp.WarpHandler() {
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

                }, srl_listview);
                lvp.getRootView();
                onLoadInfos(true);
            }
            return lvp.getRootView();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        InjectUtils.injectViews(this, R.id.class);
        setContentView(R.layout.activity_driverdeliveryorders);

        initHead(R.mipmap.head_back, 0);
        setTitle(R.string.shipperorders);
        // Runs again now that the layout is set, so view fields such as vp_main and rg_status are
        // filled from it; the earlier call came before any layout existed.
        InjectUtils.injectViews(this, R.id.class);

        Intent intent = getIntent();

        // The "param" extra picks the first tab by status; if it is missing, "" is used, which
        // matches a button whose tag is empty or absent.
        String status = intent.getStringExtra("param");
        if (status == null) {
            status = "";
        }

        RadioButton selRadioButton = null;
        for (int i = 0; i < rg_status.getChildCount(); i++) {
            View child = rg_status.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                String tag = button.getTag() != null ? button.getTag().toString() : "";
                button.setTag(i);
                // If several buttons match, the last one wins.
                if (status.equals(tag)) {
                    selRadioButton = button;
                }
                pagerItems.add(new DeliveryInfoListPager(tag, button));

            }
        }
        vp_main.setAdapter(new SimplePagerAdapter(pagerItems));
        vp_main.setOnPageChangeListener(this);
        rg_status.setOnCheckedChangeListener(this);
        // The group listener is attached now, so checking here moves the pager to the tab.
        if (selRadioButton != null) {
            selRadioButton.setChecked(true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Checking the button calls onCheckedChanged, which finds the pager already at this index
        // and so does not move it again.
        DeliveryInfoListPager pager = (DeliveryInfoListPager) pagerItems.get(position);
        pager.radioButton.setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        View radioButton = group.findViewById(checkedId);
        // The tag is the Integer child index set in onCreate, not the original status string.
        int index = (Integer) radioButton.getTag();
        // This check stops the pager and the radio group from updating each other without end.
        if (vp_main.getCurrentItem() != index) {
            vp_main.setCurrentItem(index);
        }
    }
}
