/*
 * Backs a view pager with fragments and their tab titles, added in order before the adapter is
 * used. Two parallel lists share each index.
 */
package com.obteza.smrtconnect.Helpers.Adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PageFragmentAdapter extends FragmentPagerAdapter {

    private final List mFragments = new ArrayList();
    private final List mFragmentTitles = new ArrayList();

    public PageFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Appends to both lists together so the fragment and its title keep the same position.
     */
    public void addFragment(Fragment fragment, String title) {
        mFragments.add(fragment);
        mFragmentTitles.add(title);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return (Fragment) mFragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getTitle(position);
    }

    public String getTitle(int position){
        return (String) mFragmentTitles.get(position);
    }
}
