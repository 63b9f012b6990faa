// Stand-in for the WeChat open SDK (billing): there is no WeChat, so a payment never completes. sendReq
// accepts the request and opens the app's <package>.wxapi.WXPayEntryActivity (when it is declared), and
// handleIntent of that intent hands the handler an unpaid answer (errCode ERR_USER_CANCEL). Nothing here
// can answer "paid".
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
    private static final String EXTRA = "_wxapi_standin_req";

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Log.i("WXAPI", "stand-in: " + req.getClass().getSimpleName() + " accepted, answered unpaid");
                Intent intent = new Intent().setClassName(context.getPackageName(),
                        context.getPackageName() + ".wxapi.WXPayEntryActivity").putExtra(EXTRA, true);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.getBooleanExtra(EXTRA, false) || handler == null) {
                    return false;
                }
                BaseResp resp = new BaseResp();
                resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
                resp.errStr = "not paid";
                handler.onResp(resp);
                return true;
            }
        };
    }
}
