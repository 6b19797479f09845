/*
 * Supplies the two MRT tab pages to MRTActivity's ViewPager: position 0 is NetworkMapFragment
 * titled "Network Map", and position 1 is StationListingFragment titled "Station Listing".
 */
package com.obteza.smrtconnect.MRT;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class MrtTabAdapter extends FragmentPagerAdapter {
    public MrtTabAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new NetworkMapFragment();
        } else if (position == 1) {
            return new StationListingFragment();
        } else {
            return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return "Network Map";
        } else if (position == 1) {
            return "Station Listing";
        } else {
            return null;
        }
    }

    /**
     * Fixes the page count at two, so the null returned for other positions is never requested by
     * the pager.
     */
    @Override
    public int getCount() {
        return 2;
    }
}
