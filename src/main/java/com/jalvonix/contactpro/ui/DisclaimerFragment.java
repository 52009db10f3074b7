package com.jalvonix.contactpro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonix.contactpro.R;

/**
 * Shows R.string.disclaimer_text (set in fragment_disclaimer). Its own empty menu, as
 * NotificationListFragment's, rebuilds the toolbar so no earlier page's actions stay.
 */
public class DisclaimerFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_disclaimer, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_empty, menu);
    }
}
