/*
 * Base activity that closes itself when a "finish_activity_for_call" broadcast arrives and can
 * report the current screen to Google Analytics. The receiver is created and registered in
 * onCreate and unregistered in onDestroy, so a subclass must call through to both.
 */
package com.jalvonix.contactpro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.jalvonix.contactpro.api.MyApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class BaseActivity extends AppCompatActivity{

    BroadcastReceiver finishForCallReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter finishForCallIntentFilter = new IntentFilter();
        finishForCallIntentFilter.addAction("finish_activity_for_call");
        // Any broadcast with this action finishes the activity; the intent's contents are not
        // read.
        finishForCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        // Registration lasts until onDestroy, so the activity also closes while it is stopped in
        // the background.
        registerReceiver(finishForCallReceiver, finishForCallIntentFilter);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skips unregistering when no receiver was created, since onCreate sets this field.
        if(finishForCallReceiver != null){
            unregisterReceiver(finishForCallReceiver);
        }
    }
    /**
     * Send a screen view to Google analytics.
     */
    public void sendDataToGoogleAnalytics(){
        // Get tracker.
        Tracker t = ((MyApplication)getApplication()).getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
        // Set screen name.
        t.setScreenName(this.getClass().getName());
        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
