package com.renlario.hyapp.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renlario.hyapp.Values;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * WeChat hands the pay result to this activity (the SDK finds it by its name). It passes the
 * result code on as the ACT_WX_PAY broadcast that ProgressWebView waits for, then closes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, Values.WXPAYAPPID);
        // An intent that is no WeChat response is not answered; close at once.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent("ACT_WX_PAY");
        intent.putExtra("param", resp.errCode);
        sendBroadcast(intent);
        finish();
    }
}
