/*
 * Hosts the driver list and the driver map as two header tabs, using HeadTabActivity's fragment
 * switching with the list tab shown first.
 */
package com.renlario.hyapp.activity;

import android.os.Bundle;

import com.renlario.hyapp.R;
import com.renlario.hyapp.fragment.DriverListFragment;
import com.renlario.hyapp.fragment.DriverMapFragment;

public class FindDriverActivity extends HeadTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFragments(R.string.driverlist, new DriverListFragment(), R.string.drivermap, new DriverMapFragment());
    }

}
