// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): builds or rebinds one row of a
// SimpleListAdapter.
package com.sin.android.sinlibs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface SimpleViewInitor {
    View initView(Context context, int position, View convertView, ViewGroup parent, Object data);
}
