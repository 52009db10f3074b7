/*
 * Base fragment that can send a Google Analytics screen view named after the runtime class, so
 * each subclass reports under its own name.
 */
package com.jalvonix.contactpro.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalvonix.contactpro.api.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class BaseFragment extends Fragment{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * getActivity() returns null when the fragment is not attached, so call this only while it is
     * attached.
     */
    public void sendGoogleAnalytics(){
        Tracker t = ((MyApplication)getActivity().getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
        // Set screen name.
        t.setScreenName(this.getClass().getName());
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
