package com.renlario.hyapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.renlario.hyapp.model.PlatformConfig;
import com.renlario.hyapp.utils.StrUtils;
import com.sin.android.sinlibs.base.Callable;
import com.sin.android.sinlibs.exutils.ImgUtils;

/**
 * Launcher. Shows the platform's welcome image, if there is one, for welcometime seconds, then
 * opens V2MainActivity with the link to open as its "url" extra: this activity's own "url" extra
 * (e.g. from a push), else the welcome image's welcomegoto.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PlatformConfig config = getPlatformConfig();
        ImageView iv_welcome = new ImageView(this);
        iv_welcome.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setContentView(iv_welcome);

        long delay = 0;
        if (!StrUtils.isNullOrEmpty(config.welcomeimg)) {
            ImgUtils.loadImage(this, iv_welcome, StrUtils.getImgUrl(config.welcomeimg));
            delay = config.welcometime * 1000L;
        }
        safeDelayCall(delay, new Callable() {
            @Override
            public void call(Object... args) {
                Intent it = new Intent(WelcomeActivity.this, V2MainActivity.class);
                it.putExtra("url", StrUtils.firstOf(getIntent().getStringExtra("url"), config.welcomegoto));
                startActivity(it);
                finish();
            }
        });
    }
}
