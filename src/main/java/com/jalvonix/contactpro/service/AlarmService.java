/*
 * Started service that, on every start command, checks the stored contacts for birthdays falling
 * tomorrow and raises a reminder for each one. onStartCommand sets up the context, preferences and
 * handlers first, because showBirthdayReminder relies on them. The scan then runs on a new
 * background thread, and each match is saved through DatabaseHandler.createNotification. The
 * visible notification is posted back to a Handler created in onStartCommand. START_STICKY asks
 * the system to recreate the service if it is killed.
 */
package com.jalvonix.contactpro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.NotificationBuilder;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.model.Notifications;
import com.jalvonix.contactpro.ui.MainActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlarmService extends Service {

    Context mContext;
    Preferences prefs;
    Handler handler,birthdayHandler;
    SharedPreferences.Editor editor;
    ArrayList<Contacts> contacts;
    NotificationBuilder notification;
    String msg = "";
    static SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mContext = getApplicationContext();
        prefs = new Preferences(mContext);
        handler = new Handler();
        birthdayHandler=new Handler();
        editor = prefs.getSharedPreferences().edit();
        // Any exception raised while starting the reminder thread is printed rather than rethrown,
        // so START_STICKY is still returned.
        try {
            Log.e("AlarmService", "onStartCommand: in SERVICE... ");
                showBirthdayReminder();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The lock covers only creating and starting the thread; the contact scan itself runs outside
     * it.
     */
    public synchronized void showBirthdayReminder(){
        Runnable r = new Runnable() {
            @Override
            public void run() {
                DatabaseHandler mDatabaseHandler = new DatabaseHandler(mContext);
                try {
                    Log.e("showBirthdayReminder", "showBirthdayReminder");
                    contacts = new ArrayList<Contacts>();
                    contacts = mDatabaseHandler.getAllContacts();
                    // Moves one day ahead and formats it as day and full month name, e.g. "05
                    // March". Locale.US keeps the month in English whatever the device language
                    // is.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    Date tomorrow = calendar.getTime();
                    DateFormat dateFormat = new SimpleDateFormat("dd MMMM", Locale.US);
                    String date = dateFormat.format(tomorrow);
                    // Drops a leading zero so that "05 March" becomes "5 March", matching dates
                    // stored without padding.
                    if (date.startsWith("0")) {
                        date = date.substring(1);
                    }
                    for (int i = 0; i < contacts.size(); i++) {
                        Contacts contact = contacts.get(i);
                        Log.e("birthday: ", "birthday: " + contact.getBirthDate() + " tomorow: " + date);
                        // The stored birth date loses one leading zero and is then prefix-matched,
                        // so "05 March 1990" becomes "5 March 1990" and matches "5 March", while
                        // "15 March" does not.
                        if (contact.getBirthDate().replaceFirst("^0", "").startsWith(date)) {
                            msg = contact.getNickName() + " has birthday tomorrow.";
                            Notifications note = new Notifications();
                            note.setDetail(msg);
                            // Stamps the record with the current time, e.g. "09:30 PM,04 Mar".
                            note.setDay(new SimpleDateFormat("hh:mm aa,dd MMM", Locale.US).format(new Date()));
                            note.setNotificationType("BIRTHDAY");
                            mDatabaseHandler.createNotification(note);
                            // each posted task keeps its own contact's message
                            final String message = msg;
                            // birthdayHandler was created in onStartCommand, which runs on the
                            // main thread, so the notification is built there and not on this
                            // worker thread.
                            birthdayHandler.post(new Runnable() {
                                public void run() {
                                    notification = new NotificationBuilder(mContext, MainActivity.class, R.drawable.notification_icon,
                                            "Birthday Notification", message, NotificationBuilder.BIRTHDAY_ID);
                                    notification.showNotification();
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // An exception here ends the scan for all remaining contacts and is only
                    // printed.
                    e.printStackTrace();
                }
            }
        };
        Thread t = new Thread(r);
        t.start();
    }
}
