package com.jalvonix.contactpro.ui;

import android.support.v4.app.Fragment;

/**
 * Inbox and Sent. Both pages load when their user-visible hint turns true, which
 * FragmentPagerAdapter sets on the page shown (before its view exists for the first page).
 */
public class TabSMSFragment extends TabsFragment {

    @Override
    String[] getTabTitles() {
        return new String[]{"Inbox", "Sent"};
    }

    @Override
    Fragment getTabFragment(int position) {
        return position == 0 ? new InboxSMSFragment() : new OutboxSMSFragment();
    }
}
