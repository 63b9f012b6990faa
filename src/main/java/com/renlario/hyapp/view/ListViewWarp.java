package com.renlario.hyapp.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.utils.ViewUtils;

/**
 * Pull-to-refresh and load-more around the one ListView inside a SwipeRefreshLayout. A footer
 * row shows "loading" or the no-more text.
 */
public class ListViewWarp implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    public interface WarpHandler {
        boolean onRefresh();

        boolean onLoadMore();
    }

    private SwipeRefreshLayout root;
    private WarpHandler handler;
    private TextView tv_footer;
    private boolean noMore = false;
    private boolean loading = false;
    private String noMoreText = "";

    /**
     * With a null root the wrapper inflates its own from comp_listview.
     */
    public ListViewWarp(Context context, ListAdapter adapter, WarpHandler handler, SwipeRefreshLayout root) {
        if (root == null) {
            root = (SwipeRefreshLayout) SwipeRefreshLayout.inflate(context, R.layout.comp_listview, null);
        }
        this.root = root;
        this.handler = handler;
        ViewUtils.initSwipeRefreshLayout(root);
        root.setOnRefreshListener(this);

        ListView listView = null;
        for (int i = 0; i < root.getChildCount() && listView == null; i++) {
            if (root.getChildAt(i) instanceof ListView) {
                listView = (ListView) root.getChildAt(i);
            }
        }
        tv_footer = new TextView(context);
        tv_footer.setGravity(Gravity.CENTER);
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        tv_footer.setPadding(padding, padding, padding, padding);
        listView.addFooterView(tv_footer, null, false);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(this);
        refreshFooter();
    }

    public View getRootView() {
        return root;
    }

    public void setNoMoreText(String noMoreText) {
        this.noMoreText = noMoreText;
        refreshFooter();
    }

    public void setNoMore(boolean noMore) {
        this.noMore = noMore;
        refreshFooter();
    }

    /**
     * Every load ends with setRefreshing(false), which also ends a load-more. A refresh started
     * by code (true) starts over, like a pull.
     */
    public void setRefreshing(boolean refreshing) {
        root.setRefreshing(refreshing);
        if (refreshing) {
            setNoMore(false);
        } else {
            loading = false;
        }
    }

    private void refreshFooter() {
        tv_footer.setText(noMore ? noMoreText : root.getContext().getString(R.string.doing_loading));
    }

    @Override
    public void onRefresh() {
        setNoMore(false);
        loading = true;
        handler.onRefresh();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * The footer is always the last row, so more than one row means data is shown; once its end
     * is in sight, the next page is asked for, one request at a time.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount > 1 && firstVisibleItem + visibleItemCount >= totalItemCount && !noMore && !loading) {
            loading = true;
            handler.onLoadMore();
        }
    }
}
