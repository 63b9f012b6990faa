/*
 * Lists the shipper's delivery orders in tabs, one page per RadioButton in rg_status, with the
 * ViewPager and the radio group kept in step. Each button's original tag is the status filter for
 * its page and is then replaced by the button's child index so a checked button maps to a page.
 * The "param" extra of the host activity's intent selects the starting tab by status. Pages build
 * their list and request the first page of getShipperDeliveryOrders only when the pager first asks
 * for their view, and rows are drawn by the activity's renderDeliveryOrderItem.
 */
package com.renlario.hyapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renlario.hyapp.R;
import com.renlario.hyapp.activity.BaseActivity;
import com.renlario.hyapp.model.Address;
import com.renlario.hyapp.model.DeliveryOrder;
import com.renlario.hyapp.model.DeliveryOrdersR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.view.ListViewWarp;
import com.sin.android.sinlibs.adapter.PagerItem;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimplePagerAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;
import com.sin.android.sinlibs.utils.InjectUtils;

import java.util.ArrayList;
import java.util.List;

public class ShipperDeliveryOrderFragment extends BaseFragment implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * The value taken at construction is replaced in onCreateView, before any page's getView uses
     * it.
     */
    private BaseActivity context = getBaseActivity();

    List<PagerItem> pagerItems = new ArrayList<PagerItem>();
    private ViewPager vp_main = null;
    private RadioGroup rg_status = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation, so pages are built only once.
        if (rootView == null) {
            context = getBaseActivity();
            rootView = inflater.inflate(R.layout.fragment_deliveryorders, container, false);
            InjectUtils.injectViews(this, R.id.class, new InjectUtils.ViewGetter() {
                @Override
                public View findViewById(int id) {
                    return rootView.findViewById(id);
                }
            });

            initHead(R.mipmap.head_back, 0);
            setTitle(R.string.shipperorders);

            String param = getBaseActivity().getIntent().getStringExtra("param");
            // A missing extra becomes the empty string, which selects a button that has no tag.
            if (param == null) param = "";

            RadioButton rb_default = null;
            for (int i = 0; i < rg_status.getChildCount(); i++) {
                View child = rg_status.getChildAt(i);
                if (child instanceof RadioButton) {
                    RadioButton radioButton = (RadioButton) child;
                    String status = "";
                    if (radioButton.getTag() != null) {
                        status = radioButton.getTag().toString();
                    }
                    radioButton.setTag(i);

                    // If several buttons share the wanted status, the last one becomes the
                    // default.
                    if (param.equals(status)) {
                        rb_default = radioButton;
                    }
                    pagerItems.add(new DeliveryInfoListPager(status, radioButton));
                }
            }
            vp_main.setAdapter(new SimplePagerAdapter(pagerItems));
            vp_main.setOnPageChangeListener(this);
            rg_status.setOnCheckedChangeListener(this);

            // Checked after the listener is attached, so the pager moves to the button's page.
            if (rb_default != null) {
                rb_default.setChecked(true);
            }
        }

        return rootView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Checking the button calls onCheckedChanged, which sees the pager already on this page and
     * does not move it.
     */
    @Override
    public void onPageSelected(int position) {
        ((DeliveryInfoListPager) pagerItems.get(position)).radioButton.setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        int index = (int) group.findViewById(checkedId).getTag();
        if (vp_main.getCurrentItem() != index) {
            vp_main.setCurrentItem(index);
        }
    }

    class DeliveryInfoListPager extends PagerItem {
        private String status = "";
        private RadioButton radioButton = null;

        public DeliveryInfoListPager(String status, RadioButton radioButton) {
            this.status = status;
            this.radioButton = radioButton;
        }

        ListViewWarp lvp = null;
        private List<DeliveryOrder> deliveryOrders = new ArrayList<DeliveryOrder>();
        private SimpleListAdapter deliveryAdapter = null;

        Address departure = null;
        Address destination = null;
        /**
         * Recycles convertView and lets the activity fill the row, returning whatever view the
         * activity hands back.
         */
        private SimpleViewInitor deliveryInitor = new SimpleViewInitor() {
            @Override
            public View initView(Context context, int index, View convertView, ViewGroup parent, Object data) {
                DeliveryOrder deliveryOrder = (DeliveryOrder) data;
                if (convertView == null) {
                    convertView = LinearLayout.inflate(context, R.layout.item_shipperdeliveryorder, null);
                }

                convertView = getBaseActivity().renderDeliveryOrderItem(convertView, deliveryOrder);

                return convertView;
            }
        };

        /**
         * isreset true requests the first page and replaces the list on success; false requests
         * the next page and appends. ParamUtils.pageParam derives the page from the current list,
         * and status filters the server's results.
         */
        private void onLoadInfos(final boolean isreset) {
            getRequestContext().add("getShipperDeliveryOrders",
                    new Callback<DeliveryOrdersR>() {
                        @Override
                        public boolean callback(DeliveryOrdersR r) {
                            if (r != null && r.isSuccess() && r.data != null && r.data.items != null) {
                                if (isreset) {
                                    deliveryOrders.clear();
                                }

                                for (DeliveryOrder deliveryOrder : r.data.items) {
                                    deliveryOrders.add(deliveryOrder);
                                }

                                deliveryAdapter.notifyDataSetChanged();

                                // Paging stops once the loaded count reaches the server total:
                                // "nomore" if orders were loaded, "nodata" if the total is 0 and
                                // the list is empty.
                                if (deliveryOrders.size() >= r.data.total) {
                                    if (deliveryOrders.size() > 0) {
                                        lvp.setNoMoreText(getString(R.string.nomore));
                                        lvp.setNoMore(true);
                                    } else {
                                        lvp.setNoMoreText(getString(R.string.nodata));
                                        lvp.setNoMore(true);
                                    }
                                }
                            }

                            // Called on every callback, so the spinner stops even after a failed
                            // request.
                            lvp.setRefreshing(false);

                            return false;
                        }
                    },
                    DeliveryOrdersR.class, ParamUtils.freeParam(
                            ParamUtils.pageParam(deliveryOrders, isreset),
                            "status", status)
            );
        }

        /**
         * Builds the list on the first call only and triggers the first load; pulls reload from
         * the start, and reaching the end loads the next page.
         */
        @Override
        public View getView() {
            if (lvp == null) {
                deliveryAdapter = new SimpleListAdapter(context, deliveryOrders, deliveryInitor);

                SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) SwipeRefreshLayout.inflate(
                        context, R.layout.comp_listview, null);
                lvp = new ListViewWarp(context, deliveryAdapter,
                        new ListViewWarp.WarpHandler() {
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
                        }, refreshLayout);
                lvp.getRootView();
                onLoadInfos(true);
            }

            return lvp.getRootView();
        }
    }
}
