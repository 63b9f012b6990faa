/*
 * Screen for adding a team driver. The submit click reads the phone field, sends an addTeamDriver
 * request and closes the screen with RESULT_OK when the reply reports success.
 */
package com.renlario.hyapp.activity;

import android.os.Bundle;
import android.view.View;

import com.renlario.hyapp.R;
import com.renlario.hyapp.clz.ValueException;
import com.renlario.hyapp.clz.ViewWarp;
import com.renlario.hyapp.model.Response;
import com.renlario.hyapp.net.Callback;
import com.sin.android.sinlibs.utils.InjectUtils;

import java.util.HashMap;
import java.util.Map;

public class AddTeamDriverActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_addteamdriver);
        initHead(R.mipmap.head_back, 0);
        setTitle(R.string.add_team_driver);
        InjectUtils.injectViews(this, R.id.class);
        listenViews(R.id.btn_submit);
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            Map<String, String> params = new HashMap<>();
            ViewWarp warp = new ViewWarp(findViewById(R.id.sv_main), this);
            try {
                // An empty pattern is passed here, where AddBankcardActivity passes a digit
                // pattern. A ValueException still ends the submit before any request is sent.
                params.put("numno", warp.getValueFromEditText(R.id.et_driver_phone, ""));
            } catch (ValueException e) {
                e.printStackTrace();
                return;
            }
            showOperating();
            getRequestContext().add("addTeamDriver", new Callback<Response>() {

                @Override
                public boolean callback(Response data) {
                    // A null or failed reply leaves the screen open; the indicator is hidden
                    // either way.
                    if(data!=null && data.isSuccess()) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    hideOperating();
                    return true;
                }
            }, Response.class, params);
        }
        // Reached on every click, including submit unless validation failed. AddBankcardActivity,
        // by contrast, skips BaseActivity for its submit button.
        super.onClick(v);
    }


}
