/*
 * Shows the app's bottom-tab screen. onCreate builds one fragment per tab and maps each radio
 * button id to its fragment in a SparseArray. onCheckedChanged then swaps fragments through
 * replaceFragment, which hides the previous fragment instead of removing it, so each tab keeps its
 * state. A broadcast receiver for "ACT_USERSTATUSCHANGED" switches the message tab icon according
 * to the user's message count. curFragment is the shared state read by onResume, onActivityResult
 * and the back-key handler, and the static gotoRbid lets a caller choose a tab to check on the
 * next resume.
 */
package com.renlario.hyapp.activity;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renlario.hyapp.R;
import com.renlario.hyapp.Values;
import com.renlario.hyapp.fragment.BaseFragment;
import com.renlario.hyapp.fragment.HomeFragment;
import com.renlario.hyapp.fragment.MessageFragment;
import com.renlario.hyapp.fragment.UserCenterFragment;
import com.renlario.hyapp.fragment.WebViewFragment;
import com.renlario.hyapp.model.User;
import com.renlario.hyapp.net.Constants;
import com.renlario.hyapp.utils.StrUtils;
import com.sin.android.sinlibs.base.Callable;
import com.sin.android.update.ToolBox;
import com.sin.android.update.Update;

public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private BaseFragment homeFragment = null;
    private BaseFragment msgFragment = null;
    private BaseFragment newsFragment = null;
    private BaseFragment usercenterFragment = null;
    private BaseFragment shopFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MainActivity.mainActivity = this;


        // Update checks run only when not on the debug server. When a newer version is reported,
        // its value is kept in Values.LastVer, and the callback returns true either way.
        if(!Constants.isDebugServer()) {
            ToolBox toolBox = new ToolBox(this);
            toolBox.checkUpdate("hxhy","0.3.2",true, new ToolBox.CheckCallback() {
                @Override
                public boolean onNewVersion(Update update, boolean hasNew) {
                    if(hasNew)
                    {
                        Values.LastVer = update.getLast();
                    }
                    return true;
                }
            },false);
        }


        // All five fragments are created up front and kept for the activity's lifetime. The news
        // and shop tabs reuse WebViewFragment with different start paths and titles.
        homeFragment=newHomeFragment();
        msgFragment=new MessageFragment();
        newsFragment=new WebViewFragment().setStarturl("/news/").setTitle(R.string.news);
        usercenterFragment=newUserCenterFragment();
        shopFragment=new WebViewFragment().setStarturl("/shop/").setTitle(R.string.shop);



        // Keys are the bottom radio button ids, so onCheckedChanged can look up the fragment for
        // whichever button was checked. An id left out of this map makes its tab do nothing.
        tabs.put(R.id.rb_bottom_home, homeFragment);
        tabs.put(R.id.rb_bottom_me, usercenterFragment);
        tabs.put(R.id.rb_bottom_shop,shopFragment);
        tabs.put(R.id.rb_bottom_msg, msgFragment);
        tabs.put(R.id.rb_bottom_news, newsFragment);


        ((RadioGroup) findViewById(R.id.rg_bottom)).setOnCheckedChangeListener(this);
        ((RadioButton) findViewById(R.id.rb_bottom_home)).setChecked(true);

        // Five seconds after creation, the location request is run through safeCall inside
        // safeDelayCall.
        safeDelayCall(5000, new Callable() {
            @Override
            public void call(Object... args) {
                safeCall(new Callable() {
                    @Override
                    public void call(Object... args) {
                        getBaseApplication().requestLocation();
                    }
                });
            }
        });

        // 处理附加数据
        String url = getIntent().getStringExtra("url");
        // The tabs and their listener exist by this point, so handleUrl runs with the home tab
        // already checked.
        if (!StrUtils.isEmpty(url)) {
            handleUrl(url);
        }



        // Calling onReceive directly with a null intent sets the right message icon once before
        // any broadcast arrives. This works because the receiver never reads the intent.
        IntentFilter filter = new IntentFilter("ACT_USERSTATUSCHANGED");
        receiver.onReceive(this,null);
        registerReceiver(receiver,filter);

    }

    /**
     * Hooks for V2MainActivity, which puts its own fragments on the home and me tabs.
     */
    protected BaseFragment newHomeFragment() {
        return new HomeFragment();
    }

    protected BaseFragment newUserCenterFragment() {
        return new UserCenterFragment();
    }

    /**
     * The highlighted drawable is used only when a user exists, is logged in and has msgcount
     * above zero; otherwise the plain icon is used. A layout without the message button is
     * skipped.
     */
    BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RadioButton button=(RadioButton)findViewById(R.id.rb_bottom_msg);

            if(button!=null)
            {
                User user=getUser_2();
                Resources res=getResources();
                Drawable icon= res.getDrawable((user!=null && user.isLogined() && user.msgcount>0)? R.drawable.bottom_msg_m:R.drawable.bottom_msg);
                // setCompoundDrawables draws with the drawable's bounds, so they must be set first
                // or the icon would have zero size.
                icon.setBounds(0,0,icon.getMinimumWidth(),icon.getMinimumHeight());
                button.setCompoundDrawables(null,icon,null,null);
            }
        }
    };

    private SparseArray<BaseFragment> tabs = new SparseArray<BaseFragment>();

    /**
     * Events from other groups are ignored. Checking a button with no mapped fragment leaves the
     * current tab shown.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.rg_bottom) {
            BaseFragment baseFragment = tabs.get(checkedId);
            if (baseFragment != null) {
                replaceFragment(baseFragment);
            }
        }
    }

    /**
     * 当前fragment
     */
    BaseFragment curFragment = null;

    /**
     * Re-selecting the current fragment returns at once. A fragment not yet added replaces the
     * container on the very first switch; later it is added on top while the current one is
     * hidden. An already added fragment is only shown. The old fragment gets
     * whenVisibilityChanged(false) before the commit and the new one gets true after curFragment
     * is updated. An exception from the transaction is printed and swallowed, so curFragment still
     * points at the old fragment.
     */
    private void replaceFragment(BaseFragment showfragment) {
        if (curFragment == showfragment) return;
        try {

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            if(curFragment!=null) curFragment.whenVisibilityChanged(false);
            if (!showfragment.isAdded()) {
                if (curFragment != null) {
                    transaction.hide(curFragment).add(
                            R.id.fl_container, showfragment).commit();
                } else {
                    transaction.replace(R.id.fl_container, showfragment)
                            .commit();
                }
            } else {
                if (curFragment != null) {
                    transaction.hide(curFragment);
                }
                transaction.show(showfragment);
                transaction.commit();
            }
            curFragment = showfragment;
            curFragment.whenVisibilityChanged(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The user center fragment is left out of the resume notification. A pending gotoRbid is
        // applied by checking that button, which switches tabs through onCheckedChanged, and is
        // then reset to 0 so it fires only once.
        if (curFragment != null&&curFragment!=usercenterFragment) {
            curFragment.whenVisibilityChanged(true, true);
        }
        if (gotoRbid != 0) {
            RadioButton rb = (RadioButton) findViewById(gotoRbid);
            rb.setChecked(true);
            gotoRbid = 0;
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only to the fragment currently shown.
        if (curFragment != null) curFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 0 means no tab is pending; any other value is used as a view id in this layout on resume.
     */
    public static int gotoRbid = 0;

    private long preTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If the visible fragment's whenBack returns false, the fragment has dealt with the key. A
        // tab other than home falls back to home. On home, the launcher is started so the app goes
        // to the background. Each back branch returns without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (curFragment != null) {
                if (!curFragment.whenBack()) {
                    return false;
                }
                if (curFragment != homeFragment) {
                    ((RadioButton) findViewById(R.id.rb_bottom_home)).setChecked(true);
                    return false;
                }
            }

            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made at the end of onCreate.
        unregisterReceiver(receiver);
    }
}
