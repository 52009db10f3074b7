/*
 * Static helpers used across the app. They cover e-mail validation, lookups in app-private files,
 * keyboard and toast shortcuts, a running-service check, a daily alarm that broadcasts to
 * ServiceStarter, and a locale-aware numeric check. The class also holds action strings and ids
 * for the sync, export, import and merge foreground tasks.
 */
package com.jalvonix.contactpro.api;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvonix.contactpro.receiver.ServiceStarter;

import java.io.File;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Calendar;
import java.util.regex.Pattern;

public final class Config {

    public static final String GA_PROPERTY_ID = "UA-00000000-0";
    /**
     * The caller binds the single ? to a contact id, and the query returns that contact's
     * cnt_nick.
     */
    public static final String getNameSql = "SELECT cnt_nick FROM contacts WHERE cnt_cnt_id LIKE ?";

    // matches e-mail addresses; upper or lower case and . allowed
    public static final java.util.regex.Pattern EMAIL_ADDRESS_PATTERN = java.util.regex.Pattern
            .compile(
                    "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
                            + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

    public static String MAIN_ACTION = "com.jalvonix.contactpro.action.menu_main";

    /**
     * One distinct id per foreground task kind, paired with the matching STARTFOREGROUND action
     * below.
     */
    public static int FOREGROUND_SYNC_SERVICE = 1001;
    public static int FOREGROUND_EXPORT_SERVICE = 2002;
    public static int FOREGROUND_IMPORT_SERVICE = 3003;
    public static int FOREGROUND_MERGE_SERVICE = 4004;

    public static String STARTFOREGROUND_SYNC_ACTION = "com.jalvonix.contactpro.action.startsyncforeground";
    public static String STARTFOREGROUND_EXPORT_ACTION = "com.jalvonix.contactpro.action.startexportforeground";
    public static String STARTFOREGROUND_IMPORT_ACTION = "com.jalvonix.contactpro.action.startimportforeground";
    public static String STARTFOREGROUND_MERGE_ACTION = "com.jalvonix.contactpro.action.startmergeforeground";
    public static String STOPFOREGROUND_ACTION = "com.jalvonix.contactpro.action.stopforeground";

    public static boolean isEmailValid(String email)
    {
        if(TextUtils.isEmpty(email)){
            return false;
        }
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

    public static String getFilePath(Context mContext,String name){
        // Resolves the name inside the app's private files directory and returns the path whether
        // or not the file exists.
        return mContext.getFileStreamPath(name).toString();
    }

    public static void hideKeyboard(InputMethodManager mgr, EditText editText) {
        // Flag 0 hides the keyboard unconditionally, not only when it was opened implicitly.
        mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void displayToast(Context mContext,String message){
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    public static boolean isFileExists(Context mContext,String filename){
        File file = mContext.getFileStreamPath(filename);
        return  file.exists();
    }

    public static boolean isMyServiceRunning(Context mContext,Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares fully qualified class names against every reported service. On newer Android
        // releases, getRunningServices reports only the caller's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void ScheduledTaskUsingAlarmManager(Context mContext){

        // Only the time-of-day fields are replaced, so the first trigger is today at 23:45:00.
        // AlarmManager fires an alarm whose start time has already passed immediately.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY,23);
        calendar.set(Calendar.MINUTE,45);
        calendar.set(Calendar.SECOND,0);

        long totaltime = calendar.getTimeInMillis();
        Intent intentAlarm = new Intent(mContext, ServiceStarter.class);

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Request code 1 with FLAG_UPDATE_CURRENT gives an equal PendingIntent on every call, so
        // calling again replaces the daily alarm instead of adding a second one.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, totaltime, AlarmManager.INTERVAL_DAY,(PendingIntent.getBroadcast(mContext,1,intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT)));
    }

    public static boolean isNumeric(String str)
    {
        NumberFormat formatter = NumberFormat.getInstance();
        ParsePosition pos = new ParsePosition(0);
        formatter.parse(str, pos);
        // parse stops at the first character it cannot use, and pos records how far it got. For
        // "12a", pos stops at 2 while the length is 3, so the result is false. An empty string is
        // rejected explicitly.
        return !str.isEmpty() && str.length() == pos.getIndex();
    }

}
