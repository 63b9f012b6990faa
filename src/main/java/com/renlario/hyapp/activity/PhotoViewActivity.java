/*
 * Builds a black full-screen ViewPager in code, with one image page for each path in the "URLS"
 * string-array extra, and then moves to the page in the "CUR" int extra (0 when absent). Each page
 * turns its path into a URL through StrUtils.getImgUrl and loads it with ImgUtils, with stub and
 * error placeholders.
 */
package com.renlario.hyapp.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.utils.StrUtils;
import com.sin.android.sinlibs.adapter.PagerItem;
import com.sin.android.sinlibs.adapter.SimplePagerAdapter;
import com.sin.android.sinlibs.exutils.ImgUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Full-screen viewer that pages through the "URLS" images (relative paths allowed), starting at
 * index "CUR".
 */
public class PhotoViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fullScreen();
        ViewPager vp_photos = new ViewPager(this);
        vp_photos.setBackgroundColor(Color.BLACK);
        setContentView(vp_photos);

        List<PagerItem> items = new ArrayList<PagerItem>();
        // url is final, so each anonymous page keeps its own path.
        for (final String url : getIntent().getStringArrayExtra("URLS")) {
            items.add(new PagerItem() {
                ImageView iv = null;

                @Override
                public View getView() {
                    // The ImageView is built, and its load started, only the first time the
                    // adapter asks for the page; later calls return the same view without
                    // reloading.
                    if (iv == null) {
                        iv = new ImageView(PhotoViewActivity.this);
                        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        ImgUtils.loadImage(PhotoViewActivity.this, iv, StrUtils.getImgUrl(url), R.mipmap.icon_stub, R.mipmap.icon_error);
                    }
                    return iv;
                }
            });
        }
        vp_photos.setAdapter(new SimplePagerAdapter(items));
        // This is set after the adapter, so the pager already has pages to move to.
        vp_photos.setCurrentItem(getIntent().getIntExtra("CUR", 0));
    }
}
