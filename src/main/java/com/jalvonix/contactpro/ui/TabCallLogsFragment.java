package com.jalvonix.contactpro.ui;

import android.provider.CallLog;
import android.support.v4.app.Fragment;

public class TabCallLogsFragment extends TabsFragment {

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
}
