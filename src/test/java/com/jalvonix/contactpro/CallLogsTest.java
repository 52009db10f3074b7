/*
 * Checks the call-log tabs opened from the drawer. Each page is a CallLogsFragment whose arguments
 * carry a call_type, and find locates a page by that value among the tab fragment's children. Rows
 * show the caller's name and number, and the call button dials that number back. A type with no
 * calls shows the no_call_logs message in place of the list.
 */
package com.jalvonix.contactpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.CallLog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonix.contactpro.ui.CallLogsFragment;
import com.jalvonix.contactpro.ui.MainActivity;
import com.jalvonix.contactpro.ui.TabCallLogsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Call logs from the drawer, one page per call type. */
@RunWith(RobolectricTestRunner.class)
public class CallLogsTest {

    @Test
    public void pagesListEachTypeWithNamesAndCallBack() throws Exception {
        MainActivity main = TestDevice.startApp().get();
        Application app = main.getApplication();
        Fragment tabs = Screens.openFromDrawer(main, R.id.call_logs);
        assertTrue(tabs instanceof TabCallLogsFragment);

        // Pages 0 and 1 exist without turning, because FragmentPagerAdapter keeps the shown page's
        // neighbour; page 2 must be turned to first.
        assertRow(page(tabs, CallLog.Calls.INCOMING_TYPE), "Alice Baker", "+16505550101");
        assertRow(page(tabs, CallLog.Calls.OUTGOING_TYPE), "Bob Chen", "+16505550102");
        Screens.turnToTab(main, 2, CallLogsFragment.class);
        ListView missed = page(tabs, CallLog.Calls.MISSED_TYPE);
        // A number with no matching contact shows as Unknown.
        assertRow(missed, "Unknown", "+16505550199");

        // The call button calls that number back.
        missed.getAdapter().getView(0, null, missed).findViewById(R.id.callButton).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+16505550199", call.getDataString());

        // A type with no calls shows its empty message.
        app.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + " = ?",
                new String[]{"" + CallLog.Calls.MISSED_TYPE});
        // After the missed calls are deleted through the content resolver, reopening the tabs
        // makes the page load again from the emptied log.
        tabs = Screens.openFromDrawer(main, R.id.call_logs);
        Screens.turnToTab(main, 2, CallLogsFragment.class);
        Fragment empty = find(tabs, CallLog.Calls.MISSED_TYPE);
        TextView message = (TextView) empty.getView().findViewById(R.id.noRecordMsg);
        // Loading is asynchronous, so the test waits for the message.
        TestDevice.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.no_call_logs), message.getText().toString());
        assertEquals(View.GONE, empty.getView().findViewById(R.id.mainList).getVisibility());
    }

    /**
     * Pages without arguments are skipped; when no page matches, the failure names the type
     * instead of returning null.
     */
    private static Fragment find(Fragment tabs, int type) {
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("call_type") == type) {
                return f;
            }
        }
        throw new AssertionError("no page for type " + type);
    }

    /** The page's list, once loaded. */
    private static ListView page(Fragment tabs, int type) throws Exception {
        return Screens.loadedList((ListView) find(tabs, type).getView().findViewById(R.id.mainList));
    }

    /**
     * Each page is expected to hold exactly one row.
     */
    private static void assertRow(ListView list, String name, String number) {
        assertEquals(Arrays.asList(name), Screens.rowTexts(list, R.id.name));
        assertEquals(Arrays.asList(number), Screens.rowTexts(list, R.id.number));
    }
}
