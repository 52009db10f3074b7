/*
 * Three call-log pages, built on TabsFragment. A page's position picks both its title and its
 * CALL_TYPES entry. For example, position 1 gives "Outgoing" with OUTGOING_TYPE.
 */
package com.jalvonix.contactpro.ui;

import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonix.contactpro.R;

/** The call-log pages. Their own empty menu rebuilds the toolbar, as in NotificationListFragment. */
public class TabCallLogsFragment extends TabsFragment {

    /**
     * Must keep the same order and length as getTabTitles. A position beyond the end throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int[] CALL_TYPES = {CallLog.Calls.INCOMING_TYPE, CallLog.Calls.OUTGOING_TYPE,
            CallLog.Calls.MISSED_TYPE};

    @Override
    String[] getTabTitles() {
        return new String[]{"Incoming", "Outgoing", "Missed"};
    }

    @Override
    Fragment getTabFragment(int position) {
        return CallLogsFragment.newInstance(CALL_TYPES[position]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enabled before TabsFragment builds the view, so onCreateOptionsMenu below is called.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_empty, menu);
    }
}
