/*
 * Gives a ViewPager a fixed list of fragments and their titles, so a TabLayout set up with the
 * pager labels each tab through getPageTitle.
 */
package com.quavavo.health.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of fixed fragments; the titles, in the same order, label the TabLayout tabs.
 */
public class TabAdapter extends FragmentPagerAdapter {
    private ArrayList<Fragment> mFragments;
    private List<String> mTitles;

    public TabAdapter(FragmentManager fm, ArrayList<Fragment> fragments, List<String> titles) {
        super(fm);
        mFragments = fragments;
        mTitles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are indexed by the same position as fragments; a title list shorter than the
        // fragment list throws IndexOutOfBoundsException here.
        return mTitles.get(position);
    }
}
