/*
 * Exercises the Messages entry of the drawer: inbox and sent pages with one row per number, the
 * dialog of a number's messages with Reply, long-press adding an unknown number as a contact, and
 * search. The first test expects the messages and contacts TestDevice.startApp leaves on the
 * device; the second inserts its own through the sms content provider. SMS pages load in the
 * background, so every list is read through smsList, which waits for it to be shown with an
 * adapter, and rows are read from the adapter's views.
 */
package com.jalvonix.contactpro;

import static com.jalvonix.contactpro.Screens.lastDialog;
import static com.jalvonix.contactpro.Screens.loadedList;
import static com.jalvonix.contactpro.Screens.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.jalvonix.contactpro.ui.ActivityAddContactScreen;
import com.jalvonix.contactpro.ui.InboxSMSFragment;
import com.jalvonix.contactpro.ui.MainActivity;
import com.jalvonix.contactpro.ui.OutboxSMSFragment;
import com.jalvonix.contactpro.ui.TabSMSFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Messages from the drawer, its inbox and sent pages. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void inboxAndSentListOneRowPerNumberWithDialogReplySearchAndAdd() throws Exception {
        MainActivity main = TestDevice.startApp().get();
        // Opening the drawer entry must put the SMS tabs in the content frame.
        assertTrue(Screens.openFromDrawer(main, R.id.messages) instanceof TabSMSFragment);

        // The inbox page is the one shown first, found among the tab fragment's children.
        ListView inbox = smsList(Screens.shown(main, InboxSMSFragment.class).getView());
        // Newest first: the bank, the unknown number, then Alice's two messages as one row.
        assertEquals(Arrays.asList("BANKALERT", "+16505550199", "Alice Baker"), rowTexts(inbox, R.id.senderName));
        // The number column shows the address without the plus that the unknown sender's name row
        // keeps.
        assertEquals(Arrays.asList("BANKALERT", "16505550199", "16505550101"), rowTexts(inbox, R.id.number));

        // A tap opens every message of that number; Reply opens the SMS app for it.
        Screens.tapRow(inbox, 2);
        // The dialog's list holds the tapped number's messages, newest first.
        ListView messages = (ListView) lastDialog().findViewById(R.id.lv);
        assertEquals(Arrays.asList("See you at noon.", "Are we still on for lunch?"),
                Arrays.asList(messages.getAdapter().getItem(0), messages.getAdapter().getItem(1)));
        // The positive button is Reply, which starts an sms: view intent.
        Screens.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent reply = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reply.getAction());
        assertEquals("sms", reply.getData().getScheme());
        // Only the end is checked, so the number may carry a prefix such as a plus or country
        // code.
        assertTrue(reply.getData().getSchemeSpecificPart().endsWith("16505550101"));

        // A long press adds an unknown number as a contact, but not a named sender.
        assertFalse(longPress(inbox, 2));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(longPress(inbox, 1));
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAddContactScreen.class.getName(), add.getComponent().getClassName());
        // The add screen gets the number in a string list extra, again without the plus.
        assertEquals(Arrays.asList("16505550199"), add.getStringArrayListExtra("phone_number"));

        // Search by number.
        Screens.search(main, "0101");
        // Search filters in the background, so the test waits until one row remains.
        TestDevice.waitFor(() -> inbox.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Alice Baker"), rowTexts(inbox, R.id.senderName));

        // The Sent page.
        ListView sent = smsList(Screens.turnToTab(main, 1, OutboxSMSFragment.class).getView());
        List<String> names = rowTexts(sent, R.id.senderName);
        // Sorted because the order of the sent rows is not what is being checked.
        names.sort(null);
        assertEquals(Arrays.asList("Bob Chen", "Carla Diaz"), names);
    }

    @Test
    public void numberStoredWithoutPlusShowsAllItsMessagesAndRowsKeepTheIdDeleteUses() throws Exception {
        MainActivity main = TestDevice.startApp().get();
        // Dates 1 and 2 make the second message of each box the newest, which the dialogs list
        // first.
        sms("inbox", "Hi there", 1);
        sms("inbox", "Still there?", 2);
        sms("sent", "On my way", 1);
        // The URI the provider returns ends in the new message's row id, which the sent row must
        // hold.
        String sentId = sms("sent", "Here now", 2).getLastPathSegment();
        Screens.openFromDrawer(main, R.id.messages);
        // Inbox rows keep the conversation's thread id, sent rows the id of the message shown.
        assertRow(smsList(Screens.shown(main, InboxSMSFragment.class).getView()), "7", "Still there?", "Hi there");
        assertRow(smsList(Screens.turnToTab(main, 1, OutboxSMSFragment.class).getView()), sentId, "Here now", "On my way");
    }

    /**
     * Every message gets the same address, stored without a plus, and thread id 7, so they group
     * into one row per box.
     */
    private static Uri sms(String box, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", "6505550123");
        values.put("body", body);
        values.put("date", date);
        values.put("thread_id", 7);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/" + box), values);
    }

    /** The row of 6505550123 holds the id; a tap on it opens a dialog listing the messages. */
    private static void assertRow(ListView list, String id, String... messages) {
        // indexOf gives -1 if the number is not listed, and get then throws, failing the test.
        int row = rowTexts(list, R.id.number).indexOf("6505550123");
        assertEquals(id, rowTexts(list, R.id.id).get(row));
        // The tap opens the dialog whose list is read below.
        Screens.tapRow(list, row);
        ListView shown = (ListView) lastDialog().findViewById(R.id.lv);
        List<Object> texts = new ArrayList<>();
        for (int i = 0; i < shown.getAdapter().getCount(); i++) {
            texts.add(shown.getAdapter().getItem(i));
        }
        // All items in adapter order, so both content and newest-first order are checked.
        assertEquals(Arrays.asList(messages), texts);
        // Neutral rather than positive, since the positive button starts the reply.
        Screens.pressDialogButton(DialogInterface.BUTTON_NEUTRAL);
    }

    /** The list of an SMS page, once it has loaded. */
    private static ListView smsList(View page) throws Exception {
        // SMS pages reuse the contactList id for their list.
        return loadedList((ListView) page.findViewById(R.id.contactList));
    }

    private static boolean longPress(ListView list, int position) {
        // A fresh row view from the adapter, so rows not on screen can be pressed too.
        View row = list.getAdapter().getView(position, null, list);
        // Calls the listener directly; its return value says whether the press was taken, and the
        // row id passed equals the position.
        return list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
    }
}
