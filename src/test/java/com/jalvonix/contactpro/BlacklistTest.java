package com.jalvonix.contactpro;

import static com.jalvonix.contactpro.FromDrawer.lastDialog;
import static com.jalvonix.contactpro.FromDrawer.pickItem;
import static com.jalvonix.contactpro.FromDrawer.press;
import static com.jalvonix.contactpro.FromDrawer.tapRow;
import static com.jalvonix.contactpro.FromDrawer.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvonix.contactpro.ui.ActivitySelectFromContacts;
import com.jalvonix.contactpro.ui.ActivitySelectfromCallLogs;
import com.jalvonix.contactpro.ui.BlackListFragment;
import com.jalvonix.contactpro.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** J9: drawer "Blacklist", first page. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    private MainActivity main;
    private BlackListFragment page;

    @Test
    public void addsFromContactsCallLogAndTypedThenRemovesAndSearches() throws Exception {
        main = FromDrawer.start();
        FromDrawer.select(main, R.id.blacklist);
        page = FromDrawer.shown(main, BlackListFragment.class);
        ListView list = (ListView) page.getView().findViewById(R.id.mainList);

        pick(0, ActivitySelectFromContacts.class, "Alice Baker");
        assertEquals(asList("Alice Baker"), texts(list, R.id.contactName));

        // The call log (newest first) no longer offers Alice, who is already blocked.
        pick(1, ActivitySelectfromCallLogs.class, "Unknown");
        assertEquals(asList("Alice Baker", "+16505550199"), texts(list, R.id.contactName));

        type(" 555 0123 ");
        assertEquals(asList("Alice Baker", "+16505550199", "5550123"), texts(list, R.id.contactName));

        type("  ");
        assertEquals("Number can't be empty.", ShadowToast.getTextOfLatestToast());
        type("+16505550199");
        assertEquals("+16505550199 is already blocked", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getCount());

        tapRow(list, R.id.contactName, "Alice Baker");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("+16505550199", "5550123"), texts(list, R.id.contactName));

        FromDrawer.search(main, "0199");
        TestDevice.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(asList("+16505550199"), texts(list, R.id.contactName));
    }

    /** Chooses an add option, ticks the row named so in the picker it opens and returns the pick. */
    private void pick(int option, Class<? extends Activity> pickerType, String name) throws Exception {
        page.getView().findViewById(R.id.addFloatButton).performClick();
        pickItem(option);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(pickerType, request.intent).setup().get();
        ListView choices = (ListView) picker.findViewById(R.id.blacklist);
        TestDevice.waitFor(() -> choices.getAdapter() != null);
        tapRow(choices, R.id.first_name, name);
        picker.findViewById(R.id.addblacklist).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        TestDevice.waitFor(() -> true);
    }

    private void type(String number) {
        page.getView().findViewById(R.id.addFloatButton).performClick();
        pickItem(2);
        ((EditText) lastDialog().findViewById(R.id.edittext)).setText(number);
        press(AlertDialog.BUTTON_POSITIVE);
    }
}
