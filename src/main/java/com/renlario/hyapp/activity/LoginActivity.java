/*
 * Logs a user in and can switch the interface language. The user name is prefilled from the stored
 * user and a version label is set. If the layout has a language selector and the platform config
 * lists languages, the selector is filled, and choosing a value stores it and restarts this
 * screen. Login validates both fields and posts them. On success it stores the user, broadcasts
 * status and config changes, and finishes with RESULT_OK. Register and reset-password screens are
 * started for a result, and an OK result refills the user name field.
 */
package com.renlario.hyapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.Tags;
import com.renlario.hyapp.clz.ValueException;
import com.renlario.hyapp.model.PlatformConfig;
import com.renlario.hyapp.model.UserR;
import com.renlario.hyapp.utils.ParamUtils;
import com.renlario.hyapp.view.SelectView;

public class LoginActivity extends BaseFormActivity {

    /**
     * Static flag that onStop clears; this file never sets it to true.
     */
    public static boolean isLogining = false;

    private boolean changeLang = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_activity_login);
        setTitle(R.string.userlogin);
        initHead(R.mipmap.head_back, 0);

        listenViews(R.id.btn_login, R.id.btn_register, R.id.tv_forgot, R.id.btn_back);
        ( (EditText) findViewById(R.id.et_username) ).setText(getUser_2().username);

        ( (TextView) findViewById(R.id.tv_appversion) ).setText("V0.3.2");

        // The language selector is optional, so layouts without sv_lang skip this block.
        if ( findViewById(R.id.sv_lang) != null ) {
            final SelectView svLang = (SelectView) findViewById(R.id.sv_lang);
            PlatformConfig config = getPlatformConfig();

            // Returning here ends onCreate early, so without configured languages the selector is
            // never made visible.
            if(config.langs == null || config.langs.size() == 0)
                return;

            svLang.setVisibility(View.VISIBLE);

            // keys holds each language key and values holds its display name at the same index,
            // which is the pairing setOptions receives.
            String[] keys = new String[config.langs.size()];
            String[] values = new String[config.langs.size()];
            for(int i = 0; i < config.langs.size(); i++) {
                keys[i] = config.langs.get(i).key;
                values[i] = config.langs.get(i).name;
            }

            svLang.setOptions(keys, values);
            // Preselects the language already stored locally.
            svLang.setValue(getLocalStore().lang);
            svLang.setOnValueChangedListener(new SelectView.OnValueChangedListener() {
                @Override
                public void onValueChanged(SelectView view, String value) {
                    // The new language is saved before the restart so the new instance reads it
                    // from local storage.
                    saveLocalData();
                    getLocalStore().lang = value;
                    saveLocalData();

                    // Starts a fresh instance of this screen and finishes the current one, so it
                    // is rebuilt with the chosen language.
                    Intent intent = new Intent(LoginActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch ( view.getId() ) {

            case R.id.btn_register:
                startActivityForResult(new Intent(this, RegisterActivity.class), Tags.CODE_REG);
                break;

            case R.id.btn_login:
                // Invalid input arrives as a ValueException and is only logged, so no login
                // request is sent.
                try {
                    submitData();
                } catch (ValueException e) {
                    e.printStackTrace();
                }
                break;

            case R.id.tv_forgot:
                startActivityForResult(new Intent(this, ForgotePwdActivity.class), Tags.CODE_FORGOTPWD);
                break;

            default:
                super.onClick(view);
                break;
        }
    }

    private void submitData() throws ValueException {
        // "\\S+" demands at least one non-whitespace character, so an empty or blank field raises
        // ValueException.
        final String username = getValueFromEditText(R.id.et_username, "\\S+");

        String password = getValueFromEditText(R.id.et_password, "\\S+");

        showOperating();
        getRequestContext().add("login", new com.renlario.hyapp.net.Callback<UserR>() {
            @Override
            public boolean callback(UserR dataR) {
                if ( dataR != null && dataR.isSuccess() ) {
                            // save user
                            setUser(dataR.data);
                            // The user is stored before the broadcasts go out, so receivers of the
                            // status and config changes can read the new user.
                            setResult(RESULT_OK);

                            sendBroadcast(new Intent("ACT_USERSTATUSCHANGED"));

                            sendBroadcast(new Intent("ACT_CONFIGCHANGED"));

                            finish();
                }

                hideOperating();
                return true;
            }
        }, UserR.class,
                ParamUtils.freeParam(null,
                        "username", username,
                        "password", password
                )
        );
    }

    @Override
    protected void onStop() {
        // Cleared each time the screen leaves the foreground.
        LoginActivity.isLogining = false;
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a successful register or reset, the field is refilled from getUser_2().username,
        // which ForgotePwdActivity sets before it returns RESULT_OK; every other result goes to
        // the base handler.
        if ( ( Tags.CODE_REG == requestCode || Tags.CODE_FORGOTPWD == requestCode ) && resultCode == RESULT_OK ) {
            ( (EditText) findViewById(R.id.et_username) ).setText(getUser_2().username);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
