/*
 * Drives the main screen's Contacts page under Robolectric. Each test starts the app through
 * TestDevice, finds the shown ContactsFragment and checks its rows, taps, search filtering, the
 * floating add button, the Delete menu item and how Settings change order and layout. Screens that
 * would open are read back from MainActivity's shadow as intents, so the tests check which
 * activity was requested and with which extras, not the activity itself.
 */
package com.jalvonix.contactpro;

import static com.jalvonix.contactpro.Screens.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.ui.ActivityAddContactScreen;
import com.jalvonix.contactpro.ui.ActivityContactDetailScreen;
import com.jalvonix.contactpro.ui.ActivityDeleteScreen;
import com.jalvonix.contactpro.ui.ContactsFragment;
import com.jalvonix.contactpro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The Contacts page of the main screen, after the first start's import. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Kept as a field so the settings test can pause and resume this same activity around its
     * preference edits.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        // Runs before each test, so every test begins on a freshly started MainActivity.
        controller = TestDevice.startApp();
        main = controller.get();
    }

    @Test
    public void listsSortsSearchesAndOpensScreens() throws Exception {
        View page = Screens.shown(main, ContactsFragment.class).getView();
        ListView list = page.findViewById(R.id.contactList);
        // These names come from whatever TestDevice.startApp leaves in the database, and they are
        // expected in ascending order by default.
        assertEquals(Arrays.asList("Alice Baker", "Bob Chen", "Carla Diaz"), rowTexts(list, R.id.ContactName));

        // A tap opens the detail screen of that contact.
        shadowOf(list).performItemClick(1);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityContactDetailScreen.class.getName(), detail.getComponent().getClassName());
        // Row 1 must be the database's second contact, so the list and getAllContactsList share
        // one order. The intent carries both the string contact_id and the long _id, and -1 would
        // mean the _id extra was missing.
        Contacts bob = TestDevice.database().getAllContactsList().get(1);
        assertEquals(bob.getContact_id(), detail.getStringExtra("contact_id"));
        assertEquals(bob.getId(), detail.getLongExtra("_id", -1));

        // The search box filters by name.
        Screens.search(main, "DIA");
        // "DIA" matches only "Carla Diaz", so the filter ignores case and matches inside the name.
        assertEquals(Arrays.asList("Carla Diaz"), rowTexts(list, R.id.ContactName));
        // An empty query brings back all three rows.
        Screens.search(main, "");
        assertEquals(3, list.getAdapter().getCount());

        // The add button and the menu's Delete.
        page.getRootView().findViewById(R.id.tabsFloatButton).performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAddContactScreen.class.getName(), add.getComponent().getClassName());
        assertEquals("Add Contact", add.getStringExtra("TITLE"));
        shadowOf(main).clickMenuItem(R.id.notification_delete);
        Intent delete = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityDeleteScreen.class.getName(), delete.getComponent().getClassName());
        assertEquals("CONTACTS", delete.getStringExtra("TYPE"));
    }

    @Test
    public void settingsChangeOrderAndView() throws Exception {
        // The user opens Settings from the drawer and picks "Order by" descending, "View by" grid.
        PreferenceFragment prefs = Screens.openSettings(main);
        // Pausing first makes the later resume a real onResume, where the page can pick up the
        // changed preferences.
        controller.pause();
        ((ListPreference) prefs.findPreference("pref_order_by")).setValue("DESC");
        ((ListPreference) prefs.findPreference("pref_view_by")).setValue("2");
        prefs.getActivity().finish();
        controller.resume();
        // Runs queued main-thread work from the resume before the page is inspected.
        TestDevice.idleMainLooper();

        View page = Screens.shown(main, ContactsFragment.class).getView();
        assertEquals(View.GONE, page.findViewById(R.id.contactList).getVisibility());
        AbsListView grid = page.findViewById(R.id.contactGrid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // "DESC" reverses the name order, and the grid cells reuse the ContactName id.
        assertEquals(Arrays.asList("Carla Diaz", "Bob Chen", "Alice Baker"), rowTexts(grid, R.id.ContactName));
        shadowOf(grid).performItemClick(0);
        // Grid position 0 now shows Carla, and the intent must carry the id at index 0 of
        // getAllContactsList, so that list follows the descending setting too.
        assertEquals(TestDevice.database().getAllContactsList().get(0).getContact_id(),
                shadowOf(main).getNextStartedActivity().getStringExtra("contact_id"));
    }
}
