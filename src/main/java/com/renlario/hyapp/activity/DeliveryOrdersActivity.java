/*
 * Switches between a driver and a shipper order-list fragment inside fl_container. Users with both
 * roles choose the list through the radio tabs; for everyone else the tabs are hidden and the
 * fragment for their role is shown. replaceFragment adds each fragment only once and then hides or
 * shows it, telling fragments through whenVisibilityChanged. Other code can set gotoRbid so the
 * next onResume selects that tab.
 */
package com.renlario.hyapp.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.renlario.hyapp.R;
import com.renlario.hyapp.fragment.BaseFragment;
import com.renlario.hyapp.fragment.DriverDeliveryOrderFragment;
import com.renlario.hyapp.fragment.ShipperDeliveryOrderFragment;
import com.sin.android.sinlibs.utils.InjectUtils;

public class DeliveryOrdersActivity extends BaseActivity implements
		RadioGroup.OnCheckedChangeListener {
	RadioGroup rg_tag = null;
	ViewPager vp_main = null;
	private BaseFragment shipperFragment = null;
	private BaseFragment driverFragment = null;
	private SparseArray<BaseFragment> tabs = new SparseArray<BaseFragment>();

	/**
	 * Radio button id to select on the next resume; 0 means no change, and onResume resets it
	 * after use.
	 */
	public static int gotoRbid = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deliveryorders);
		setTitle(R.string.myorders);
		initHead(R.mipmap.head_back, 0);
		InjectUtils.injectViews(this, R.id.class);

		shipperFragment = new ShipperDeliveryOrderFragment();
		driverFragment = new DriverDeliveryOrderFragment();

		tabs.put(R.id.rb_driver_order, driverFragment);
        tabs.put(R.id.rb_shipper_order, shipperFragment);

		((RadioGroup) findViewById(R.id.rg_tag))
				.setOnCheckedChangeListener(DeliveryOrdersActivity.this);
		((RadioButton) findViewById(R.id.rb_driver_order)).setChecked(true);

        // If the setChecked call above already switched to the driver list, replaceFragment
        // returns early here because that fragment is already current.
        if (getUser_2().isDriver()&&getUser_2().isShipper()){
            replaceFragment(driverFragment);
        }else {
            findViewById(R.id.rg_tag).setVisibility(View.GONE);
            // A user with neither role gets no fragment.
            if (getUser_2().isDriver()){
                replaceFragment(driverFragment);
            }
            if (getUser_2().isShipper()){
                replaceFragment(shipperFragment);
            }
        }
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (group.getId() == R.id.rg_tag) {
			BaseFragment frag = tabs.get(checkedId);
			if (frag != null) {
				replaceFragment(frag);
			}
		}
		Log.e("haha", String.valueOf(checkedId));
	}

	BaseFragment curFragment = null;

	/**
	 * A new fragment is added once and kept while hidden, so its state survives tab switches. The
	 * very first fragment uses replace, and fragments already added are only shown or hidden.
	 * Selecting the current fragment again returns at once.
	 */
	private void replaceFragment(BaseFragment frag) {
		if (curFragment == frag)
			return;
		try {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			if (curFragment != null) {
				curFragment.whenVisibilityChanged(false);
			}
			if (!frag.isAdded()) { // 先判断是否被add过
				if (curFragment != null) {
					ft.hide(curFragment).add(R.id.fl_container, frag);
					ft.commit();
				} else {
					ft.replace(R.id.fl_container, frag);
					ft.commit();
				}
			} else {
				if (curFragment != null) {
					ft.hide(curFragment);
				}
				ft.show(frag); // 隐藏当前的fragment，显示下一个
				ft.commit();
			}
			curFragment = frag;
			curFragment.whenVisibilityChanged(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (curFragment != null) {
			curFragment.whenVisibilityChanged(true);
		}
		// Checking the button fires onCheckedChanged, which switches the fragment; the reset makes
		// the request apply only once.
		if (gotoRbid != 0) {
			((RadioButton) findViewById(gotoRbid)).setChecked(true);
			gotoRbid = 0;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results go only to the fragment currently shown.
		if (curFragment != null) {
			curFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

}
