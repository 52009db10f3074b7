package com.jalvonix.contactpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.ui.ActivityAddContactScreen;
import com.jalvonix.contactpro.ui.ActivityContactDetailScreen;
import com.jalvonix.contactpro.ui.ActivityDeleteScreen;
import com.jalvonix.contactpro.ui.ActivitySettingsScreen;
import com.jalvonix.contactpro.ui.ContactsFragment;
import com.jalvonix.contactpro.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** J2: the Contacts page of the main screen, after the first start's import. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Test
    public void listsSortsSearchesAndOpensScreens() throws Exception {
        TestDevice.setUp();
        ActivityController<MainActivity> controller = TestDevice.startApp();
        MainActivity main = controller.get();
        View page = contactsPage(main).getView();
        ListView list = page.findViewById(R.id.contactList);
        assertEquals(Arrays.asList("Alice Baker", "Bob Chen", "Carla Diaz"), MessagesTest.column(list, R.id.ContactName));

        // A tap opens the detail screen of that contact.
        shadowOf(list).performItemClick(1);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityContactDetailScreen.class.getName(), detail.getComponent().getClassName());
        Contacts bob = new DatabaseHandler(main).getAllContactsList().get(1);
        assertEquals(bob.getContact_id(), detail.getStringExtra("contact_id"));
        assertEquals(bob.getId(), detail.getLongExtra("_id", -1));

        // The search box filters by name.
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.appToolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        search.setQuery("DIA", false);
        assertEquals(Arrays.asList("Carla Diaz"), MessagesTest.column(list, R.id.ContactName));
        search.setQuery("", false);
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
        TestDevice.setUp();
        ActivityController<MainActivity> controller = TestDevice.startApp();
        MainActivity main = controller.get();

        // The user opens Settings from the drawer and picks "Order by" descending, "View by" grid.
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(R.id.settings));
        controller.pause();
        ActivitySettingsScreen settings = Robolectric.buildActivity(ActivitySettingsScreen.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(android.R.id.content);
        ((ListPreference) prefs.findPreference("pref_order_by")).setValue("DESC");
        ((ListPreference) prefs.findPreference("pref_view_by")).setValue("2");
        settings.finish();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();

        View page = contactsPage(main).getView();
        assertEquals(View.GONE, page.findViewById(R.id.contactList).getVisibility());
        AbsListView grid = page.findViewById(R.id.contactGrid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(Arrays.asList("Carla Diaz", "Bob Chen", "Alice Baker"), MessagesTest.column(grid, R.id.ContactName));
        shadowOf(grid).performItemClick(0);
        assertEquals(new DatabaseHandler(main).getAllContactsList().get(0).getContact_id(),
                shadowOf(main).getNextStartedActivity().getStringExtra("contact_id"));
    }

    private static ContactsFragment contactsPage(MainActivity main) {
        Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment page : tabs.getChildFragmentManager().getFragments()) {
            if (page instanceof ContactsFragment) {
                return (ContactsFragment) page;
            }
        }
        throw new AssertionError("no Contacts page");
    }
}
