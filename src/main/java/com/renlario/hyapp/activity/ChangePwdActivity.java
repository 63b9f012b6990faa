/*
 * Lets the user change their password. Three fields are read and checked, the new password must
 * match its repeat, and the old and new passwords are sent in one changePassword request. On
 * success a message is shown, and the screen closes with RESULT_OK when that message is dismissed.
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
import com.sin.android.sinlibs.utils.InjectUtils;

/**
 * 修改密码
 */
public class ChangePwdActivity extends BaseFormActivity {
    private EditText et_oldpassword = null;

    private EditText et_newpassword = null;

    private EditText et_repassword = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_changepwd);
        this.initHead(R.mipmap.head_back, 0);

        this.setTitle(R.string.changepwd);

        // Fills the EditText fields from views whose ids match their names, then routes clicks of
        // the cancel and submit buttons to onClick.
        InjectUtils.injectViews(this, R.id.class);
        this.listenViews(R.id.btn_cancel, R.id.btn_submit);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // A ValueException from reading a field stops the submit before any request is
                // sent; it is only printed.
                try {
                    this.submitData();
                } catch (ValueException e) {
                    e.printStackTrace();
                }
                break;
            default:
                super.onClick(v);
        }
    }

    private void submitData() throws ValueException {
        // Each field is read with the \S+ pattern. A value that getValueFromEditText rejects
        // raises ValueException, which ends submitData here.
        String oldPassword = this.getValueFromEditText(R.id.et_oldpassword, "\\S+");
        String newPassword = this.getValueFromEditText(R.id.et_newpassword, "\\S+");

        String rePassword = this.getValueFromEditText(R.id.et_repassword, "\\S+");

        // For example, new "abc123" with repeat "abc124" shows the mismatch toast and returns
        // before any request; the repeat itself is never sent.
        if (!newPassword.equals(rePassword)) {
            showToast(R.string.tip_repasswordnoteq);
            return;
        }

        this.showDoing();
        this.getRequestContext().add("changePassword", new com.renlario.hyapp.net.Callback<BaseR>() {
            @Override
            public boolean callback(BaseR baseR) {
                // The progress indicator is cleared before the result is checked, so it also goes
                // away on failure.
                hideOperating();

                if (baseR!= null && baseR.isSuccess()) {
                    setResult(RESULT_OK);
                    showMessage(getString(R.string.success), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ChangePwdActivity.this.setResult(RESULT_OK);
                            ChangePwdActivity.this.finish();
                        }
                    });
                }

                return false;
            }
        }, BaseR.class, ParamUtils.freeParam(null, "password", oldPassword, "newpassword", newPassword));
    }
}
