/*
 * Lists the users returned by the "getFriends" request in a pull-to-refresh list with load-more,
 * wrapping the layout's srl_listview in a ListViewWarp. onCreate starts the first load. Refresh
 * reloads from the start and load-more appends, both through onLoadData, which marks the end of
 * the list once the loaded count reaches the server total.
 */
package com.renlario.hyapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renlario.hyapp.R;
import com.renlario.hyapp.Tags;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.model.UsersR;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.view.ListViewWarp;
import com.sin.android.sinlibs.adapter.SimpleListAdapter;
import com.sin.android.sinlibs.adapter.SimpleViewInitor;

import java.util.ArrayList;
import java.util.List;

public class MyFollowsActivity extends BaseActivity {

    private List<User> users = new ArrayList<User>();
    private SimpleListAdapter userAdapter = null;


    private SimpleViewInitor userinitor = new SimpleViewInitor() {
        @Override
        public View initView(Context context, int i, View view, ViewGroup viewGroup, Object data) {
            User user = (User) data;

            // Inflates item_follow only when there is no view to recycle, then fills it with
            // renderUserItem.
            if (view == null)
                view = LinearLayout.inflate(context, R.layout.item_follow, null);

            renderUserItem(view, user);

            return view;
        }
    };

    ListViewWarp lvp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myfollows);

        initHead(R.mipmap.head_back, 0);
        setTitle(R.string.my_follows);


        // The adapter wraps the users list itself, so onLoadData changes that list and then
        // notifies the adapter.
        userAdapter = new SimpleListAdapter(this, users, userinitor);
        SwipeRefreshLayout srl = (SwipeRefreshLayout) findViewById(R.id.srl_listview);
        lvp = new ListViewWarp(this, userAdapter, new ListViewWarp.WarpHandler() {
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
        onLoadData(true);

    }

    /**
     * With clear true, the list is replaced. Otherwise results are appended.
     */
    void onLoadData(final boolean clear) {
        // pageParam gets the current users list and the clear flag, so the requested page follows
        // from how many users are already loaded.
        getRequestContext().add("getFriends", new com.renlario.hyapp.net.Callback<UsersR>() {
            @Override
            public boolean callback(UsersR usersR) {
                if (usersR != null && usersR.isSuccess()) {
                    // Old rows are dropped only after a successful response, so the list stays on
                    // screen while a refresh is running.
                    if (clear) users.clear();
                    users.addAll(usersR.data.items);
                    userAdapter.notifyDataSetChanged();

                    // Reaching the total stops load-more. An empty result, where 0 >= 0, takes the
                    // "no data" branch.
                    if (users.size() >= usersR.data.total) {
                        if (users.size() > 0) {
                            lvp.setNoMoreText(getString(R.string.nomore));
                            lvp.setNoMoreText("");
                            lvp.setNoMore(true);
                        } else {
                            lvp.setNoMoreText(getString(R.string.nodata));
                            lvp.setNoMore(true);
                        }
                    }
                }
                // The spinner is stopped whether or not the request succeeded.
                lvp.setRefreshing(false);
                return false;
            }
        }, UsersR.class, ParamUtils.pageParam(users, clear));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result for request code CODE_EDIT reloads the list from the start. Every other
        // result goes to the base class.
        if (requestCode == Tags.CODE_EDIT && resultCode == RESULT_OK) {
            onLoadData(true);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
