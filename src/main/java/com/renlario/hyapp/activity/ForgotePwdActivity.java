/*
 * Resets a forgotten password using the phone number and a verification code. The phone field is
 * prefilled from the stored user name, and the code button asks sendVerifyCode for a "resetpwd"
 * code. Submit validates three fields and then posts the reset. On success a message is shown, and
 * only when it is dismissed is the stored user name updated and RESULT_OK returned. LoginActivity
 * uses that result to refill its user name field.
 */
package com.renlario.hyapp.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.renlario.hyapp.R;
import com.renlario.hyapp.clz.ValueException;
import com.renlario.hyapp.model.BaseR;
import com.renlario.hyapp.utils.ParamUtils;

public class ForgotePwdActivity extends BaseFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forgotpwd);
        setTitle(R.string.resetpwd);
        initHead(R.mipmap.head_back, 0);

        listenViews(R.id.btn_back, R.id.btn_submit, R.id.btn_getauthcode);

        ( (EditText) findViewById(R.id.et_phonenum) ).setText(getUser_2().username);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:
                // Invalid input arrives as a ValueException and is only logged, so no request is
                // sent.
                try {
                    submitData();
                } catch (ValueException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.btn_back:
                finish();
                break;

            case R.id.btn_getauthcode:
                sendVerifyCode(R.id.et_phonenum, "resetpwd", R.id.btn_getauthcode);
                break;

            default:
                super.onClick(view);
        }
    }

    private void submitData() throws ValueException {
        // Each field is read through its own pattern: 11 non-whitespace characters for the phone,
        // 6 to 32 for the password and 1 to 8 for the code.
        final String phone = getValueFromEditText(R.id.et_phonenum, "\\S{11}");
        String password = getValueFromEditText(R.id.et_password, "\\S{6,32}");
        String authCode = getValueFromEditText(R.id.et_authcode, "\\S{1,8}");

        showOperating();
        getRequestContext().add("resetpwd", new com.renlario.hyapp.net.Callback<BaseR>() {
            @Override
            public boolean callback(BaseR dataR) {

                if ( dataR != null && dataR.isSuccess() ) {
                    showMessage(getString(R.string.resetsuccess), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // phone is final so the dismiss listener can copy it into the stored
                            // user for the calling screen to read.
                            getUser_2().username = phone;
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }

                // Hidden whether or not the reset succeeded.
                hideOperating();
                return false;
            }
        }, BaseR.class, ParamUtils.freeParam(null,
                "username", phone,
                "password", password,
                "phoneverify", authCode
        )
        );
    }
}
