/*
 * Asks the "getUserDetail" request for the user whose id is in the "id" extra, sent as "userid",
 * and renders the reply into the sv_main view tree through the view render, with the user's show
 * name as title. A spinner covers the time from request to reply. Tapping the delivery-infos link
 * passes the same id on to UserDeliveryinfoListActivity.
 */
package com.renlario.hyapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.model.UserR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.ParamUtils;

/**
 * A user's public details, for the user id in the "id" extra. For a shipper it leads on to the
 * delivery infos that user has posted.
 */
public class UserDetailActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userdetail);
        initHead(R.mipmap.head_back, 0);
        listenViews(R.id.tv_deliveryinfos_more);
        // The link stays hidden until the reply shows the user is a shipper; a failed or empty
        // reply keeps it hidden.
        findViewById(R.id.tv_deliveryinfos_more).setVisibility(View.GONE);

        showOperating();
        getRequestContext().add("getUserDetail", new Callback<UserR>() {
            @Override
            public boolean callback(UserR response) {
                if (response != null && response.isSuccess() && response.data != null) {
                    User user = response.data;
                    setTitle(user.getShowName());
                    getViewRender().renderView(findViewById(R.id.sv_main), user);
                    findViewById(R.id.tv_deliveryinfos_more).setVisibility(user.isShipper() ? View.VISIBLE : View.GONE);
                }
                // This runs for every reply, so a failed or empty one still clears the spinner.
                hideOperating();
                return false;
            }
        }, UserR.class, ParamUtils.freeParam(null, "userid", getIntent().getStringExtra("id")));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_deliveryinfos_more:
                Intent it = new Intent(this, UserDeliveryinfoListActivity.class);
                it.putExtra("id", getIntent().getStringExtra("id"));
                startActivity(it);
                break;
            default:
                // Other ids fall through to BaseActivity's handling.
                super.onClick(v);
        }
    }
}
