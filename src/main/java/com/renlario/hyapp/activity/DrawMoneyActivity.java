/*
 * Lets the user withdraw money to one of their bank cards. On create it fetches the card list with
 * the "getBankCardList" request and fills the card selector, using card ids as values and readable
 * labels as text. Tapping the draw button sends the typed amount and the selected card id as
 * "drawMoney". On success it shows a toast, broadcasts ACT_USERSTATUSCHANGED and closes the
 * screen.
 */
package com.renlario.hyapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renlario.hyapp.R;
import com.renlario.hyapp.model.BankCard;
import com.renlario.hyapp.model.BankCardsR;
import com.renlario.hyapp.model.Response;
import com.renlario.hyapp.view.SelectView;
import com.sin.android.sinlibs.utils.InjectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DrawMoneyActivity extends BaseActivity {
    private SelectView sv_bankcard;
    private EditText et_drawmoney;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawmoney);
        initHead(R.mipmap.head_back,0);
        setTitle(R.string.drawmoney);
        // Called after setContentView so that the views it looks up already exist in the inflated
        // layout.
        InjectUtils.injectViews(this, R.id.class);
        listenViews(R.id.btn_drawmoney);
        onLoadData();
    }

    void onLoadData(){
        getRequestContext().add("getBankCardList", new com.renlario.hyapp.net.Callback<BankCardsR>() {
            @Override
            public boolean callback(BankCardsR r) {
                if (r != null && r.isSuccess())
                {
                    List<BankCard> bankCards = new ArrayList<BankCard>();
                    bankCards.addAll(r.data.items);
                    // ids and labels share an index, so both arrays keep the order of bankCards.
                    String ids[] = new String[bankCards.size()];
                    String labels[] = new String[bankCards.size()];
                    for(int i=0;i<bankCards.size();i++){
                        ids[i] = String.valueOf(bankCards.get(i).id);
                        // Each label is the bank type name followed by the last four characters of
                        // the card number in brackets; a card number ending in 1234 gives the type
                        // name plus "(1234)".
                        labels[i] = bankCards.get(i).banktype.value+"("
                                +bankCards.get(i).cardno.substring(bankCards.get(i).cardno.length()-4)+")";
                    }
                    // The selector stores the ids as option values, and the draw request later
                    // reads one back with getValue.
                    sv_bankcard.setOptions(ids,labels);
                }
                return false;
            }},BankCardsR.class,null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_drawmoney:
                Map<String,String> m = new HashMap<>();
                // money is the raw text of the field, and cardid is the value of the selected
                // option, which onLoadData set to a card id.
                m.put("money",et_drawmoney.getText().toString());
                m.put("cardid",sv_bankcard.getValue());
                getRequestContext().add("drawMoney", new com.renlario.hyapp.net.Callback<Response>() {
                    @Override
                    public boolean callback(Response r) {
                        // When the result is null or not a success, the screen stays open and
                        // keeps the entered values.
                        if (r!=null&&r.isSuccess()){
                            showToast(R.string.drawmoney_success);
                            sendBroadcast(new Intent("ACT_USERSTATUSCHANGED"));
                            finish();
                        }
                        return  false;
                    }
                }, Response.class, m);
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
