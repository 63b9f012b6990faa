/*
 * Shows the driver's delivery orders as swipeable pages, one per radio button in rg_status, each
 * with its own lazily built, paged list. Each button's tag first holds a status filter, which is
 * copied into its page and then replaced by a position number. The page listener and the radio
 * listener then keep the checked tab and the visible page in step. The intent extra "param"
 * chooses which status tab starts checked.
 */
package com.renlario.hyapp.activity;

import android.content.Context;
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

public class DriverDeliveryOrdersActivity extends BaseActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {
    private BaseActivity context = this;
    List<PagerItem> pagerItems = new ArrayList<PagerItem>();

    private ViewPager vp_main = null;
    private RadioGroup rg_status = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InjectUtils.injectViews(this, R.id.class);
        setContentView(R.layout.activity_driverdeliveryorders);
        initHead(R.mipmap.head_back, 0);
        setTitle(R.string.driverorders);
        InjectUtils.injectViews(this, R.id.class);
        // A missing "param" becomes "", which matches any button that has no tag.
        String param = getIntent().getStringExtra("param");
        if (param == null)
            param = "";

        RadioButton lastCheckedBtn = null;
        // Each RadioButton child gets one page, added in child order. Other children are skipped.
        for (int i = 0; i < rg_status.getChildCount(); i++) {
            View ch = rg_status.getChildAt(i);
            if (ch instanceof RadioButton) {
                RadioButton btn = (RadioButton) ch;
                String pam = "";
                if (btn.getTag() != null)
                    pam = btn.getTag().toString(); // tag is param
                // The status string has already been read into pam. From here on, the tag holds
                // the position that onCheckedChanged reads back.
                btn.setTag(i); //tag for pageposition
                if (param.equals(pam))
                    lastCheckedBtn = btn;
                pagerItems.add(new DeliveryInfoListPager(pam, btn));
            }
        }
        vp_main.setAdapter(new SimplePagerAdapter(pagerItems));
        vp_main.setOnPageChangeListener(this);
        rg_status.setOnCheckedChangeListener(this);
        // Checking the button fires onCheckedChanged, which moves the pager. With no match, the
        // pager stays on its first page.
        if (lastCheckedBtn != null)
            lastCheckedBtn.setChecked(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        ((DeliveryInfoListPager) pagerItems.get(position)).radioButton.setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The tag set in onCreate gives the page for the checked button.
        int page = (Integer) group.findViewById(checkedId).getTag();
        // Swiping checks the page's button through onPageSelected, which calls back here. This
        // guard stops the pager from being set again to the page it already shows.
        if (vp_main.getCurrentItem() != page)
            vp_main.setCurrentItem(page);
    }

    class DeliveryInfoListPager extends PagerItem {
        /**
         * The status filter sent with every list request for this page.
         */
        private String status = "";
        private RadioButton radioButton = null;

        ListViewWarp lvp = null;
        private List<DeliveryOrder> deliveryOrders = new ArrayList<DeliveryOrder>();
        private SimpleListAdapter deliveryAdapter = null;
        Address departure = null;
        Address destination = null;
        private SimpleViewInitor deliveryInitor = new SimpleViewInitor() {
            @Override
            public View initView(Context context, int position, View convertView, ViewGroup parent, Object item) {
                DeliveryOrder infoItem = (DeliveryOrder) item;
                if (convertView == null) {
                    convertView = LinearLayout.inflate(context, R.layout.item_driverdeliveryorder, null);
                }
                return renderDeliveryOrderItem(convertView, infoItem);
            }
        };

        public DeliveryInfoListPager(String status, RadioButton radioButton) {
            this.status = status;
            this.radioButton = radioButton;
        }

        /**
         * With refresh true the list is cleared on success and reloaded from the start. With
         * false, the next page is appended. The paging params are built from the current list and
         * this flag.
         */
        private void onLoadInfos(final boolean refresh) {
            getRequestContext().add("getDriverDeliveryOrders", new com.renlario.hyapp.net.Callback<DeliveryOrdersR>() {
                @Override
                public boolean callback(DeliveryOrdersR result) {
                    if (result != null && result.isSuccess() && result.data != null && result.data.items != null) {
                        if (refresh)
                            deliveryOrders.clear();
                        for (DeliveryOrder item : result.data.items)
                            deliveryOrders.add(item);

                        deliveryAdapter.notifyDataSetChanged();
                        // Once the loaded count reaches the server total, loading more is switched
                        // off. For example, total 0 with no items shows "nodata", while total 20
                        // with 20 items shows "nomore".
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
                    // The refresh indicator is cleared whether or not the request succeeded.
                    lvp.setRefreshing(false);
                    return false;
                }
            }, DeliveryOrdersR.class, ParamUtils.freeParam(ParamUtils.pageParam(deliveryOrders, refresh), "status", status));
        }


        @Override
        public View getView() {
            // The list is built and first loaded only on the first getView call. Later calls
            // return the same root view without loading again.
            if (lvp == null) {
                deliveryAdapter = new SimpleListAdapter(context, deliveryOrders, deliveryInitor);
                SwipeRefreshLayout bg = (SwipeRefreshLayout) SwipeRefreshLayout.inflate(context, R.layout.comp_listview, null);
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
                }, bg);
                lvp.getRootView();
                onLoadInfos(true);
            }
            return lvp.getRootView();
        }
    }
}
