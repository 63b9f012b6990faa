/*
 * Shows settings backed by getLocalStore. Three toggles write the push, speech and
 * background-speech flags straight into the store and set isChanged. refreshView shows logout and
 * change-password only for a logged-in user, and shows the background-speech row only while speech
 * is on. Clicks handle logout after a confirmation dialog, open change-password or the about page,
 * or run an update check. onDestroy sends a config-changed broadcast only if a toggle changed
 * while the screen was open.
 */
package com.renlario.hyapp.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renlario.hyapp.R;
import com.renlario.hyapp.Tags;
import com.renlario.hyapp.model.BaseR;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.view.SelectView;
import com.sin.android.sinlibs.utils.InjectUtils;
import com.sin.android.update.ToolBox;
import com.sin.android.update.Update;

public class SettingActivity extends BaseActivity {
    private LinearLayout ll_backspeakable;
    private SelectView sv_lang;
    private ToggleButton tb_backspeakable;
    private ToggleButton tb_pushable;
    private ToggleButton tb_speakable;

    private boolean isChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        initHead(R.mipmap.head_back, 0);
        setTitle(R.string.setting);

        ((TextView) findViewById(R.id.tv_version)).setText("0.3.2");

        // fills the view fields from R.id by name
        InjectUtils.injectViews(this, R.id.class);

        listenViews(R.id.btn_logout, R.id.btn_checkupdate, R.id.ll_changepwd, R.id.ll_about);

        // The initial states are set after injection, because the toggle fields are unset before
        // it. They are also set before the listeners are attached, so loading them does not set
        // isChanged.
        tb_pushable.setChecked(getLocalStore().pushable);
        tb_speakable.setChecked(getLocalStore().speakable);
        tb_backspeakable.setChecked(getLocalStore().backspeakable);

        // Only the speech toggle calls refreshView, since speech controls whether ll_backspeakable
        // is visible.
        tb_speakable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                getLocalStore().speakable = isChecked;
                isChanged = true;
                refreshView();
            }
        });

        tb_pushable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                getLocalStore().pushable = isChecked;
                isChanged = true;
            }
        });

        tb_backspeakable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                getLocalStore().backspeakable = isChecked;
                isChanged = true;
            }
        });

        refreshView();
    }

    private void refreshView() {
        findViewById(R.id.btn_logout).setVisibility(getUser_2().isLogined() ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_changepwd).setVisibility(getUser_2().isLogined() ? View.VISIBLE : View.GONE);
        ll_backspeakable.setVisibility(getLocalStore().speakable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_logout:
                createMessageDialog(R.string.tips, R.string.query_logout,
                        R.string.logout, R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showOperating();
                                getRequestContext().add("logout", new Callback<BaseR>() {
                                    @Override
                                    public boolean callback(BaseR o) {
                                        if (o != null && o.isSuccess()) {
                                            // On a successful logout, setUser receives a fresh
                                            // User that keeps only the old token.
                                            String token = getUser_2().token;
                                            User user = new User();
                                            user.token = token;
                                            setUser(user);
                                            setResult(RESULT_OK);

                                            sendBroadcast(new Intent("ACT_USERSTATUSCHANGED"));
                                        }
                                        // These steps run after any response, failed ones
                                        // included, so the logout button and other views follow
                                        // the current user state.
                                        findViewById(R.id.btn_logout).setVisibility(getUser_2().isLogined() ? View.VISIBLE : View.GONE);

                                        hideOperating();

                                        sendBroadcast(new Intent("ACT_USERSTATUSCHANGED"));
                                        sendBroadcast(new Intent("ACT_CONFIGCHANGED"));
                                        refreshView();

                                        return true;
                                    }
                                }, BaseR.class, null);
                            }
                        }, null, null).show();
                break;

            case R.id.ll_changepwd:
                startActivityForResult(new Intent(this, ChangePwdActivity.class), Tags.CODE_FORGOTPWD);
                break;

            case R.id.ll_about:
                handleUrl("/about.html");
                break;

            case R.id.btn_checkupdate:
                showOperating();
                ToolBox tb = new ToolBox(this);
                // checkUpdate receives the "hxhy" name and the same version string shown in
                // tv_version, and the callback only clears the progress indicator.
                tb.checkUpdate("hxhy", "0.3.2", true, new ToolBox.CheckCallback() {
                    @Override
                    public boolean onNewVersion(Update update, boolean b) {

                        hideOperating();
                        return true;
                    }
                }, true);
                break;

            default:
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // One broadcast covers all toggle changes made during this screen's life, and none is sent
        // if nothing changed.
        if (isChanged)
            sendBroadcast(new Intent("ACT_CONFIGCHANGED"));

        super.onDestroy();
    }
}
