package com.renlario.hyapp.utils;

import android.support.v4.widget.SwipeRefreshLayout;

import com.renlario.hyapp.R;

public class ViewUtils {

    /**
     * Common look of every pull-to-refresh layout. Callers set the listener themselves.
     */
    public static void initSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        swipeRefreshLayout.setColorSchemeResources(R.color.v2main);
    }
}
