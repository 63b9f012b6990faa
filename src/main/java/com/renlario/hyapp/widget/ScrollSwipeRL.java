package com.renlario.hyapp.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh layout a ProgressWebView may sit in; the page's progress ends its spinner.
 */
public class ScrollSwipeRL extends SwipeRefreshLayout {

    public ScrollSwipeRL(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
