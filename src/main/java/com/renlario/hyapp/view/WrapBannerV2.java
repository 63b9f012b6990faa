/*
 * Fills a SliderLayout, found inside the given banner view, with one slide per Banner. Each slide
 * shows the banner image and carries the banner's url in its Bundle. updateBanners skips the
 * rebuild when the new array matches the current one element by element. A tap reads the url back
 * and passes a non-empty url to the activity's handleUrl.
 */
package com.renlario.hyapp.view;

import android.os.Bundle;
import android.view.View;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.renlario.hyapp.R;
import com.renlario.hyapp.activity.BaseActivity;
import com.renlario.hyapp.model.Banner;
import com.renlario.hyapp.utils.StrUtils;

public class WrapBannerV2 {

    BaseActivity context = null;

    private View ll_banner = null;

    Banner[] banners = null;

    public WrapBannerV2(BaseActivity context, View ll_banner) {
        this.context = context;
        this.ll_banner = ll_banner;
    }

    public View getRootView() {
        return ll_banner;
    }

    public void updateBanners(Banner[] banners) {
        // A null array is ignored and the current slides stay.
        if (banners == null)
            return;
        // skip the rebuild when the banners are unchanged
        if (this.banners != null
                && this.banners.length == banners.length) {
            int i = 0;
            while (i < this.banners.length
                    && this.banners[i].equals(banners[i])
                    )
                i++;
            // i reaches the length only if every pair is equal by equals. This includes two empty
            // arrays.
            if (i == this.banners.length)
                return;
        }

        this.banners = banners;
        SliderLayout sl_banner = (SliderLayout) ll_banner
                .findViewById(R.id.sl_banner);
        sl_banner.removeAllSliders();
        for (Banner b : banners) {
            BaseSliderView sliderView = new DefaultSliderView(context);
            // The url is stored in the slider's own bundle so that the shared click listener can
            // recover it.
            sliderView
                    .bundle(new Bundle()).getBundle().putString("url", b.url);
            sliderView.setScaleType(BaseSliderView.ScaleType.Fit);
            sliderView.image(StrUtils.getImgUrl(b.img));

            sl_banner.addSlider(sliderView);
            sliderView.setOnSliderClickListener(onSliderClickListener);
        }

    }

    BaseSliderView.OnSliderClickListener onSliderClickListener = new BaseSliderView.OnSliderClickListener() {
        @Override
        public void onSliderClick(BaseSliderView slider) {
            String url = slider.getBundle().getString("url");
            // Banners without a url do nothing when tapped.
            if (!StrUtils.isNullOrEmpty(url)) {
                context.handleUrl(url);
            }
        }
    };
}
