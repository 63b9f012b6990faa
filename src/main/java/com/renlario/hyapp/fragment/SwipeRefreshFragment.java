/*
 * Gives subclasses optional pull-to-refresh: initSwipeRefresh must run after rootView is inflated,
 * and it routes each pull to onRefresh(true).
 */
package com.renlario.hyapp.fragment;

import android.support.v4.widget.SwipeRefreshLayout;

import com.renlario.hyapp.R;
import com.renlario.hyapp.utils.ViewUtils;

public abstract class SwipeRefreshFragment extends BaseFragment {
    private SwipeRefreshLayout swipeRefreshLayout = null;

    protected void initSwipeRefresh() {
        initSwipeRefresh(R.id.srl_main);
    }

    protected void initSwipeRefresh(int viewId) {
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(viewId);

        if (swipeRefreshLayout != null) {
            ViewUtils.initSwipeRefreshLayout(swipeRefreshLayout);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    SwipeRefreshFragment.this.onRefresh(true);
                }
            });
        }
    }

    /**
     * Does nothing when no layout was found.
     */
    protected void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }
}
