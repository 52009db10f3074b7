/*
 * Runs one scenario over the blocked-calls page, the second tab of the Blacklist opened from the
 * drawer. Three calls are inserted straight into the database. The test then checks list order,
 * calling back, search, removing every call from one number, and the delete-all menu with its
 * empty state.
 */
package com.jalvonix.contactpro;

import static com.jalvonix.contactpro.Screens.lastDialog;
import static com.jalvonix.contactpro.Screens.pressDialogButton;
import static com.jalvonix.contactpro.Screens.rowTexts;
import static com.jalvonix.contactpro.Screens.tapRow;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.model.BlockedCall;
import com.jalvonix.contactpro.ui.BlockedCallsFragment;
import com.jalvonix.contactpro.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The Blacklist's second page. */
@RunWith(RobolectricTestRunner.class)
public class BlockedCallsTest {

    @Test
    public void listsSearchesCallsBackRemovesOneCallerAndDeletesAll() throws Exception {
        MainActivity main = TestDevice.startApp().get();
        // Recorded as the call receiver records them: the contact's name, else "Unknown".
        DatabaseHandler db = TestDevice.database();
        // Two calls come from the same unknown number, so removing it can be shown to take both.
        db.createBlockedCall(new BlockedCall(0, "+16505550199", "Unknown", "09:00 AM,01 May"));
        db.createBlockedCall(new BlockedCall(0, "+16505550101", "Alice Baker", "10:00 AM,01 May"));
        db.createBlockedCall(new BlockedCall(0, "+16505550199", "Unknown", "11:00 AM,01 May"));
        Screens.openFromDrawer(main, R.id.blacklist);
        BlockedCallsFragment page = Screens.turnToTab(main, 1, BlockedCallsFragment.class);
        ListView list = (ListView) page.getView().findViewById(R.id.mainList);

        // Newest first; an unknown caller shows as the number.
        assertEquals(asList("+16505550199", "Alice Baker", "+16505550199"), rowTexts(list, R.id.name));
        assertEquals(asList("11:00 AM,01 May", "10:00 AM,01 May", "09:00 AM,01 May"), rowTexts(list, R.id.callTime));

        // Row 1 is Alice's call, so its call button dials her number.
        list.getAdapter().getView(1, null, list).findViewById(R.id.callButton).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+16505550101", call.getDataString());

        Screens.search(main, "alice");
        // Filtering is asynchronous, so the test waits until only Alice's row is left; clearing
        // the search restores all three.
        TestDevice.waitFor(() -> list.getAdapter().getCount() == 1);
        Screens.search(main, "");
        assertEquals(3, list.getAdapter().getCount());

        // Either +16505550199 row targets the number, and the dialog names it.
        tapRow(list, R.id.name, "+16505550199");
        assertEquals("Remove all calls from +16505550199 ?",
                ((TextView) lastDialog().findViewById(android.R.id.message)).getText().toString());
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Both calls from that number are gone, leaving Alice's.
        assertEquals(asList("Alice Baker"), rowTexts(list, R.id.name));

        // Delete-all needs a confirm; once the list is empty, the no-record message shows, and a
        // second delete only toasts.
        shadowOf(main).clickMenuItem(R.id.notification_delete);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.noRecordMsg).getVisibility());
        shadowOf(main).clickMenuItem(R.id.notification_delete);
        assertEquals("No blocked call log to delete", ShadowToast.getTextOfLatestToast());
    }
}
