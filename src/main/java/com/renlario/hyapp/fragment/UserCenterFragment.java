/*
 * Shows the user's profile header, a list of menu rows sent by the server and a language picker,
 * and keeps them current through the "ACT_USERSTATUSCHANGED" broadcast. onRefresh runs on first
 * view creation and on pull-to-refresh. When checkUserAndLogin passes, it requests "getUserInfo",
 * stores a successful reply with setUser and sends the broadcast. The receiver then reads
 * getUser_2 and rebuilds the screen through refreshUserView, so after the first render every
 * profile update reaches the views through that broadcast and not through the request callback.
 * The receiver is registered in onCreateView and removed in onDestroyView, while the built view is
 * kept between those calls.
 */
package com.renlario.hyapp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renlario.hyapp.R;
import com.renlario.hyapp.activity.ChooseCertActivity;
import com.renlario.hyapp.activity.MainActivity;
import com.renlario.hyapp.activity.MyInfoActivity;
import com.renlario.hyapp.activity.ScoreActivity;
import com.renlario.hyapp.activity.SettingActivity;
import com.renlario.hyapp.model.Menu;
import com.renlario.hyapp.model.PlatformConfig;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.model.UserR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.view.SelectView;
import com.sin.android.sinlibs.exutils.CircleTransform;
import com.squareup.picasso.Picasso;

public class UserCenterFragment extends SwipeRefreshFragment implements View.OnClickListener {
    /**
     * Ids of views shown only while the user is logged in and hidden otherwise; refreshUserView
     * walks this list on each refresh.
     */
    static final int[] loginedlids = new int[]{};
    private SelectView sv_lang;

    /**
     * The intent is never read, so onCreateView can call this directly with null to render the
     * current user before any broadcast arrives.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            User user = getBaseActivity().getUser_2();
            refreshUserView(user);
            getBaseActivity().getBaseApplication().registerUserInfoChangedReceiver();
        }
    };

    /**
     * Does nothing when there is no user or the view is not built yet. A logged-out user is
     * rendered as an empty User, so fields left from an earlier login are overwritten.
     */
    private void refreshUserView(User user) {
        if(user != null && rootView != null) {
            LinearLayout ll_user_menus = (LinearLayout) rootView.findViewById(R.id.ll_user_menus);
            // Drops the rows from the previous refresh; without this each broadcast would append
            // another copy of every menu.
            ll_user_menus.removeAllViews();
            if(user.isLogined()) {
                getViewRender().renderView(rootView, user);
                ImageView iv_icon = (ImageView) rootView.findViewById(R.id.iv_icon);
                // Loads the small-size avatar cropped to a circle, with the default image shown
                // while loading and when the load fails.
                Picasso.with(getActivity()).load(StrUtils.getImgUrl(user.icon, "small")).transform(new CircleTransform()).error(R.mipmap.im_user).placeholder(R.mipmap.im_user).into(iv_icon);
                // The certification entry is hidden only when the user already holds both roles; a
                // user with one role or none still sees it.
                rootView.findViewById(R.id.ll_cert).setVisibility(user.isDriver() && user.isShipper() ? View.GONE : View.VISIBLE);
            } else {
                getViewRender().renderView(rootView, new User());
                ImageView iv_icon = (ImageView) rootView.findViewById(R.id.iv_icon);
                iv_icon.setImageResource(R.mipmap.im_user);
            }
            for(int id : loginedlids) {
                rootView.findViewById(id).setVisibility(user.isLogined() ? View.VISIBLE : View.GONE);
            }
            if(user.menus != null && user.menus.size() > 0) {
                for(Menu menu : user.menus) {
                    // Each row carries its Menu as the tag of its clickable line, which menuClk
                    // reads back to open that menu's url.
                    View v = LinearLayout.inflate(getBaseActivity(), R.layout.item_user_menu, null);
                    View ll_clickline = v.findViewById(R.id.ll_clickline);
                    getViewRender().renderView(v, menu);
                    ll_clickline.setTag(menu);
                    ll_clickline.setOnClickListener(menuClk);
                    ll_user_menus.addView(v);
                }
                ll_user_menus.setVisibility(View.VISIBLE);
            } else {
                // An empty or missing menu list hides the container rather than leaving a blank
                // block.
                ll_user_menus.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs only on the first call; later calls return the cached view with its listeners
        // in place and register again the receiver that onDestroyView removed.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.activity_usercenter, container, false);
            getRootViewWarp().setHeadTitle(R.string.usercenter);
            initSwipeRefresh();
            IntentFilter intentFilter = new IntentFilter("ACT_USERSTATUSCHANGED");
            // Renders the current user at once, then registers for later changes.
            receiver.onReceive(getBaseActivity(), null);
            getBaseActivity().registerReceiver(receiver, intentFilter);
            listenViews(R.id.ll_setting, R.id.ll_cert, R.id.ll_userinfo,  R.id.ll_score);
            listenViews(R.id.ll_wallet, R.id.ll_my_qrcode);
            sv_lang = (SelectView) rootView.findViewById(R.id.sv_lang);
            PlatformConfig pc = getBaseActivity().getPlatformConfig();
            // keys and names are parallel arrays: for langs [{en, English}] index 0 gives keys[0]
            // = en and names[0] = English.
            if(pc.langs != null && pc.langs.size() != 0) {
                sv_lang.setVisibility(View.VISIBLE);
                String[] keys = new String[pc.langs.size()];
                String[] names = new String[pc.langs.size()];
                for (int i = 0; i < pc.langs.size(); i++) {
                    keys[i] = pc.langs.get(i).key;
                    names[i] = pc.langs.get(i).name;
                }
                sv_lang.setOptions(keys, names);
                // Preselects the language already held in the local store.
                sv_lang.setValue(getBaseActivity().getLocalStore().lang);
                sv_lang.setOnValueChangedListener(new SelectView.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(SelectView view, String value) {
                        // The choice is stored after it is made, so it outlives the process.
                        getBaseActivity().getLocalStore().lang = value;
                        getBaseActivity().saveLocalData();
                        Intent intent = new Intent(getBaseActivity(), MainActivity.class);
                        // CLEAR_TASK with NEW_TASK finishes the activities in the current task and
                        // starts MainActivity fresh, so every screen is built again after the
                        // change.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        UserCenterFragment.this.startActivity(intent);
                    }
                });
            } else {
                sv_lang.setVisibility(View.GONE);
            }
            // The wallet entry appears only when the platform config has money enabled.
            rootView.findViewById(R.id.ll_wallet).setVisibility(pc.moneyenable ? View.VISIBLE : View.GONE);
            // First creation fetches the user info; the result arrives through the broadcast
            // handled above.
            onRefresh(true);
        } else {
            getBaseActivity().registerReceiver(receiver, new IntentFilter("ACT_USERSTATUSCHANGED"));
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the exception is swallowed so tearing down the view cannot crash here.
            getBaseActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Settings opens without a login check; every other entry acts only when checkUserAndLogin
     * returns true. Wallet and QR code open site paths through handleUrl instead of an activity.
     */
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.ll_cert:
                if(getBaseActivity().checkUserAndLogin()) {
                    startActivity(new Intent(getBaseActivity(), ChooseCertActivity.class));
                }
                break;
            case R.id.ll_userinfo:
                if(getBaseActivity().checkUserAndLogin())
                    startActivity(new Intent(getBaseActivity(), MyInfoActivity.class));
                break;
            case R.id.ll_setting:
                startActivity(new Intent(getBaseActivity(), SettingActivity.class));
                break;
            case R.id.ll_wallet:
                if(getBaseActivity().checkUserAndLogin()) {
                    getBaseActivity().handleUrl("/me/wallet/");
                }
                break;
            case R.id.ll_score:
                if(getBaseActivity().checkUserAndLogin()) {
                    startActivity(new Intent(getBaseActivity(), ScoreActivity.class));
                }
                break;
            case R.id.ll_my_qrcode:
                if(getBaseActivity().checkUserAndLogin()) {
                    getBaseActivity().handleUrl("/share.html");
                }
                break;
        }
    }

    /**
     * Opens the url of the Menu stored as the clicked view's tag; a view without a tag is ignored.
     */
    View.OnClickListener menuClk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Menu m = (Menu) v.getTag();
            if(m != null) {
                getBaseActivity().handleUrl(m.url);
            }
        }
    };

    @Override
    public void onRefresh(boolean mistakeTouch) {
        // When checkUserAndLogin is false no request is sent and the refresh indicator stops at
        // once.
        if(getBaseActivity().checkUserAndLogin()) {
            getRequestContext().add("getUserInfo", new Callback<UserR>() {
                @Override
                public boolean callback(UserR ur) {
                    if(ur != null && ur.isSuccess()) {
                        getBaseActivity().setUser(ur.data);
                        // The broadcast reaches this fragment's receiver, which redraws the screen
                        // from the stored user.
                        getBaseActivity().sendBroadcast(new Intent("ACT_USERSTATUSCHANGED"));
                    }
                    // Stops the indicator whether the reply succeeded, failed or was null.
                    setRefreshing(false);
                    return false;
                }
            }, UserR.class, null);
        } else {
            setRefreshing(false);
        }
    }

    @Override
    public void whenVisibilityChanged(boolean visible) {
        super.whenVisibilityChanged(visible);
        if(visible) {
            // Only the call matters here; its boolean result is discarded.
            getBaseActivity().checkUserAndLogin();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
