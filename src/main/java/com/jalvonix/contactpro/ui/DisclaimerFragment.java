package com.jalvonix.contactpro.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalvonix.contactpro.R;

/**
 * Shows R.string.disclaimer_text (set in fragment_disclaimer).
 */
public class DisclaimerFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_disclaimer, container, false);
    }
}
