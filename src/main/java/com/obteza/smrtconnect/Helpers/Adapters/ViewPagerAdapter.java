/*
 * Supplies a two-page pager: position 0 creates a new JourneyFragment titled "Journey" and
 * position 1 a new NearbyFragment titled "Nearby". getItemPosition reports POSITION_NONE, so the
 * pager treats every page as changed when the data set changes.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.obteza.smrtconnect.JourneyFragment;
import com.obteza.smrtconnect.NearbyFragment;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    final int PAGE_COUNT = 2;

    public ViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new JourneyFragment();
            case 1:
                return new NearbyFragment();
        }
        // Positions outside 0 and 1 give null. PAGE_COUNT of 2 keeps the pager from asking for
        // them.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "Journey";
            case 1:
                return "Nearby";
        }
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
