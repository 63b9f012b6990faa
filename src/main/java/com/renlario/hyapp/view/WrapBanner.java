/*
 * Drives an auto-cycling banner ViewPager found inside the given root view, with a row of dot
 * indicators in ll_points. The first updateBanners call creates the adapter and starts a
 * background loop through asynCall. Every cycleTime ms, that loop posts a step to the next page
 * through safeCall, wrapping back to the first page. Each updateBanners call rebuilds the page
 * items and dots from a Banner array. Page selection highlights the matching dot and resets
 * curIndex, which the loop compares against to skip a step if the page changed in the meantime.
 */
package com.renlario.hyapp.view;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.renlario.hyapp.R;
import com.renlario.hyapp.activity.BaseActivity;
import com.renlario.hyapp.model.Banner;
import com.sin.android.sinlibs.adapter.PagerItem;
import com.sin.android.sinlibs.adapter.SimplePagerAdapter;
import com.sin.android.sinlibs.base.Callable;

import java.util.ArrayList;
import java.util.List;

public class WrapBanner implements ViewPager.OnPageChangeListener {
    private BaseActivity context = null;
    private List<PagerItem> bannerItems = null;
    private SimplePagerAdapter bannersPagerAdapter = null;
    private View ll_banner = null;
    private ViewPager vp_banner = null;
    private List<View> v_points = new ArrayList<View>();
    private LinearLayout ll_points = null;
    /**
     * Holds -1 after any page selection; the loop sets it to the current item just before posting
     * a step.
     */
    private int curIndex = -1;
    /**
     * Milliseconds between automatic advances; a value of zero or less ends the loop after its
     * current sleep.
     */
    private int cycleTime = 4000;

    public WrapBanner(BaseActivity context, View ll_banner) {
        this.context = context;
        this.ll_banner = ll_banner;
        this.vp_banner = (ViewPager)ll_banner.findViewById(R.id.vp_banner);
        this.ll_points = (LinearLayout)ll_banner.findViewById(R.id.ll_points);
        this.vp_banner.setOnPageChangeListener(this);
    }

    public View getRootView() {
        return ll_banner;
    }

    public void updateBanners(Banner[] banners) {
        // Only the first call builds the adapter and starts the loop; later calls refill the same
        // list, so the loop always sees the current items.
        if (bannerItems == null) {
            bannerItems = new ArrayList<PagerItem>();
            bannersPagerAdapter = new SimplePagerAdapter(bannerItems);
            vp_banner.setAdapter(bannersPagerAdapter);

            // Background loop that advances the pager every cycleTime ms while cycleTime is positive
            context.asynCall(new Callable() {
                @Override
                public void call(Object... args) {
                    while (cycleTime > 0) {
                        curIndex = vp_banner.getCurrentItem();
                        context.safeCall(new Callable() {
                            @Override
                            public void call(Object... objects) {
                                try {
                                    // Advances only when there are pages and no page selection
                                    // reset curIndex since it was sampled. With 3 banners on page
                                    // 2, (2+1)%3 = 0 wraps to the first page.
                                    if (bannerItems.size() > 0 && curIndex == vp_banner.getCurrentItem()) {
                                        vp_banner.setCurrentItem((vp_banner.getCurrentItem() + 1) % bannerItems.size(), true);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });

                        try {
                            // cycleTime is reread on each pass, so setCycleTime takes effect at
                            // the next sleep.
                            Thread.sleep(cycleTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        bannerItems.clear();
        ll_points.removeAllViews();
        // An empty array leaves the pager with no pages and the layout with no dots.
        if (banners.length > 0) {
            v_points.clear();
            // Every dot shares one LayoutParams: a square of point_w, with a left margin of half
            // that width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.point_w), context.getResources().getDimensionPixelSize(R.dimen.point_w), 0);
            int margin = context.getResources().getDimensionPixelSize(R.dimen.point_w) / 2;
            lp.setMargins(margin, 0, 0, 0);
            for (Banner banner : banners) {
                bannerItems.add(new BannerItem(context, banner));

                View v = new View(context);
                v.setBackgroundResource(R.drawable.shape_point_n);
                v.setLayoutParams(lp);
                v_points.add(v);
                ll_points.addView(v);
            }

            // The dots were just created in the normal state, so this highlights the first one.
            onPageSelected(0);
        }
        bannersPagerAdapter.notifyDataSetChanged();
    }

    public void setCycleTime(int cycleTime) {
        this.cycleTime = cycleTime;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        for (View view : v_points) {
            view.setBackgroundResource(R.drawable.shape_point_n);
        }
        // Positions past the dot count leave every dot in the normal state.
        if (position < v_points.size())
            v_points.get(position).setBackgroundResource(R.drawable.shape_point_h);
        curIndex = -1;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
