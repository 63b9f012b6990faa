/*
 * Shows the "getMyDeliveryInfos" results split by status, with one ViewPager page for each
 * RadioButton in rg_status. onCreate reads each button's tag as that page's status filter, then
 * overwrites the tag with the button's child index. The two listeners use that index to map
 * between page and button: a swipe checks the page's button, and checking a button moves the
 * pager. Each page builds its list on the first getView and loads data in pages. The "param"
 * intent extra chooses which status is checked first.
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
 * 我的货源
 */
public class MyDeliveryInfosActivity extends BaseActivity implements ViewPager.OnPageChangeListener, RadioGroup.OnCheckedChangeListener {

    /**
     * Lets the inner pager class pass the activity as a Context.
     */
    private BaseActivity context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InjectUtils.injectViews(this, R.id.class);
        setContentView(R.layout.activity_mydeliveryinfos);
        initHead(R.mipmap.head_back, 0);
        setTitle(R.string.mysources);

        InjectUtils.injectViews(this, R.id.class);

        String param = getIntent().getStringExtra("param");
        // A missing param becomes empty, so a button with no tag is the one checked by default.
        // When several buttons match, the last one wins.
        if (param == null) param = "";
        RadioButton defBt = null;
        for (int i = 0; i < rg_status.getChildCount(); i++) {
            View child = rg_status.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton rb = (RadioButton) child;
                String tag = rb.getTag() != null ? rb.getTag().toString() : "";
                // The original tag is read before it is replaced by the child index that
                // onCheckedChanged uses as the pager position.
                rb.setTag(i);
                if (param.equals(tag)) defBt = rb;
                pagerItems.add(new DeliveryInfoListPager(tag, rb));
            }
        }
        vp_main.setAdapter(new SimplePagerAdapter(pagerItems));
        vp_main.setOnPageChangeListener(this);

        rg_status.setOnCheckedChangeListener(this);
        // Checking the button fires onCheckedChanged, which moves the pager to that page. With no
        // match, nothing is checked and the pager stays on page 0.
        if (defBt != null) {
            defBt.setChecked(true);
        }
    }




    /**
     * Each page owns its own list, adapter and ListViewWarp, so switching pages keeps the rows
     * each page has already loaded.
     */
    class DeliveryInfoListPager extends PagerItem {

        private String status = "";
        private RadioButton radioButton = null;

        public DeliveryInfoListPager(String status, RadioButton radioButton) {
            this.status = status;
            this.radioButton = radioButton;
        }

        ListViewWarp lvp = null;
        private List<DeliveryInfo> deliveryInfos = new ArrayList<DeliveryInfo>();
        private SimpleListAdapter deliveryAdapter = null;

        Address departure = null;
        Address destination = null;

        /**
         * Inflates a row only when there is no view to recycle, then lets renderDeliveryInfoItem
         * fill it.
         */
        private SimpleViewInitor deliveryInitor = new SimpleViewInitor() {
            @Override
            public View initView(Context context, int i, View view, ViewGroup viewGroup, Object data) {
                DeliveryInfo item = (DeliveryInfo) data;
                if (view == null)
                    view = LinearLayout.inflate(context, R.layout.item_mydeliveryinfo, null);

                return renderDeliveryInfoItem(view, item);
            }
        };

        /**
         * With reload true, the list is cleared and refilled from the start. With false, the next page
         * is appended. Paging is derived from the current list size.
         */
        private void onLoadInfos(final boolean reload) {

            getRequestContext().add("getMyDeliveryInfos", new com.renlario.hyapp.net.Callback<DeliveryInfosR>() {
                @Override
                public boolean callback(DeliveryInfosR deliveryInfosR) {

                    // A failed or empty response leaves the list unchanged, but the refresh
                    // spinner is still stopped below.
                    if (deliveryInfosR != null && deliveryInfosR.isSuccess()) {
                        if (deliveryInfosR.data != null && deliveryInfosR.data.items != null) {
                            if (reload) deliveryInfos.clear();
                            for (DeliveryInfo item : deliveryInfosR.data.items) {
                                deliveryInfos.add(item);
                            }
                            deliveryAdapter.notifyDataSetChanged();

                            // Paging ends once the loaded count reaches the server total. For
                            // example, a total of 0 with no items gives 0 >= 0 and shows the "no
                            // data" text, while 20 of 20 shows "no more".
                            if (deliveryInfos.size() >= deliveryInfosR.data.total) {
                                if (deliveryInfos.size() > 0) {
                                    lvp.setNoMoreText(getString(R.string.nomore));
                                    lvp.setNoMore(true);
                                } else {
                                    lvp.setNoMoreText(getString(R.string.nodata));
                                    lvp.setNoMore(true);
                                }
                            }

                        }
                    }
                    lvp.setRefreshing(false);
                    return false;
                }
            }, DeliveryInfosR.class, ParamUtils.freeParam(ParamUtils.pageParam(deliveryInfos, reload), "status", status));

        }

        @Override
        public View getView() {
            // The adapter, list view and first load are created only on the first call. Later
            // calls return the same root view, so loaded rows survive the ViewPager dropping and
            // re-adding the page.
            if (lvp == null) {
                deliveryAdapter = new SimpleListAdapter(context, deliveryInfos, deliveryInitor);
                SwipeRefreshLayout srl = (SwipeRefreshLayout) SwipeRefreshLayout.inflate(context, R.layout.comp_listview, null);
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
                }, srl);

                lvp.getRootView();
                onLoadInfos(true);
            }
            return lvp.getRootView();
        }
    }


    List<PagerItem> pagerItems = new ArrayList<PagerItem>();
    private ViewPager vp_main = null;
    private RadioGroup rg_status = null;


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps the button row in step with swipes. onCheckedChanged then finds the pager already on
     * that index and does nothing, so the two listeners do not loop.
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
        RadioButton radioButton = (RadioButton) group.findViewById(checkedId);
        // The Integer tag set in onCreate is unboxed here as the page index.
        int pageIndex = (int) radioButton.getTag();
        if (vp_main.getCurrentItem() != pageIndex) vp_main.setCurrentItem(pageIndex);
    }
}
