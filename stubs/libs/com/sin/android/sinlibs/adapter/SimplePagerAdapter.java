// Stand-in for the sinlibs helper library (com.sin.android.sinlibs): a ViewPager adapter over the caller's
// list of PagerItems (kept by reference, so a refilled list shows after notifyDataSetChanged).
package com.sin.android.sinlibs.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class SimplePagerAdapter extends PagerAdapter {

    private final List<? extends PagerItem> items;

    public SimplePagerAdapter(List<? extends PagerItem> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = items.get(position).getView();
        // Pages cache their views, so a view may still sit in an old parent.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
