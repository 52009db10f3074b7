package com.jalvonix.contactpro.api;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application class named in the manifest. It hands out one Google Analytics tracker per
 * TrackerName.
 */
public class MyApplication extends Application {

    public enum TrackerName {
        GLOBAL_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public synchronized Tracker getTracker(TrackerName trackerId) {
        Tracker tracker = mTrackers.get(trackerId);
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(Config.GA_PROPERTY_ID);
            mTrackers.put(trackerId, tracker);
        }
        return tracker;
    }
}
