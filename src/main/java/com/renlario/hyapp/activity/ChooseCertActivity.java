/*
 * Entry screen for certification that offers shipper and driver certification plus an explanation
 * page. Whichever option matches a role the current user already has is hidden. Choosing an option
 * opens that certification screen and finishes this one.
 */
package com.renlario.hyapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.User;

/**
 * 选择证书认证入口
 */
public class ChooseCertActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_choosecert);
        this.setTitle(R.string.auth);
        this.initHead(R.mipmap.head_back, 0);

        // Clicks on all three entries are sent to onClick.
        this.listenViews(R.id.ll_shippercert, R.id.ll_drivercert, R.id.tv_certexplain);

        // 判断用户信息，如果是司机隐藏司机认证按钮；如果是货主隐藏货主认证按钮
        User user = this.getUser_2();
        if (user.isDriver()) {
            findViewById(R.id.ll_drivercert).setVisibility(View.GONE);
        }
        if (user.isShipper()) {
            findViewById(R.id.ll_shippercert).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.tv_certexplain:
                this.handleUrl("/page/certexplain.html");
                break;

            case R.id.ll_shippercert:
            	// 进入货主认证界面
                intent = new Intent(this, ShipperCertActivity.class);
                this.startActivity(intent);
                // Finishing right after the start takes this chooser off the back stack, so back
                // from the certification screen does not return here.
                this.finish();
                break;
            case R.id.ll_drivercert:
            	// 进入司机认证界面
                intent = new Intent(this, DriverCertActivity.class);
                this.startActivity(intent);
                this.finish();
                break;
            default:
                super.onClick(v);
        }
    }
}
