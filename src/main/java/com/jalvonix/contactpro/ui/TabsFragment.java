package com.jalvonix.contactpro.ui;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonix.contactpro.R;

/**
 * Base of the Tab*Fragment screens: fragment_tabs' TabLayout over a ViewPager whose pages come
 * from getTabFragment. The pager adapter sets the user-visible hint of the page on screen, which
 * is what the SMS pages load on.
 */
public abstract class TabsFragment extends BaseFragment {

    ViewPager viewPager;
    FloatingActionButton floatButton;

    abstract String[] getTabTitles();

    abstract Fragment getTabFragment(int position);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tabs, container, false);
        final String[] titles = getTabTitles();
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // Child fragment manager, so the pages belong to this fragment and go when it is replaced.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return getTabFragment(position);
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        ((TabLayout) rootView.findViewById(R.id.tabs)).setupWithViewPager(viewPager);
        floatButton = (FloatingActionButton) rootView.findViewById(R.id.tabsFloatButton);
        return rootView;
    }
}
