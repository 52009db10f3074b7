/*
 * Drives the blacklist page opened from the drawer. Its add button opens a dialog with three
 * options: the contacts picker, the call-log picker, or a typed number. Picker results are handed
 * back to the main activity by hand, and list rows are read by name. A second test checks that
 * ticks made in a picker survive filtering and then clearing its search box. openPage and
 * openPicker set main, page and request, which the later helpers read, so those two must run
 * first.
 */
package com.jalvonix.contactpro;

import static com.jalvonix.contactpro.Screens.pickDialogItem;
import static com.jalvonix.contactpro.Screens.pressDialogButton;
import static com.jalvonix.contactpro.Screens.rowTexts;
import static com.jalvonix.contactpro.Screens.tapRow;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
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

/** Drawer "Blacklist", first page. */
@RunWith(RobolectricTestRunner.class)
public class BlacklistTest {

    private MainActivity main;
    private BlackListFragment page;
    /**
     * Set by openPicker; pick needs its intent to route the picker's result back to main.
     */
    private ShadowActivity.IntentForResult request;

    private void openPage() throws Exception {
        main = TestDevice.startApp().get();
        Screens.openFromDrawer(main, R.id.blacklist);
        page = Screens.shown(main, BlackListFragment.class);
    }

    @Test
    public void addsFromContactsCallLogAndTypedThenRemovesAndSearches() throws Exception {
        openPage();
        // The same ListView is read after each step; its adapter is expected to refresh in place.
        ListView list = (ListView) page.getView().findViewById(R.id.mainList);

        // Option 0 is the contacts picker.
        pick(0, ActivitySelectFromContacts.class, "Alice Baker");
        assertEquals(asList("Alice Baker"), rowTexts(list, R.id.contactName));

        // The call log (newest first) no longer offers Alice, who is already blocked.
        pick(1, ActivitySelectfromCallLogs.class, "Unknown");
        // The unknown caller is added as its number, +16505550199.
        assertEquals(asList("Alice Baker", "+16505550199"), rowTexts(list, R.id.contactName));

        // Typed numbers lose their spaces, both outer and inner: " 555 0123 " becomes "5550123".
        type(" 555 0123 ");
        assertEquals(asList("Alice Baker", "+16505550199", "5550123"), rowTexts(list, R.id.contactName));

        // A blank entry and a number already listed are each refused with a toast, leaving three
        // rows.
        type("  ");
        assertEquals("Number can't be empty.", ShadowToast.getTextOfLatestToast());
        type("+16505550199");
        assertEquals("+16505550199 is already blocked", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getCount());

        // Tapping a row asks to remove it, and the positive button confirms.
        tapRow(list, R.id.contactName, "Alice Baker");
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("+16505550199", "5550123"), rowTexts(list, R.id.contactName));

        // The search matches a substring of the number and filters asynchronously, hence the wait.
        Screens.search(main, "0199");
        TestDevice.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(asList("+16505550199"), rowTexts(list, R.id.contactName));
    }

    @Test
    public void pickersKeepTheirTicksOnceTheSearchIsCleared() throws Exception {
        openPage();
        // Bob is ticked, then a search for another name hides his row.
        Activity picker = openPicker(0, ActivitySelectFromContacts.class, "Bob Chen");
        search(picker, "carla");
        // Clearing the search must bring Bob back still ticked; the call-log picker below is
        // checked the same way.
        assertTrue(ticked(search(picker, ""), "Bob Chen"));

        picker = openPicker(1, ActivitySelectfromCallLogs.class, "Unknown");
        search(picker, "bob");
        assertTrue(ticked(search(picker, ""), "Unknown"));
    }

    /** Types the query (one row matches) or clears the search box; returns the list once shown. */
    private static ListView search(Activity picker, String query) throws Exception {
        // Both pickers use R.id.blacklist as the id of their list.
        ListView choices = (ListView) picker.findViewById(R.id.blacklist);
        ((EditText) picker.findViewById(R.id.contactSearchBox)).setText(query);
        // An empty query returns at once; any other waits until the filter leaves exactly one row.
        TestDevice.waitFor(() -> query.isEmpty() || choices.getAdapter().getCount() == 1);
        return Screens.loadedList(choices);
    }

    private static boolean ticked(ListView choices, String name) {
        // A fresh row view is built from the adapter, so the checkbox shows the adapter's own
        // state rather than a recycled view's.
        int row = rowTexts(choices, R.id.first_name).indexOf(name);
        return ((CheckBox) choices.getAdapter().getView(row, null, choices).findViewById(R.id.c2bcheckbox)).isChecked();
    }

    /** Chooses an add option and ticks the row named so in the picker it opens. */
    private Activity openPicker(int option, Class<? extends Activity> pickerType, String name) throws Exception {
        // Dialog options are 0 for contacts, 1 for the call log and 2 for a typed number.
        page.getView().findViewById(R.id.addFloatButton).performClick();
        pickDialogItem(option);
        // The option starts the picker for a result; its intent builds the picker here and later
        // routes the result back.
        request = shadowOf(main).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(pickerType, request.intent).setup().get();
        tapRow(Screens.loadedList((ListView) picker.findViewById(R.id.blacklist)), R.id.first_name, name);
        return picker;
    }

    /** Ticks the named row in the option's picker and returns the pick. */
    private void pick(int option, Class<? extends Activity> pickerType, String name) throws Exception {
        Activity picker = openPicker(option, pickerType, name);
        // The add button sets the picker's result; receiveResult hands it to main, and idling the
        // looper lets the page apply it.
        picker.findViewById(R.id.addblacklist).performClick();
        shadowOf(main).receiveResult(request.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        TestDevice.idleMainLooper();
    }

    private void type(String number) {
        page.getView().findViewById(R.id.addFloatButton).performClick();
        pickDialogItem(2);
        // Option 2 opens the typed-number dialog; the text goes into it and is confirmed.
        Screens.typeIntoDialogAndConfirm(number);
    }
}
