/*
 * Shows a paged, pull-to-refresh list of drivers fetched from the server. onCreate binds the
 * shared drivers list to a SimpleListAdapter whose initor inflates rows, wraps that adapter in a
 * ListViewWarp tied to the swipe layout, and loads the first page. Refresh and load-more gestures
 * both go to onLoadData. Its callback replaces or extends the same list the adapter reads, flags
 * the end of data, and stops the refresh indicator.
 */
package com.renlario.hyapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.Driver;
import com.renlario.hyapp.model.DriversR;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.view.ListViewWarp;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;

import java.util.ArrayList;
import java.util.List;

public class DriverListActivity extends BaseActivity {

    /**
     * Backing list shared by reference with driverAdapter; onLoadData changes it in place and then
     * calls notifyDataSetChanged so the adapter picks up the change.
     */
    private List<Driver> drivers = new ArrayList<Driver>();
    private SimpleListAdapter driverAdapter = null;

    private SimpleViewInitor driverinitor = new SimpleViewInitor() {
        @Override
        public View initView(Context ctx, int pos, View view, ViewGroup root, Object data) {

            final Driver entry = (Driver) data;

            // A recycled row is reused as it is, and only a missing row is inflated from
            // item_driverinfo; either way renderDriverItem fills it from the entry.
            if (view == null) {
                view = LinearLayout.inflate(ctx, R.layout.item_driverinfo, null);
            }

            return renderDriverItem(view, entry);
        }
    };

    ListViewWarp lvp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_list);
        setTitle(R.string.driverlist);
        initHead(R.mipmap.head_back, 0);

        // The adapter has to exist before ListViewWarp is built, because it is handed to the
        // wrapper's constructor.
        driverAdapter = new SimpleListAdapter(this, drivers, driverinitor);

        SwipeRefreshLayout srl_listview = (SwipeRefreshLayout) findViewById(R.id.srl_listview);

        lvp = new ListViewWarp(this, driverAdapter, new ListViewWarp.WarpHandler() {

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

        // The first load uses isFirstPage true, so any content is cleared and paging starts from
        // the beginning.
        onLoadData(true);
    }

    /**
     * With isFirstPage true the list is cleared before the new items are appended, while false
     * appends the next page; ParamUtils.pageParam builds the paging parameters from the current
     * list and this flag.
     */
    void onLoadData(final boolean isFirstPage) {

        getRequestContext().add("getDrivers", new com.renlario.hyapp.net.Callback<DriversR>() {
            @Override
            public boolean callback(DriversR dataR) {

                if (dataR != null && dataR.isSuccess()) {
                    if (isFirstPage) {
                        drivers.clear();
                    }
                    drivers.addAll(dataR.data.items);
                    driverAdapter.notifyDataSetChanged();
                    // End of data is reached once the list holds at least the server's total, e.g.
                    // 25 of 25. A non-empty list then shows the "no more" text, and a total of 0
                    // with an empty list shows the "no data" text instead.
                    if (drivers.size() >= dataR.data.total) {
                        if (drivers.size() > 0) {
                            lvp.setNoMoreText(getString(R.string.nomore));
                            lvp.setNoMore(true);
                        } else {
                            lvp.setNoMoreText(getString(R.string.nodata));
                            lvp.setNoMore(true);
                        }
                    }
                }
                // Runs after failed or null responses too, so the refresh indicator always stops.
                lvp.setRefreshing(false);

                return false;
            }
        }, DriversR.class,
                ParamUtils.pageParam(drivers, isFirstPage)
        );
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The right head button is ignored here; every other click falls through to the base
            // handler.
            case R.id.ib_head_right:
                break;

            default:
                super.onClick(view);
        }
    }

}
