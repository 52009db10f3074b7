package com.jalvonix.contactpro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalvonix.contactpro.service.AlarmService;

/**
 * Fired once a day by the alarm that Config.ScheduledTaskUsingAlarmManager sets. It starts
 * AlarmService, which posts the birthday reminders; the service needs no action or extras.
 */
public class ServiceStarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            context.startService(new Intent(context, AlarmService.class));
        } catch (IllegalStateException e) {
            // Android 8+ refuses to start a background service while the app is idle.
            Log.e("ServiceStarter", "could not start AlarmService", e);
        }
    }
}
