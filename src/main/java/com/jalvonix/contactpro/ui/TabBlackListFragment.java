/*
 * Two tabs: position 0 is BlackListFragment and any other position is BlockedCallsFragment,
 * matching the title order.
 */
package com.jalvonix.contactpro.ui;

import android.support.v4.app.Fragment;

public class TabBlackListFragment extends TabsFragment {

    @Override
    String[] getTabTitles() {
        return new String[]{"Blacklist", "Blocked calls"};
    }

    @Override
    Fragment getTabFragment(int position) {
        return position == 0 ? new BlackListFragment() : new BlockedCallsFragment();
    }
}
