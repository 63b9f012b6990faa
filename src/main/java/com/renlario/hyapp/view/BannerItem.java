/*
 * A PagerItem that builds its banner ImageView on the first getView, stretched with FIT_XY, and
 * loads the banner's img through StrUtils.getImgUrl. Taps pass the banner's url to the activity's
 * handleUrl; a banner with a null or empty url ignores taps.
 */
package com.renlario.hyapp.view;

import android.view.View;
import android.widget.ImageView;

import com.renlario.hyapp.activity.BaseActivity;
import com.renlario.hyapp.model.Banner;
import com.renlario.hyapp.utils.StrUtils;
import com.sin.android.sinlibs.adapter.PagerItem;
import com.sin.android.sinlibs.exutils.ImgUtils;

/**
 * One banner page of WrapBanner: the image, and a tap goes to its url (as in WrapBannerV2).
 */
public class BannerItem extends PagerItem {

    private BaseActivity context;
    private Banner banner;
    private ImageView view = null;

    public BannerItem(BaseActivity context, Banner banner) {
        this.context = context;
        this.banner = banner;
    }

    @Override
    public View getView() {
        // The cached view means the image load and the click listener are set up once, however
        // often the pager asks for the page.
        if (view == null) {
            view = new ImageView(context);
            view.setScaleType(ImageView.ScaleType.FIT_XY);
            ImgUtils.loadImage(context, view, StrUtils.getImgUrl(banner.img));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!StrUtils.isNullOrEmpty(banner.url)) {
                        context.handleUrl(banner.url);
                    }
                }
            });
        }
        return view;
    }
}
