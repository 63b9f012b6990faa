/*
 * Keeps MainActivity's tab host and overrides only the two fragment factories, giving the V2 home
 * and user center pages. switchToNews and switchToMore let other code select a bottom tab by
 * checking its radio button.
 */
package com.renlario.hyapp.activity;

import android.widget.RadioButton;

import com.renlario.hyapp.R;
import com.renlario.hyapp.fragment.BaseFragment;
import com.renlario.hyapp.fragment.V2HomeFragment;
import com.renlario.hyapp.fragment.V2UserCenterFragment;

/**
 * The V2 tab host: MainActivity's tabs, with the V2 home and user center fragments.
 */
public class V2MainActivity extends MainActivity {

    @Override
    protected BaseFragment newHomeFragment() {
        return new V2HomeFragment();
    }

    @Override
    protected BaseFragment newUserCenterFragment() {
        return new V2UserCenterFragment();
    }

    public void switchToNews() {
        ((RadioButton) findViewById(R.id.rb_bottom_news)).setChecked(true);
    }

    /**
     * The "more" tab is the rb_bottom_shop button.
     */
    public void switchToMore() {
        ((RadioButton) findViewById(R.id.rb_bottom_shop)).setChecked(true);
    }
}
