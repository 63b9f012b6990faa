/*
 * Shows the driver's delivery orders as pages of a ViewPager, one page per RadioButton in
 * rg_status. Each button's original tag is the status string sent with that page's requests. The
 * tag is then replaced by the page index, so the radio group and the pager can follow each other
 * both ways. Each page builds its swipe-refresh list lazily on first display and loads orders from
 * "getDriverDeliveryOrders" one page at a time. The intent extra "param" picks the initially
 * checked status.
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

public class DriverDeliveryOrderFragment extends BaseFragment implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Read when the fragment is constructed and read again in onCreateView before any page uses
     * it.
     */
    private BaseActivity context = getBaseActivity();
    /**
     * Assigned by the InjectUtils.injectViews call in onCreateView, not by code here.
     */
    private ViewPager vp_main = null;
    private RadioGroup rg_status = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The built tree is kept, so a later call returns it without rebuilding pages or adding
        // them to pagerItems again.
        if (rootView == null) {
            context = getBaseActivity();
            InjectUtils.injectViews(getBaseActivity(), R.id.class);
            rootView = inflater.inflate(R.layout.fragment_deliveryorders, container, false);
            // The getter searches rootView, so this must run after inflate.
            InjectUtils.injectViews(this, R.id.class, new InjectUtils.ViewGetter() {
                @Override
                public View findViewById(int id) {
                    return rootView.findViewById(id);
                }
            });

            String param = getBaseActivity().getIntent().getStringExtra("param");
            // A missing extra becomes "", which matches any button with no tag.
            param = param == null ? "" : param;

            RadioButton rbSelected = null;
            for (int i = 0; i < rg_status.getChildCount(); i++) {
                View v = rg_status.getChildAt(i);
                if (v instanceof RadioButton) {
                    RadioButton rb = (RadioButton) v;
                    String status = "";
                    // The status tag must be read before setTag(i) overwrites it, or every page
                    // would lose its filter.
                    if (rb.getTag() != null)
                        status = rb.getTag().toString();
                    // onCheckedChanged reads this index back as the pager position.
                    rb.setTag(i);
                    // Later matches overwrite earlier ones, so the last button whose status equals
                    // param is selected.
                    if (param.equals(status))
                        rbSelected = rb;

                    // Pages are added in the order of the buttons, so page positions follow the
                    // button order.
                    pagerItems.add(new DeliveryInfoListPager(status, rb));
                }
            }
            vp_main.setAdapter(new SimplePagerAdapter(pagerItems));
            vp_main.setOnPageChangeListener(this);
            // Both listeners are set before checking the button below, so that check also moves
            // the pager to its page.
            rg_status.setOnCheckedChangeListener(this);
            // With no match no button is checked here, and the pager stays on its first page.
            if (rbSelected != null)
                rbSelected.setChecked(true);
        }
        return rootView;

    }

    List<PagerItem> pagerItems = new ArrayList<>();

    class DeliveryInfoListPager extends PagerItem {
        private String status = "";
        private RadioButton radioButton = null;
        private List<DeliveryOrder> deliveryOrders = new ArrayList<DeliveryOrder>();
        private SimpleListAdapter deliveryAdapter = null;
        Address departure = null;
        Address destination = null;
        ListViewWarp lvp = null;

        public DeliveryInfoListPager(String status, RadioButton radioButton) {
            this.status = status;
            this.radioButton = radioButton;
        }

        @Override
        public View getView() {
            // The first getView builds the adapter, list and refresh wrapper and starts the first
            // load; later calls reuse them.
            if (lvp == null) {
                deliveryAdapter = new SimpleListAdapter(context, deliveryOrders, deliveryInitor);
                SwipeRefreshLayout rl = (SwipeRefreshLayout) SwipeRefreshLayout.inflate(context, R.layout.comp_listview, null);
                lvp = new ListViewWarp(context, deliveryAdapter, new ListViewWarp.WarpHandler() {
                    @Override
                    public boolean onRefresh() {
                        // Pull to refresh reloads from the start, and scrolling to the end appends
                        // the next page.
                        onLoadInfos(true);
                        return true;
                    }

                    @Override
                    public boolean onLoadMore() {
                        onLoadInfos(false);
                        return true;
                    }

                }, rl);
                lvp.getRootView();
                onLoadInfos(true);
            }
            return lvp.getRootView();
        }

        private SimpleViewInitor deliveryInitor = new SimpleViewInitor() {
            @Override
            public View initView(Context mContext, int i, View convertView, ViewGroup parent, Object data) {

                DeliveryOrder deliveryOrder = (DeliveryOrder) data;
                // A recycled row is reused, so the layout is inflated only when the list has none
                // to give.
                View v = convertView == null ? LinearLayout.inflate(mContext, R.layout.item_driverdeliveryorder, null) : convertView;
                return getBaseActivity().renderDeliveryOrderItem(v, deliveryOrder);
            }
        };


        /**
         * bClear true replaces the list on success and false appends to it; ParamUtils.pageParam
         * builds the paging values from the current list and this flag, and "status" filters by
         * this page's tab.
         */
        private void onLoadInfos(final boolean bClear) {
            getRequestContext().add("getDriverDeliveryOrders", new Callback<DeliveryOrdersR>() {
                @Override
                public boolean callback(DeliveryOrdersR result) {
                    // Only a successful reply with items changes the list; otherwise the list is
                    // left as it was.
                    if (result != null && result.isSuccess() && result.data != null && result.data.items != null) {
                        if (bClear)
                            deliveryOrders.clear();
                        for (DeliveryOrder item : result.data.items) {
                            deliveryOrders.add(item);
                        }
                        deliveryAdapter.notifyDataSetChanged();

                        // Loading stops once the list holds at least the server total, e.g. total
                        // 25 after pages of 10, 10 and 5; with total 0 and an empty list the
                        // "nodata" text is shown instead.
                        if (deliveryOrders.size() >= result.data.total) {
                            if (deliveryOrders.size() > 0) {
                                lvp.setNoMoreText(getString(R.string.nomore));
                                lvp.setNoMore(true);
                            } else {
                                lvp.setNoMoreText(getString(R.string.nodata));
                                lvp.setNoMore(true);
                            }
                        }
                    }
                    // Runs on every reply, failed ones too, so the refresh spinner never stays on.
                    lvp.setRefreshing(false);
                    return false;
                }
            }, DeliveryOrdersR.class, ParamUtils.freeParam(ParamUtils.pageParam(deliveryOrders, bClear), "status", status));
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Swiping to a page checks its button, which fires onCheckedChanged.
        DeliveryInfoListPager pager = (DeliveryInfoListPager) pagerItems.get(position);
        pager.radioButton.setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override

    public void onCheckedChanged(RadioGroup group, int checkedId) {
        View rb = group.findViewById(checkedId);
        // The tag is the Integer set during onCreateView.
        int nIndex = (Integer) rb.getTag();
        // The guard stops the two listeners from calling each other in a loop when the change came
        // from the pager.
        if (vp_main.getCurrentItem() != nIndex)
            vp_main.setCurrentItem(nIndex);

    }
}
