/*
 * Lists the drivers in the user's car team with pull-to-refresh and paged loading. The user can
 * remove a driver after a confirm dialog, and the header's right button opens an add screen.
 * onCreate wires the shared drivers list to the adapter and ListViewWarp, then loads the first
 * page. Every later load, whether from refresh, load-more, a removal or a returned add screen,
 * goes through onLoadData, whose callback is the only place the list is changed.
 */
package com.renlario.hyapp.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.Tags;
import com.renlario.hyapp.model.Array;
import com.renlario.hyapp.model.Driver;
import com.renlario.hyapp.model.DriversR;
import com.renlario.hyapp.model.Response;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.view.ListViewWarp;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 车队管理
 */
public class CarTeamActivity extends BaseActivity{
    /**
     * Backing list shared by the adapter and by ParamUtils.pageParam, which builds the paging
     * parameters from it.
     */
    private List<Driver> drivers = new ArrayList<>();
    private SimpleListAdapter driverAdapter = null;

    /**
     * Binds one driver row and reuses a recycled view. The remove listener is set anew on every
     * bind, so it captures the driver now shown in that row rather than the one the view held
     * before.
     */
    private SimpleViewInitor driverinitor = new SimpleViewInitor() {
        @Override
        public View initView(Context context, int i, View view, ViewGroup viewGroup, Object o) {
            final Driver driver = (Driver) o;
            View item_view = view;

            if (view == null) {
                item_view = LinearLayout.inflate(context, R.layout.item_team_driver, null);
            }

            renderDriverItem(item_view, driver);

            TextView tv_remove_driver = (TextView) item_view.findViewById(R.id.tv_remove_driver);
            tv_remove_driver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createMessageDialog(R.string.tips, R.string.query_remove_driver, R.string.tips_ok, R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Map<String, String> params = new HashMap<String, String>();
                            // Each request removes one driver, whose id goes in the driverids
                            // field as a string.
                            params.put("driverids", String.valueOf(driver.id));

                            getRequestContext().add("removeTeamDrivers", new com.renlario.hyapp.net.Callback<Response>() {
                                @Override
                                public boolean callback(Response response) {
                                    // response is null on a network error.
                                    if (response != null && response.isSuccess()) {
                                        // After a successful removal the list is reloaded from the
                                        // first page instead of dropping the item locally, so the
                                        // total and no-more state come from the server again. A
                                        // failed request leaves the list unchanged and shows no
                                        // message.
                                        CarTeamActivity.this.onLoadData(true);
                                        showToast(R.string.remove_success);
                                    }
                                    return false;
                                }
                            }, Response.class, params);
                        }
                    }, null, null).show();
                }
            });
            return item_view;
        }
    };

    ListViewWarp lvp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_carteam);
        this.initHead(R.mipmap.head_back, R.mipmap.head_add);
        this.setTitle(R.string.carteam_manager);

        // The adapter holds the same list instance that onLoadData edits, so the field must keep
        // pointing at this list rather than a new one.
        driverAdapter = new SimpleListAdapter(this, drivers, driverinitor);

        SwipeRefreshLayout srl = (SwipeRefreshLayout) this.findViewById(R.id.srl_listview);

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
        }, srl);
        lvp.getRootView();

        // Initial load with clear set, starting from the first page.
        this.onLoadData(true);
    }

    /**
     * With clear true (a refresh), the list is emptied inside the callback and only after a
     * successful response, so a failed refresh keeps the old rows. With clear false, the next page
     * is appended.
     */
    private void onLoadData(final boolean clear) {
        this.getRequestContext().add("getTeamDrivers", new com.renlario.hyapp.net.Callback<DriversR>() {
            @Override
            public boolean callback(DriversR response) {
                if (response != null && response.isSuccess()) {
                    if (clear) {
                        drivers.clear();
                    }

                    for (Driver item : response.data.items) {
                        drivers.add(item);
                    }

                    driverAdapter.notifyDataSetChanged();

                    // Marks the end once the loaded count reaches the server's total. With total
                    // 25, after pages of 20 and 5 the list holds 25 and shows the no-more text;
                    // with total 0 and nothing loaded it shows the no-data text instead. Below the
                    // total nothing changes, so load-more stays possible.
                    if (drivers.size() >= response.data.total) {
                        if (drivers.size() > 0) {
                            lvp.setNoMoreText(getString(R.string.nomore));
                            lvp.setNoMore(true);
                        } else {
                            lvp.setNoMoreText(getString(R.string.nodata));
                            lvp.setNoMore(true);
                        }
                    }
                }

                // Runs on success and failure alike, so the refresh spinner always stops.
                lvp.setRefreshing(false);
                return false;
            }
        }, DriversR.class, ParamUtils.pageParam(drivers, clear));
    }

    @Override
    public void onClick(View view) {
        // The header's right button, set with head_add in onCreate, opens the add-driver screen.
        // The request code lets onActivityResult recognise its return.
        if (view.getId() == R.id.ib_head_right) {
            Intent intent = new Intent(this.getBaseContext(), AddTeamDriverActivity.class);
            this.startActivityForResult(intent, Tags.CODE_EDIT);
        }

        // The base handler is still called for every click, including the one handled above.
        super.onClick(view);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the add screen triggers a reload from the first page; every other
        // result goes to the base class.
        if (requestCode == Tags.CODE_EDIT && resultCode == RESULT_OK) {
            this.onLoadData(true);
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
