/*
 * Lists the user's bids as a row of radio-button tabs over a ViewPager, with one page per button.
 * onCreate reads the "type" extra to choose the title and the shared pricetype filter, and the
 * "param" extra to choose which tab starts checked by matching button tags. Each page is an
 * InfoBidListPager that builds its swipe-refresh list on the first getView and pages "getMyBids"
 * results filtered by its own status and the shared pricetype. The two listeners keep tabs and
 * pages in step: selecting a page checks its button, and checking a button moves the pager.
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
import com.renlario.hyapp.model.DeliveryInfo;
import com.renlario.hyapp.model.DeliveryInfosR;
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

/**
 * 我的出价列表
 */
public class MyInfoBidsActivity extends BaseActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Outer activity used by the pages as the context for adapters and inflation.
     */
    private BaseActivity context = MyInfoBidsActivity.this;
    /**
     * Sent with every page's request; "0" and "1" are kept, and any other value becomes "".
     */
    private String pricetype = "";

    List<PagerItem> pagerItems = new ArrayList<>();

    private ViewPager vp_main = null;
    private RadioGroup rg_status = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InjectUtils.injectViews(this, R.id.class);
        setContentView(R.layout.activity_myinfobids);

        initHead(R.mipmap.head_back, 0);
        InjectUtils.injectViews(this, R.id.class);

        String status = getIntent().getStringExtra("param");
        // A missing extra becomes "", which matches a button that has no tag.
        if (status == null) status = "";
        pricetype = getIntent().getStringExtra("type");

        if ("0".equals(pricetype)) {
            setTitle(R.string.mygrab);
        } else if ("1".equals(pricetype)) {
            setTitle(R.string.mybid);
        } else {
            pricetype = "";
            setTitle(R.string.mygraborbig);
        }

        RadioButton defaultButton = null;
        for (int i = 0; i < this.rg_status.getChildCount(); i++) {
            View view = rg_status.getChildAt(i);
            if (view instanceof RadioButton) {
                RadioButton rb = (RadioButton) view;

                // The button's tag is read as its status filter before the next line replaces it
                // with the index, so these two steps cannot be swapped.
                String param = rb.getTag() != null ? rb.getTag().toString() : "";
                rb.setTag(i);/* 使用 tag 保存索引，索引刚好和 ViewPager 的索引一致 */

                // If several buttons match, the last one wins; with no match defaultButton stays
                // null and the pager remains on its first page.
                if (status.equals(param)) defaultButton = rb;
                pagerItems.add(new InfoBidListPager(param, rb));
            }
        }

        this.vp_main.setAdapter(new SimplePagerAdapter(pagerItems));
        this.vp_main.setOnPageChangeListener(this);

        rg_status.setOnCheckedChangeListener(this);

        // This runs after the listener is attached, so onCheckedChanged moves the pager to the
        // checked tab.
        if (defaultButton != null) defaultButton.setChecked(true);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Checking the button fires onCheckedChanged, which finds the pager already at that index and
     * does nothing, so the two listeners do not loop.
     */
    @Override
    public void onPageSelected(int position) {
        ((InfoBidListPager) pagerItems.get(position)).radioButton.setChecked(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The tag is the Integer index set in onCreate; for example, the button tagged 2 moves the
        // pager to page 2.
        int selIndex = (Integer) group.findViewById(checkedId).getTag();
        // The guard skips setCurrentItem when the change came from a swipe and the pager is
        // already there.
        if (this.vp_main.getCurrentItem() != selIndex) this.vp_main.setCurrentItem(selIndex);
    }

    /**
     * 委托单列表
     */
    class InfoBidListPager extends PagerItem {
        /**
         * Status filter sent with each request for this page.
         */
        private String status = "";
        private RadioButton radioButton = null;
        ListViewWarp lvp = null;

        /**
         * Backs the adapter: a reload clears it and load-more appends to it.
         */
        private List<DeliveryInfo> deliveryInfos = new ArrayList<>();
        private SimpleListAdapter deliveryAdapter = null;
        Address departure = null;
        Address destination = null;

        private SimpleViewInitor deliveryInitor = new SimpleViewInitor() {
            @Override
            public View initView(Context context, int index, View convertView, ViewGroup parent, Object data) {
                DeliveryInfo item = (DeliveryInfo) data;
                // A new row is inflated only when the list offers none to recycle.
                if (convertView == null)
                    convertView = LinearLayout.inflate(context, R.layout.item_myinfobid, null);
                return renderDeliveryInfoItem(convertView, item);
            }
        };

        public InfoBidListPager(String status, RadioButton rb) {
            this.status = status;
            this.radioButton = rb;
        }

        /**
         * Paging parameters come from ParamUtils.pageParam, given the current list and the reload
         * flag.
         */
        private void onLoadInfos(final boolean reload) {

            Callback<DeliveryInfosR> deliveryInfosRCallback = new Callback<DeliveryInfosR>() {
                @Override
                public boolean callback(DeliveryInfosR val) {
                    // A failed or empty response leaves the list untouched, but the refresh
                    // indicator is still stopped below.
                    if (val != null && val.isSuccess() && val.data != null && val.data.items != null) {
                        // The list is cleared only after the new page has arrived, so the old rows
                        // stay visible during a reload.
                        if (reload) deliveryInfos.clear();

                        for (DeliveryInfo item : val.data.items)
                            deliveryInfos.add(item);

                        deliveryAdapter.notifyDataSetChanged();
                        // When the loaded count reaches the server total, the end marker is shown:
                        // a total of 0 with nothing loaded shows nodata, and 25 of 25 loaded shows
                        // nomore.
                        if (deliveryInfos.size() >= val.data.total)
                            if (deliveryInfos.size() > 0) {
                                lvp.setNoMoreText(getString(R.string.nomore));
                                lvp.setNoMore(true);
                            }else{
                                lvp.setNoMoreText(getString(R.string.nodata));
                                lvp.setNoMore(true);
                            }
                    }
                    lvp.setRefreshing(false);
                    return false;
                }
            };
            getRequestContext().add("getMyBids", deliveryInfosRCallback, DeliveryInfosR.class
                    , ParamUtils.freeParam(ParamUtils.pageParam(deliveryInfos, reload), "status", status, "pricetype", pricetype));
        }

        @Override
        public View getView() {
            // The list is built once per page on its first display; later calls return the same
            // root, so rows persist across page switches.
            if (lvp == null) {
                deliveryAdapter = new SimpleListAdapter(context, deliveryInfos, deliveryInitor);
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) SwipeRefreshLayout.inflate(context, R.layout.comp_listview, null);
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
                }, swipeRefreshLayout);
                lvp.getRootView();
                // The first display triggers the initial load.
                onLoadInfos(true);
            }
            return lvp.getRootView();
        }
    }
}
