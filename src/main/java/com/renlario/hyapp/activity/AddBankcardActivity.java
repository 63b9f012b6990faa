/*
 * Screen for adding a bank card. onCreate fills the two dictionary pickers from the platform
 * config. The submit click then checks the card number and both picks before sending a
 * saveBankCard request. A successful reply closes the screen with RESULT_OK; any other reply
 * leaves it open.
 */
package com.renlario.hyapp.activity;

import android.os.Bundle;
import android.view.View;

import com.renlario.hyapp.R;
import com.renlario.hyapp.clz.ValueException;
import com.renlario.hyapp.clz.ViewWarp;
import com.renlario.hyapp.model.BankCardsR;
import com.renlario.hyapp.model.PlatformConfig;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.view.DataDicView;
import com.sin.android.sinlibs.utils.InjectUtils;

import java.util.HashMap;
import java.util.Map;

public class AddBankcardActivity extends BaseActivity {
    /**
     * Both pickers are assigned by the injectViews call in onCreate, so they are null before that
     * call runs.
     */
    private DataDicView ddv_bankcardtype = null;
    private DataDicView ddv_banktype = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bankcard);
        setTitle(R.string.add_bankcard);
        initHead(R.mipmap.head_back,0);
        InjectUtils.injectViews(this,R.id.class);
        listenViews(R.id.btn_submit);

        // getPlatformConfig must return a config with datadics set, or the next two lines throw a
        // NullPointerException.
        PlatformConfig platformConfig = getPlatformConfig();
        ddv_bankcardtype.setDataDics(platformConfig.datadics.bankcardtype);
        ddv_banktype.setDataDics(platformConfig.datadics.banktype);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_submit:
                Map<String, String> params = new HashMap<>();
                ViewWarp warp = new ViewWarp(findViewById(R.id.sv_main), this);
                try{
                    // The pattern \d{16,19} asks for 16 to 19 digits, so 16 digits fit it while 15
                    // digits do not.
                    params.put("cardno", warp.getValueFromEditText(R.id.et_bankcard_cardno, "\\d{16,19}"));
                    params.put("bankcardtype_id", warp.getValueIdFromDataDicView(R.id.ddv_bankcardtype));
                    params.put("banktype_id", warp.getValueIdFromDataDicView(R.id.ddv_banktype));
                }catch (ValueException e){
                    // On invalid input nothing is sent and no progress indicator is shown, so the
                    // form stays editable.
                    e.printStackTrace();
                    return;
                }
                showOperating();
                getRequestContext().add("saveBankCard", new Callback<BankCardsR>() {

                    @Override
                    public boolean callback(BankCardsR data) {
                        if(data != null && data.isSuccess()){
                            setResult(RESULT_OK);
                            finish();
                        }
                        // Runs on every reply, success or not, so the indicator shown before the
                        // request is always cleared.
                        hideOperating();
                        return true;
                    }
                },BankCardsR.class,params);
                break;
            default:
                // Clicks on any other view are handed to BaseActivity.
                super.onClick(v);
                break;
        }


    }
}
