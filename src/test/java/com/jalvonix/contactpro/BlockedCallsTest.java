package com.jalvonix.contactpro;

import static com.jalvonix.contactpro.FromDrawer.lastDialog;
import static com.jalvonix.contactpro.FromDrawer.press;
import static com.jalvonix.contactpro.FromDrawer.tapRow;
import static com.jalvonix.contactpro.FromDrawer.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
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

/** J10: the Blacklist's second page. */
@RunWith(RobolectricTestRunner.class)
public class BlockedCallsTest {

    @Test
    public void listsSearchesCallsBackRemovesOneCallerAndDeletesAll() throws Exception {
        MainActivity main = FromDrawer.start();
        // Recorded as the call receiver records them: the contact's name, else "Unknown".
        DatabaseHandler db = new DatabaseHandler(main);
        db.createBlockedCall(new BlockedCall(0, "+16505550199", "Unknown", "09:00 AM,01 May"));
        db.createBlockedCall(new BlockedCall(0, "+16505550101", "Alice Baker", "10:00 AM,01 May"));
        db.createBlockedCall(new BlockedCall(0, "+16505550199", "Unknown", "11:00 AM,01 May"));
        FromDrawer.select(main, R.id.blacklist);
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        BlockedCallsFragment page = FromDrawer.shown(main, BlockedCallsFragment.class);
        ListView list = (ListView) page.getView().findViewById(R.id.mainList);

        // Newest first; an unknown caller shows as the number.
        assertEquals(asList("+16505550199", "Alice Baker", "+16505550199"), texts(list, R.id.name));
        assertEquals(asList("11:00 AM,01 May", "10:00 AM,01 May", "09:00 AM,01 May"), texts(list, R.id.callTime));

        list.getAdapter().getView(1, null, list).findViewById(R.id.callButton).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+16505550101", call.getDataString());

        FromDrawer.search(main, "alice");
        TestDevice.waitFor(() -> list.getAdapter().getCount() == 1);
        FromDrawer.search(main, "");
        assertEquals(3, list.getAdapter().getCount());

        tapRow(list, R.id.name, "+16505550199");
        assertEquals("Remove all calls from +16505550199 ?",
                ((TextView) lastDialog().findViewById(android.R.id.message)).getText().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("Alice Baker"), texts(list, R.id.name));

        shadowOf(main).clickMenuItem(R.id.notification_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.noRecordMsg).getVisibility());
        shadowOf(main).clickMenuItem(R.id.notification_delete);
        assertEquals("No blocked call log to delete", ShadowToast.getTextOfLatestToast());
    }
}
