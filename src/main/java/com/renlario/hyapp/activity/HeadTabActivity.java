/*
 * Shows one of two fragments under a two-button header tab bar. Subclasses call initFragments
 * after super.onCreate to supply titles and fragments, and the left fragment appears at once.
 * Checking a header radio button swaps the visible fragment through replaceFragment. That method
 * adds a fragment the first time and later only hides and shows, so both fragments stay attached,
 * while curFragment tracks the one on screen.
 */
package com.renlario.hyapp.activity;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renlario.hyapp.R;
import com.renlario.hyapp.fragment.BaseFragment;

public class HeadTabActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private BaseFragment leftFragment = null;
    private BaseFragment rightFragment = null;
    BaseFragment curFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_headtab);
        initHead(R.mipmap.head_back, 0);

        RadioGroup rgTabs = (RadioGroup) findViewById(R.id.rg_headtab);
        rgTabs.setOnCheckedChangeListener(this);
    }

    /**
     * Must run after onCreate has set the content view, because it looks up the header buttons. A
     * title of 0 keeps the text the layout already has.
     */
    protected void initFragments(int lefttitle, BaseFragment leftFragment, int righttitle, BaseFragment rightFragment) {

        this.leftFragment = leftFragment;
        this.rightFragment = rightFragment;

        if (lefttitle != 0) {
            RadioButton rb_head_left = (RadioButton) findViewById(R.id.rb_head_left);
            rb_head_left.setText(lefttitle);
        }

        if (righttitle != 0) {
            RadioButton rb_head_right = (RadioButton) findViewById(R.id.rb_head_right);
            rb_head_right.setText(righttitle);
        }
        // The left fragment is displayed directly, without changing which radio button is checked.
        replaceFragment(leftFragment);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_head_left:
                replaceFragment(leftFragment);
                break;

            case R.id.rb_head_right:
                replaceFragment(rightFragment);
                break;

            default:
                break;
        }
    }

    private void replaceFragment(BaseFragment targetFragment) {
        if (targetFragment != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (!targetFragment.isAdded()) {
                // The first fragment replaces whatever the container holds, and later new
                // fragments are added next to the current one, which is hidden.
                if ( curFragment == null ) {
                    ft.replace(R.id.fl_fragment_container, targetFragment).commit();
                } else {
                    ft.hide(curFragment).add(R.id.fl_fragment_container, targetFragment).commit();
                }
            } else {

                // For a fragment already added, the current one is hidden and the target shown; if
                // they are the same fragment, the show step leaves it visible.
                if ( curFragment != null ) {
                    ft.hide(curFragment);
                }

                ft.show(targetFragment);
                ft.commit();
            }

            // A null target returns early, so curFragment keeps pointing at the visible fragment.
            curFragment = targetFragment;
        }
    }
}
