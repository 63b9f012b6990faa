/*
 * Collects a phone number, password and verification code, requires the protocol checkbox, and
 * posts them with a promoter name as the "register" request. onClick closes the screen for login,
 * runs submitData for register, or asks sendVerifyCode for a "register" code. On success a message
 * is shown, and only after it is dismissed is the phone stored as the username, RESULT_OK set and
 * the activity finished.
 */
package com.renlario.hyapp.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.renlario.hyapp.R;
import com.renlario.hyapp.clz.ValueException;
import com.renlario.hyapp.model.BaseR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.utils.StrUtils;

public class RegisterActivity extends BaseFormActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        setTitle(R.string.register);
        initHead(R.mipmap.head_back, 0);

        listenViews(R.id.btn_login, R.id.btn_register, R.id.btn_getauthcode);

        findViewById(R.id.tv_protocol).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleUrl("/page/protocol/register.html");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                finish();
                break;
            case R.id.btn_register:
                try {
                    submitData();
                } catch (ValueException ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.btn_getauthcode:
                sendVerifyCode(R.id.et_phonenum, "register", R.id.btn_getauthcode);
                break;
            default:
                super.onClick(v);
        }
    }

    private void submitData() throws ValueException {
        // Each field is read against a regex: eleven non-whitespace characters for the phone, 6 to
        // 32 for the password and 1 to 8 for the code. phone is final because the dismiss listener
        // below reads it.
        final String phone = getValueFromEditText(R.id.et_phonenum, "\\S{11}");
        String password = getValueFromEditText(R.id.et_password, "\\S{6,32}");
        String authCode = getValueFromEditText(R.id.et_authcode, "\\S{1,8}");

        // The agreement check runs after the field reads, so a field error is raised before this
        // toast can appear.
        if (!((CheckBox) findViewById(R.id.cb_agreeprotocol)).isChecked()) {
            showToast(R.string.error_agreeprotocol);
            return;
        }

        showOperating();
        String proUser = getLocalStore().Promote_User;
        getRequestContext().add("register", new Callback<BaseR>() {
            @Override
            public boolean callback(BaseR o) {
                if (o != null && o.isSuccess()) {
                    showMessage(getString(R.string.registersuccess), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            getUser_2().username = phone;
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
                // Runs whether or not the request succeeded, so the progress indicator is cleared
                // even when o is null or unsuccessful, and on failure the screen stays open.
                hideOperating();
                return false;
            }
        }, BaseR.class, ParamUtils.freeParam(null,
                    "username", phone,
                    "password", password,
                    "phoneverify", authCode,
                    // entered promoter wins over the stored one
                    "promote_user", StrUtils.firstOf(
                        getValueFromEditText(R.id.et_promoteuser, ""),
                        proUser)
                ));
    }
}
