/*
 * Shows drivers as a paged list, loaded by the "getDrivers" request with page parameters built
 * from the current list and the refresh flag. Pull-to-refresh and load-more both go through
 * onRefresh, and the adapter reads the same drivers list that the request callback fills. The list
 * view wrapper shows a final "no more" or "no data" text once the list holds every driver the
 * server reports.
 */
package com.renlario.hyapp.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.Driver;
import com.renlario.hyapp.model.DriversR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.view.ListViewWarp;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;

import java.util.ArrayList;
import java.util.List;

public class DriverListFragment extends BaseFragment {
    private List<Driver> drivers = new ArrayList<>();
    private SimpleListAdapter driverAdapter = null;
    /**
     * Reuses a recycled row when one is passed and inflates item_driverinfo only when none is. The
     * activity's renderDriverItem fills the row from the Driver.
     */
    private SimpleViewInitor driverinitor = new SimpleViewInitor() {
        @Override
        public View initView(Context context, int i, View view, ViewGroup viewGroup, Object o) {
            Driver d = (Driver) o;
            if (view == null)
                view = LinearLayout.inflate(context, R.layout.item_driverinfo, null);
            return getBaseActivity().renderDriverItem(view, d);
        }
    };
    ListViewWarp lvp = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and adapter are built once and cached in rootView. Later calls return the same
        // view without loading the list again.
        if (rootView == null) {
            driverAdapter = new SimpleListAdapter(getBaseActivity(), drivers, driverinitor);
            // Pull-to-refresh passes true, which replaces the list. Load-more passes false, which
            // appends the next page.
            lvp = new ListViewWarp(getBaseActivity(), driverAdapter, new ListViewWarp.WarpHandler() {
                @Override
                public boolean onRefresh() {
                    DriverListFragment.this.onRefresh(true);
                    return true;
                }

                @Override
                public boolean onLoadMore() {
                    DriverListFragment.this.onRefresh(false);
                    return true;
                }
            }, null);
            rootView = lvp.getRootView();
            onRefresh(true);
        }
        return rootView;
    }

    @Override
    public void onRefresh(final boolean refresh) {
        getRequestContext().add("getDrivers", new Callback<DriversR>() {

            @Override
            public boolean callback(DriversR driversR) {
                if (driversR != null && driversR.isSuccess()) {
                    // Only a refresh clears the list, so a load-more answer adds its items after
                    // the ones already shown.
                    if(refresh)
                        drivers.clear();
                    drivers.addAll(driversR.data.items);
                    driverAdapter.notifyDataSetChanged();
                    // With a server total of 25 and two pages of 20 and 5, the size reaches 25, so
                    // loading stops with the "no more" text. With a total of 0 and an empty list,
                    // the "no data" text is shown instead.
                    if (drivers.size() >= driversR.data.total) {
                        if (drivers.size() > 0) {
                            lvp.setNoMoreText(getString(R.string.nomore));
                            lvp.setNoMore(true);
                        } else {
                            lvp.setNoMoreText(getString(R.string.nodata));
                            lvp.setNoMore(true);
                        }
                    }
                }
                // The spinner stops even when the answer is null or unsuccessful.
                lvp.setRefreshing(false);
                return false;
            }
        }, DriversR.class, ParamUtils.pageParam(drivers, refresh));
    }
}
