/*
 * Stores three notifications of different types the way the receivers and the birthday alarm do,
 * opens the Notifications entry of the drawer and checks order, unread icons, that the unread
 * count and all posted notifications are cleared and that the drawer item is checked. It then
 * replays the tap intent of a newly posted notification to start a second main screen, which must
 * open on the same list. The store helper both writes the database row and posts through
 * NotificationBuilder, returning the posted notification's content intent.
 */
package com.jalvonix.contactpro;

import static com.jalvonix.contactpro.Screens.rowTexts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvonix.contactpro.api.NotificationBuilder;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.Notifications;
import com.jalvonix.contactpro.ui.MainActivity;
import com.jalvonix.contactpro.ui.NotificationListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Drawer "Notifications", or a posted notification's tap. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void listsNewestFirstWithIconsAndClearsPostedOnesAndCount() throws Exception {
        MainActivity main = TestDevice.startApp().get();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        store(main, "Alice Baker has birthday tomorrow", "BIRTHDAY", NotificationBuilder.BIRTHDAY_ID);
        store(main, "Blocked call from +16505550199", "call", NotificationBuilder.CALL_ID);
        store(main, "Blocked SMS from BANKALERT", "sms", NotificationBuilder.SMS_ID);
        // Three stores raise the unread count to 3; opening the list must set it back to 0.
        assertEquals(3, new Preferences(main).getNotificationCount());

        Screens.openFromDrawer(main, R.id.notifications);
        Screens.shown(main, NotificationListFragment.class);
        ListView list = (ListView) main.findViewById(R.id.notification_list);
        // Newest first, the reverse of the order stored.
        assertEquals(asList("Blocked SMS from BANKALERT", "Blocked call from +16505550199",
                "Alice Baker has birthday tomorrow"), rowTexts(list, R.id.note_detail));
        // Expected icons in list order: SMS, call, birthday, each in its unread form.
        int[] icons = {R.drawable.ic_notify_blocked_sms_unread, R.drawable.ic_notify_blocked_calls_unread,
                R.drawable.ic_notify_birthday_unread};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.note_icon);
            // Compares the resource the drawable was made from, not the drawable objects.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(0, new Preferences(main).getNotificationCount());
        // Opening the list also cancels every posted notification of the three types.
        for (int id : new int[]{NotificationBuilder.SMS_ID, NotificationBuilder.CALL_ID, NotificationBuilder.BIRTHDAY_ID}) {
            assertNull(shadowOf(manager).getNotification(id));
        }
        // The drawer marks Notifications as the current entry.
        assertTrue(main.navigationView.getMenu().findItem(R.id.notifications).isChecked());

        // A tap on a posted notification starts the main screen on the same list.
        PendingIntent tap = store(main, "Blocked call from +16505550101", "call", NotificationBuilder.CALL_ID);
        // A tap may start several activities in sequence; the last saved intent is the one for the
        // screen on top.
        Intent[] started = shadowOf(tap).getSavedIntents();
        MainActivity tapped = Robolectric.buildActivity(MainActivity.class, started[started.length - 1]).setup().get();
        Screens.shown(tapped, NotificationListFragment.class);
        // The new screen titles its action bar with the drawer's Notifications label.
        assertEquals(main.getString(R.string.drawer_notifications), tapped.getSupportActionBar().getTitle());
        // Four rows: the three stored earlier plus the call just stored.
        assertEquals(4, ((ListView) tapped.findViewById(R.id.notification_list)).getAdapter().getCount());
        // Opening the list from the tap cancels the new call notification too.
        assertNull(shadowOf(manager).getNotification(NotificationBuilder.CALL_ID));
    }

    /** Stores and posts a notification as the receivers and the birthday alarm do. */
    private static PendingIntent store(Context context, String detail, String type, int id) {
        Notifications note = new Notifications();
        note.setDetail(detail);
        // A fixed day; no test reads it back.
        note.setDay("10:00 AM,01 May");
        note.setNotificationType(type);
        TestDevice.database().createNotification(note);
        // Title by type: "call" gives "Blocked call", "sms" gives "Blocked SMS", anything else,
        // such as "BIRTHDAY", gives "Birthday Notification".
        String title = "call".equals(type) ? "Blocked call" : "sms".equals(type) ? "Blocked SMS" : "Birthday Notification";
        new NotificationBuilder(context, MainActivity.class, R.drawable.notification_icon, title, detail, id).showNotification();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The content intent is the tap action of the notification just posted under that id.
        return shadowOf(manager).getNotification(id).contentIntent;
    }
}
