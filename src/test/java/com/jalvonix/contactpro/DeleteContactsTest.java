/*
 * Exercises the delete screen in its CONTACTS mode. Setup stores three contacts and one group
 * holding all of them, presses Delete in the Contacts page menu, and builds ActivityDeleteScreen
 * from the intent MainActivity started for a result. The tests tick rows, filter, press delete,
 * and then query the database to check that a removed contact's numbers, emails and group
 * membership go too. The main screen shows the change only after the delete screen's result is
 * handed back through receiveResult.
 */
package com.jalvonix.contactpro;

import static com.jalvonix.contactpro.Screens.rowTexts;
import static com.jalvonix.contactpro.Screens.tapRow;
import static com.jalvonix.contactpro.TestDevice.database;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvonix.contactpro.ui.ActivityDeleteScreen;
import com.jalvonix.contactpro.ui.ContactsFragment;
import com.jalvonix.contactpro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The delete screen opened from the Contacts page's menu. */
@RunWith(RobolectricTestRunner.class)
public class DeleteContactsTest {

    MainActivity main;
    /**
     * Kept so a test can rebuild the delete screen from the same intent and return its result to
     * main.
     */
    IntentForResult started;
    ActivityDeleteScreen delete;
    ListView rows;

    @Before
    public void openFromContactsMenu() {
        // Alice and Bob get an email and Carla none, so the email checks after a delete have
        // something to lose.
        TestDevice.storeContact("1", "Alice", "", false, new String[]{"6505550101"}, "alice@example.com");
        TestDevice.storeContact("2", "Bob", "", false, new String[]{"6505550102"}, "bob@example.org");
        TestDevice.storeContact("3", "Carla", "", false, new String[]{"6505550103"});
        // groups_map _ids 1, 2, 3 hold Alice, Carla, Bob.
        TestDevice.storeGroup("Team", "Alice:6505550101", "Carla:6505550103", "Bob:6505550102");
        main = Screens.openMainScreen();
        Screens.turnToTab(main, 0, ContactsFragment.class);
        shadowOf(main).clickMenuItem(R.id.notification_delete);
        started = shadowOf(main).getNextStartedActivityForResult();
        // Confirms the menu asked for contacts mode before the delete screen is built from that
        // intent.
        assertEquals("CONTACTS", started.intent.getStringExtra("TYPE"));
        // setup() runs create, start and resume, so the list is filled before the tests read it.
        delete = Robolectric.buildActivity(ActivityDeleteScreen.class, started.intent).setup().get();
        rows = (ListView) delete.findViewById(R.id.deleteList);
    }

    /**
     * The shared ending of each successful delete: press the menu item, wait until the screen
     * finishes, which may happen after the click returns, then require RESULT_OK and the success
     * toast.
     */
    private void deleteTicked() throws Exception {
        shadowOf(delete).clickMenuItem(R.id.delete);
        TestDevice.waitFor(delete::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
        assertEquals("Contact deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchesTicksAndDeletes() throws Exception {
        assertEquals(Arrays.asList("Alice", "Bob", "Carla"), rowTexts(rows, R.id.cName));
        // With nothing ticked, delete only shows a toast and the screen stays open.
        shadowOf(delete).clickMenuItem(R.id.delete);
        assertEquals("Select Contacts First", ShadowToast.getTextOfLatestToast());
        assertFalse(delete.isFinishing());

        ((EditText) delete.findViewById(R.id.contactSearchBox)).setText("bO");
        // The filter takes effect after the text change, hence the wait. "bO" leaves only Bob, so
        // matching ignores case.
        TestDevice.waitFor(() -> rows.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Bob"), rowTexts(rows, R.id.cName));
        // Position 0 is Bob here, so ticking by position follows the filtered rows, not the full
        // list.
        tapRow(rows, 0);
        deleteTicked();

        assertEquals(2, database().getAllContacts().size());
        // A lookup of the removed id gives an empty nickname, and its numbers and emails are gone,
        // while Alice's number stays.
        assertEquals("", database().getContactDetails("2").getNickName());
        assertTrue(database().getContactNumbers("2").isEmpty());
        assertTrue(database().getContactEmails("2").isEmpty());
        assertEquals(Arrays.asList("6505550101"), database().getContactNumbers("1"));
        // The group keeps its other members in their stored order.
        assertEquals(Arrays.asList("Alice:6505550101", "Carla:6505550103"),
                database().getGroupContactList("Team").get("contactNameList"));

        // Hands the delete screen's result to the main screen, whose Contacts page then drops Bob.
        shadowOf(main).receiveResult(started.intent, shadowOf(delete).getResultCode(), shadowOf(delete).getResultIntent());
        assertEquals(Arrays.asList("Alice", "Carla"), rowTexts(Screens.contactsPageList(main), R.id.ContactName));
    }

    @Test
    public void tickingOneOfTwoSameNamedContactsDeletesOnlyIt() throws Exception {
        // A second contact also named Bob, with a different id and number, so ticking one Bob row
        // must remove exactly one of four contacts.
        TestDevice.storeContact("4", "Bob", "", false, new String[]{"6505550104"});
        // The screen built in setup holds only three rows, so it is rebuilt to load the new
        // contact.
        delete = Robolectric.buildActivity(ActivityDeleteScreen.class, started.intent).setup().get();
        rows = (ListView) delete.findViewById(R.id.deleteList);
        tapRow(rows, 1);
        deleteTicked();
        assertEquals(3, database().getAllContacts().size());
    }

    @Test
    public void untickingAndTickingAllShown() throws Exception {
        tapRow(rows, 0);
        // A second tap on the same row unticks it.
        tapRow(rows, 0);
        // A view made fresh from the adapter shows the stored tick state, not a state left on an
        // old view.
        assertFalse(((CheckBox) rows.getAdapter().getView(0, null, rows).findViewById(R.id.checkDelSingle)).isChecked());
        shadowOf(delete).clickMenuItem(R.id.delete);
        assertEquals("Select Contacts First", ShadowToast.getTextOfLatestToast());

        ((EditText) delete.findViewById(R.id.contactSearchBox)).setText("A");
        // "A" matches Alice and Carla but not Bob.
        TestDevice.waitFor(() -> rows.getAdapter().getCount() == 2);
        ((CheckBox) delete.findViewById(R.id.deleteAllBox)).setChecked(true);
        // Row 1, Carla, shows that select-all reached past the first row.
        assertTrue(((CheckBox) rows.getAdapter().getView(1, null, rows).findViewById(R.id.checkDelSingle)).isChecked());
        deleteTicked();
        assertEquals("Bob", database().getAllContacts().get(0).getNickName());
        assertEquals(1, database().getAllContacts().size());
        // Only Bob's phone row is left, so deleting contacts also removes their numbers.
        assertEquals(1, database().getAllPhone().size());
        assertEquals(Arrays.asList("Bob:6505550102"), database().getGroupContactList("Team").get("contactNameList"));
    }
}
