/*
 * Shows the user's profile header, a grid of shortcut entries and a language picker, and keeps the
 * header current through the "ACT_USERSTATUSCHANGED" broadcast. The first onCreateView renders the
 * stored user by calling the receiver directly, registers it, wires the click targets and calls
 * onRefresh. onRefresh requests "getUserInfo" only when checkUserAndLogin passes, and a successful
 * reply is stored with setUser and broadcast. The receiver then reads getUser_2 and redraws
 * through refreshUserView. Clicks are handled in one onClick: some entries start activities, most
 * open site paths through handleUrl, and each is gated by a login or role check, with the scan and
 * settings entries as the only ungated ones. The receiver is removed in onDestroyView and
 * registered again when the kept view is returned on a later onCreateView.
 */
package com.renlario.hyapp.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.renlario.hyapp.R;
import com.renlario.hyapp.activity.ChooseCertActivity;
import com.renlario.hyapp.activity.DeliveryOrdersActivity;
import com.renlario.hyapp.activity.MyDeliveryInfosActivity;
import com.renlario.hyapp.activity.MyInfoActivity;
import com.renlario.hyapp.activity.MyInfoBidsActivity;
import com.renlario.hyapp.activity.ScoreActivity;
import com.renlario.hyapp.activity.SettingActivity;
import com.renlario.hyapp.activity.V2MainActivity;
import com.renlario.hyapp.model.Menu;
import com.renlario.hyapp.model.PlatformConfig;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.model.UserR;
import com.renlario.hyapp.net.Callback;
import com.renlario.hyapp.utils.StrUtils;
import com.renlario.hyapp.view.SelectView;
import com.sin.android.sinlibs.exutils.CircleTransform;
import com.squareup.picasso.Picasso;

public class V2UserCenterFragment extends SwipeRefreshFragment implements View.OnClickListener {

    /**
     * Ids of views tied to the logged-in state.
     */
    static final int[] loginedlids = new int[]{};

    private SelectView sv_lang;

    /**
     * The intent is never read, so onCreateView can call this directly with null to draw the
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
     * Does nothing without a user or a built view. A logged-out user is rendered as an empty User,
     * so fields from an earlier login are overwritten.
     */
    private void refreshUserView(User user) {
        if(user != null && rootView != null) {
            if(user.isLogined()) {
                getViewRender().renderView(rootView, user);
                ImageView iv_icon = (ImageView) rootView.findViewById(R.id.iv_icon);
                // Loads the small-size avatar cropped to a circle, with the default image shown
                // while loading and on failure.
                Picasso.with(getActivity()).load(StrUtils.getImgUrl(user.icon, "small")).transform(new CircleTransform()).error(R.mipmap.im_user).placeholder(R.mipmap.im_user).into(iv_icon);
            } else {
                getViewRender().renderView(rootView, new User());
                ImageView iv_icon = (ImageView) rootView.findViewById(R.id.iv_icon);
                iv_icon.setImageResource(R.mipmap.im_user);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs only on the first call; later calls return the cached view with its listeners
        // in place and register again the receiver that onDestroyView removed.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.v2_activity_usercenter, container, false);
            getRootViewWarp().setHeadTitle(R.string.usercenter);
            initSwipeRefresh();
            IntentFilter intentFilter = new IntentFilter("ACT_USERSTATUSCHANGED");
            // Draws the stored user at once, then registers for later changes.
            receiver.onReceive(getBaseActivity(), null);
            getBaseActivity().registerReceiver(receiver, intentFilter);
            // Every id passed to listenViews is routed to onClick below; the avatar itself opens
            // the profile.
            listenViews(R.id.ll_setting, R.id.ll_userinfo, R.id.iv_icon);
            listenViews(R.id.ll_qb, R.id.ll_jf, R.id.ll_kj, R.id.ll_ewm);
            listenViews(R.id.ll_pjgl);
            listenViews(R.id.ll_sfrz, R.id.ll_wdqd, R.id.ll_wdhy, R.id.ll_wdyd);
            listenViews(R.id.ll_wdsc, R.id.ll_wdgwc, R.id.ll_wddd, R.id.ll_dzgl);
            listenViews(R.id.iv_sys, R.id.iv_msg, R.id.iv_msg_text);
            sv_lang = (SelectView) rootView.findViewById(R.id.sv_lang);
            PlatformConfig pc = getBaseActivity().getPlatformConfig();
            // With no languages configured, the picker keeps the visibility set by the layout.
            if(pc.langs != null && pc.langs.size() != 0) {
                sv_lang.setVisibility(View.VISIBLE);
                // keys and names are parallel arrays: for langs [{en, English}] index 0 gives
                // keys[0] = en and names[0] = English.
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
                        Intent intent = new Intent(getBaseActivity(), V2MainActivity.class);
                        // CLEAR_TASK with NEW_TASK finishes the activities in the current task and
                        // starts V2MainActivity fresh, so every screen is built again after the
                        // change.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        V2UserCenterFragment.this.startActivity(intent);
                    }
                });
            }
            // The wallet entry appears only when the platform config has money enabled.
            rootView.findViewById(R.id.ll_qb).setVisibility(pc.moneyenable ? View.VISIBLE : View.GONE);
            // First creation fetches the user info; the result reaches the header through the
            // broadcast.
            onRefresh(true);
            ScrollView sv_main = (ScrollView) rootView.findViewById(R.id.sv_main);
            sv_main.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false consumes nothing, so the ScrollView still handles every
                    // touch itself.
                    return false;
                }
            });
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
     * Paired case labels share one action. Most entries act only when checkUserAndLogin returns
     * true, while the grab and shipment-info entries require the driver or shipper check instead.
     */
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.ll_cert:
            case R.id.ll_sfrz:
                if(getBaseActivity().checkUserAndLogin()) {
                    startActivity(new Intent(getBaseActivity(), ChooseCertActivity.class));
                }
                break;
            case R.id.ll_myorders:
            case R.id.ll_wdyd:
                // Either role opens the delivery orders. A user with neither role gets only the
                // checkIsDriver call, and its result is not used here.
                boolean isdriver = getBaseActivity().getUser_2().isDriver();
                boolean isshipper = getBaseActivity().getUser_2().isShipper();
                if(isdriver || isshipper) {
                    startActivity(new Intent(getBaseActivity(), DeliveryOrdersActivity.class));
                } else {
                    getBaseActivity().checkIsDriver();
                }
                break;
            // The profile screen opens only after the login check passes.
            case R.id.iv_icon:
                if(getBaseActivity().checkUserAndLogin())
                    startActivity(new Intent(getBaseActivity(), MyInfoActivity.class));
                break;
            // Settings opens without any login check.
            case R.id.ll_setting:
                startActivity(new Intent(getBaseActivity(), SettingActivity.class));
                break;
            case R.id.ll_qb:
            case R.id.ll_wallet:
                if(getBaseActivity().checkUserAndLogin()) {
                    getBaseActivity().handleUrl("/me/wallet/");
                }
                break;
            // Points and coupons open site pages, whereas ll_score opens the native ScoreActivity.
            case R.id.ll_jf:
                if(getBaseActivity().checkUserAndLogin()) {
                    getBaseActivity().handleUrl("/me/score/");
                }
                break;
            case R.id.ll_score:
                if(getBaseActivity().checkUserAndLogin()) {
                    startActivity(new Intent(getBaseActivity(), ScoreActivity.class));
                }
                break;
            case R.id.ll_kj:
                if(getBaseActivity().checkUserAndLogin()) {
                    getBaseActivity().handleUrl("/me/coupon/");
                }
                break;
            case R.id.ll_mygrabs:
            case R.id.ll_wdqd:
                // Opens the bids list only when the driver check returns true.
                if(getBaseActivity().checkIsDriver()) {
                    startActivity(new Intent(getBaseActivity(), MyInfoBidsActivity.class));
                }
                break;
            case R.id.ll_wddd:
                if(getBaseActivity().checkUserAndLogin()) {
                    getBaseActivity().handleUrl("/shop/order/");
                }
                break;
            case R.id.ll_pjgl:
                if(getBaseActivity().checkUserAndLogin()) {
                    getBaseActivity().handleUrl("/me/evaluation/");
                }
                break;
            case R.id.ll_dzgl:
                if(getBaseActivity().checkUserAndLogin()) {
                    getBaseActivity().handleUrl("/shop/address/");
                }
                break;
            case R.id.ll_wdsc:
                if(getBaseActivity().checkUserAndLogin()) {
                    getBaseActivity().handleUrl("/shop/collect/");
                }
                break;
            case R.id.ll_wdgwc:
                if(getBaseActivity().checkUserAndLogin()) {
                    getBaseActivity().handleUrl("/shop/shopcart/");
                }
                break;
            case R.id.ll_wdhy:
                // Opens the shipper's delivery infos only when the shipper check returns true.
                if(getBaseActivity().checkIsShipper()) {
                    startActivity(new Intent(getBaseActivity(), MyDeliveryInfosActivity.class));
                }
                break;
            case R.id.ll_my_qrcode:
            case R.id.ll_ewm:
                if(getBaseActivity().checkUserAndLogin()) {
                    getBaseActivity().handleUrl("/share.html");
                }
                break;
            // The scan page opens without a login check, unlike the message entries below.
            case R.id.iv_sys:
                getBaseActivity().handleUrl("/scan.html");
                break;
            case R.id.iv_msg_text:
            case R.id.iv_msg:
                if(getBaseActivity().checkUserAndLogin()) {
                    getBaseActivity().handleUrl("/message/");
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
                        // The broadcast reaches this fragment's receiver, which redraws the header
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
