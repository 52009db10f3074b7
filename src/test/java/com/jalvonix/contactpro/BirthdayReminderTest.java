/*
 * Checks the birthday reminder end to end. The splash screen schedules a daily alarm; the test
 * fires that alarm and runs the services it starts. It then expects two BIRTHDAY notification rows
 * for tomorrow's birthdays, plus a posted notification. The default time zone is shifted so local
 * time is noon on the 6th, and it is restored after each test.
 */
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BirthdayReminderTest {

    /**
     * Kept so restoreZone can undo the setDefault below; otherwise later tests in the same JVM
     * would run in the shifted zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void dailyAlarmStoresAndPostsTomorrowsBirthdays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device's local time is noon on the 6th of a month (a zone offset of under 16 days),
        // so tomorrow is the 7th and the 17th and 27th must not match.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long now = day.getTimeInMillis();
        // Example: at 09:30 UTC on the 20th, day moves to 12:00 on the next month's 6th, and the
        // zone's raw offset is the gap to it, so new Date() then reads as local noon on that 6th.
        if (day.get(Calendar.DAY_OF_MONTH) > 15) {
            day.add(Calendar.MONTH, 1);
        }
        // Seconds carry over from now, so the offset lands local time on noon of the 6th.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 6, 12, 0);
        TimeZone.setDefault(new SimpleTimeZone((int) (day.getTimeInMillis() - now), "Sixth"));
        // Formatted after the zone change, so this is the month of the local 6th.
        String month = new SimpleDateFormat("MMMM", Locale.US).format(new Date());
        // Birthdays as ContactSyncService stores them ("dd MMMM") or as typed; the one of today sorts first.
        TestDevice.storeContact("601", "Abe Today", "06 " + month, false, new String[]{"+15550000601"});
        TestDevice.storeContact("602", "Erin Fox", "07 " + month, false, new String[]{"+15550000602"});
        // Gus on the 17th and Ida on the 27th share tomorrow's last digit but must not match.
        TestDevice.storeContact("603", "Gus Hill", "17 " + month, false, new String[]{"+15550000603"});
        TestDevice.storeContact("604", "Ida Jones", "27 " + month, false, new String[]{"+15550000604"});
        // Kim's "7" has no leading zero and must still match the 7th.
        TestDevice.storeContact("605", "Kim Lee", "7 " + month, false, new String[]{"+15550000605"});
        new Preferences(app).getSharedPreferences().edit().putBoolean(Preferences.SKIP_SPLASH_SCREEN, true).commit();

        Robolectric.buildActivity(ActivitySplashScreen.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm repeats once a day.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        // Sending the PendingIntent by hand stands in for the alarm going off; idling the looper
        // lets its broadcast be handled before started services run.
        alarm.operation.send();
        TestDevice.idleMainLooper();
        TestDevice.runStartedServices();

        final DatabaseHandler db = TestDevice.database();
        final ShadowNotificationManager posted =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Polls because the work may finish off the main thread; both rows and at least one posted
        // notification are needed.
        TestDevice.waitFor(() -> db.getAllNotification().size() >= 2 && posted.size() > 0);
        List<String> notes = new ArrayList<>();
        for (Notifications note : db.getAllNotification()) {
            assertEquals("BIRTHDAY", note.getNotificationType());
            notes.add(note.getDetail());
        }
        // Only the two birthdays on the 7th are stored, Kim before Erin in the order
        // getAllNotification returns them, and never Abe's of today.
        assertEquals(Arrays.asList("Kim Lee has birthday tomorrow.", "Erin Fox has birthday tomorrow."), notes);
        Notification shown = posted.getNotification(NotificationBuilder.BIRTHDAY_ID);
        assertEquals("Kim Lee has birthday tomorrow.", shadowOf(shown).getContentText());
    }
}
