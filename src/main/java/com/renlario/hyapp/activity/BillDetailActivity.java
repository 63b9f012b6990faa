/*
 * Shows a paged, pull-to-refresh list of money records from the getMoneyList request. The adapter
 * wraps the moneys list, so each reply changes that list in place and then notifies the adapter.
 * ListViewWarp calls onLoadData(true) on refresh and onLoadData(false) on load-more, and onCreate
 * starts with a clearing load.
 */
package com.renlario.hyapp.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.Money;
import com.renlario.hyapp.model.MoneysR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.view.ListViewWarp;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;

import java.util.ArrayList;
import java.util.List;

public class BillDetailActivity extends BaseActivity{
    private List<Money> moneys=new ArrayList<Money>();
    private SimpleListAdapter sa=null;
    ListViewWarp lvw = null;

    /**
     * Reuses the recycled row view when given one and inflates item_score only when it is null.
     * The view renderer then fills the row from the Money item.
     */
    private SimpleViewInitor svi=new SimpleViewInitor(){

        @Override
        public View initView(Context context, int index, View v, ViewGroup parent, Object item) {
            Money p=(Money)item;
            if(v==null){
                v= LinearLayout.inflate(context,R.layout.item_score, null);

            }
            getViewRender().renderView(v,p);
            return v;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_detail);
        setTitle(R.string.bill_detail);
        initHead(R.mipmap.head_back,0);

        sa=new SimpleListAdapter(this,moneys,svi);
        SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl_listview);
        lvw = new ListViewWarp(this, sa, new ListViewWarp.WarpHandler() {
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
        lvw.getRootView();
        onLoadData(true);
    }

    /**
     * The page parameters are built from the current list and the clear flag. Rows are cleared
     * only after a successful reply, so a failed refresh keeps the old rows.
     */
    private void onLoadData(final boolean flagClear){
                getRequestContext().add("getMoneyList", new Callback<MoneysR>() {
                    @Override
                    public boolean callback(MoneysR data) {
                        if(data!=null && data.isSuccess()) {
                            if(flagClear)
                                moneys.clear();
                            moneys.addAll(data.data.items);
                            sa.notifyDataSetChanged();
                            // Paging stops once the loaded count reaches the server total. With a
                            // total of 25, pages of 20 and then 5 give 25 ≥ 25. A total of 0
                            // leaves the list empty and shows the no-data text instead.
                            if (moneys.size() >= data.data.total) {
                                if (moneys.size() > 0) {
                                    lvw.setNoMoreText(getString(R.string.nomore));
                                    lvw.setNoMoreText("");
                                    lvw.setNoMore(true);
                                } else {
                                    lvw.setNoMoreText(getString(R.string.nodata));
                                    lvw.setNoMore(true);
                                }
                            }
                        }
                        // The refresh spinner is stopped whether or not the request succeeded.
                        lvw.setRefreshing(false);
                        return false;
                    }
                }, MoneysR.class, ParamUtils.pageParam(moneys, flagClear));
            }
}
