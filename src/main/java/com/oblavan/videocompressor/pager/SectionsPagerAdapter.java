/*
 * Serves a fixed array of fragments to a ViewPager: each position returns the instance held at
 * that index, and the page count is the array length.
 */
package com.oblavan.videocompressor.pager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * One page for each fragment, in the array's order.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private Fragment[] fragments;

    public SectionsPagerAdapter(FragmentManager fm, Fragment[] fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A position outside the array throws.
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }
}
