package com.jalvonix.contactpro;

import static com.jalvonix.contactpro.Screens.pickDialogItem;
import static com.jalvonix.contactpro.Screens.pressDialogButton;
import static com.jalvonix.contactpro.Screens.rowTexts;
import static com.jalvonix.contactpro.Screens.tapRow;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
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
        main = TestDevice.startApp().get();
        Screens.openFromDrawer(main, R.id.blacklist);
        page = Screens.shown(main, BlackListFragment.class);
        ListView list = (ListView) page.getView().findViewById(R.id.mainList);

        pick(0, ActivitySelectFromContacts.class, "Alice Baker");
        assertEquals(asList("Alice Baker"), rowTexts(list, R.id.contactName));

        // The call log (newest first) no longer offers Alice, who is already blocked.
        pick(1, ActivitySelectfromCallLogs.class, "Unknown");
        assertEquals(asList("Alice Baker", "+16505550199"), rowTexts(list, R.id.contactName));

        type(" 555 0123 ");
        assertEquals(asList("Alice Baker", "+16505550199", "5550123"), rowTexts(list, R.id.contactName));

        type("  ");
        assertEquals("Number can't be empty.", ShadowToast.getTextOfLatestToast());
        type("+16505550199");
        assertEquals("+16505550199 is already blocked", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getCount());

        tapRow(list, R.id.contactName, "Alice Baker");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("+16505550199", "5550123"), rowTexts(list, R.id.contactName));

        Screens.search(main, "0199");
        TestDevice.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(asList("+16505550199"), rowTexts(list, R.id.contactName));
    }

    /** Chooses an add option, ticks the row named so in the picker it opens and returns the pick. */
    private void pick(int option, Class<? extends Activity> pickerType, String name) throws Exception {
        page.getView().findViewById(R.id.addFloatButton).performClick();
        pickDialogItem(option);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(pickerType, request.intent).setup().get();
        ListView choices = Screens.loadedList((ListView) picker.findViewById(R.id.blacklist));
        tapRow(choices, R.id.first_name, name);
        picker.findViewById(R.id.addblacklist).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        TestDevice.idleMainLooper();
    }

    private void type(String number) {
        page.getView().findViewById(R.id.addFloatButton).performClick();
        pickDialogItem(2);
        Screens.typeIntoDialogAndConfirm(number);
    }
}
