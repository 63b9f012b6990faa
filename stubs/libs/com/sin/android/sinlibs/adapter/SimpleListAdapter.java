// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): a list adapter over the caller's own
// list (kept by reference), whose rows come from a SimpleViewInitor.
package com.sin.android.sinlibs.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class SimpleListAdapter extends BaseAdapter {

    private final Context context;
    private final List<?> data;
    private final SimpleViewInitor initor;

    public SimpleListAdapter(Context context, List<?> data, SimpleViewInitor initor) {
        this.context = context;
        this.data = data;
        this.initor = initor;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return initor.initView(context, position, convertView, parent, data.get(position));
    }
}
