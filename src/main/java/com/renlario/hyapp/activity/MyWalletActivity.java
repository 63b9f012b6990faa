/*
 * Shows the user's balance and opens the bill detail, bank card and withdrawal screens. The
 * balance is first drawn from the cached user. It is then refreshed from "getUserInfo" on every
 * resume and after any returned result, and that refresh also replaces the cached user and
 * broadcasts ACT_USERSTATUSCHANGED.
 */
package com.renlario.hyapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.UserR;
import com.renlario.hyapp.net.Callback;

public class MyWalletActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_wallet);
        setTitle(R.string.my_wallet);
        initHead(R.mipmap.head_back, 0);

        ((TextView) this.findViewById(R.id.tv_money)).setText(getUser_2().money + "");
        listenViews(R.id.ll_bill_detail, R.id.ll_my_card, R.id.ll_drawmoney);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_bill_detail:
                startActivity(new Intent(getBaseContext(), BillDetailActivity.class));
                break;
            case R.id.ll_my_card:
                startActivity(new Intent(getBaseContext(), BankCardActivity.class));
                break;
            case R.id.ll_drawmoney:
                startActivity(new Intent(getBaseContext(), DrawMoneyActivity.class));
                break;
            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs when returning from a child screen such as withdrawal, which picks up a
        // changed balance.
        onRefresh(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onRefresh(true);
    }

    public void onRefresh(boolean changed) {
        Callback<UserR> callback = new Callback<UserR>() {
            @Override
            public boolean callback(UserR val) {
                // A failed request leaves both the cached user and the shown balance unchanged.
                if (val != null && val.isSuccess()) {
                    setUser(val.data);
                    MyWalletActivity.this.sendBroadcast(new Intent("ACT_USERSTATUSCHANGED"));
                    ((TextView) MyWalletActivity.this.findViewById(R.id.tv_money)).setText(getUser_2().money + "");
                }
                return false;
            }
        };
        getRequestContext().add("getUserInfo", callback, UserR.class, null);
    }
}
