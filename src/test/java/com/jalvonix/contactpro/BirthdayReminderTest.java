package com.jalvonix.contactpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.NotificationBuilder;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.Notifications;
import com.jalvonix.contactpro.ui.ActivitySplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BirthdayReminderTest {

    @Test
    public void dailyAlarmStoresAndPostsTomorrowsBirthdays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Birthdays as ContactSyncService stores them; the contact born today sorts first.
        SimpleDateFormat dayMonth = new SimpleDateFormat("dd MMMM", Locale.getDefault());
        Calendar day = Calendar.getInstance();
        TestDevice.storeContact("601", "Abe Today", dayMonth.format(day.getTime()), false, new String[]{"+15550000601"});
        day.add(Calendar.DAY_OF_YEAR, 1);
        TestDevice.storeContact("602", "Erin Fox", dayMonth.format(day.getTime()), false, new String[]{"+15550000602"});
        new Preferences(app).getSharedPreferences().edit().putBoolean(Preferences.SKIP_SPLASH_SCREEN, true).commit();

        Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        alarm.operation.send();
        TestDevice.idleMainLooper();
        TestDevice.runStartedServices();

        final DatabaseHandler db = TestDevice.database();
        final ShadowNotificationManager posted =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        TestDevice.waitFor(() -> !db.getAllNotification().isEmpty() && posted.size() > 0);
        ArrayList<Notifications> notes = db.getAllNotification();
        assertEquals(1, notes.size());
        assertEquals("BIRTHDAY", notes.get(0).getNotificationType());
        assertEquals("Erin Fox has birthday tomorrow.", notes.get(0).getDetail());
        Notification shown = posted.getNotification(NotificationBuilder.BIRTHDAY_ID);
        assertEquals("Erin Fox has birthday tomorrow.", shadowOf(shown).getContentText());
    }
}
