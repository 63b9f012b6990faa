// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): one page of a SimplePagerAdapter;
// subclasses build their view once and return it on every call.
package com.sin.android.sinlibs.adapter;

import android.view.View;

public abstract class PagerItem {

    public PagerItem() {
    }

    public abstract View getView();
}
