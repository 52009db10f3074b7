/*
 * Checks the Favourites tab, at index 1. Of three stored contacts, only the two with
 * storeContact's boolean set to true are listed, in name order. Search narrows them, a tap opens
 * the detail screen for the row as filtered, and the CONTACT_VIEW_BY_GRID preference swaps the
 * list for a grid with the same rows.
 */
package com.jalvonix.contactpro;

import static com.jalvonix.contactpro.Screens.rowTexts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.ui.ActivityContactDetailScreen;
import com.jalvonix.contactpro.ui.FavoriteFragment;
import com.jalvonix.contactpro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The Favourites page of the Contacts tabs. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @Before
    public void contacts() {
        // Alice and Anna are favourites and Bob is not; Alice sorts before Anna.
        TestDevice.storeContact("1", "Alice", "", true, new String[]{"6505550101"});
        TestDevice.storeContact("2", "Bob", "", false, new String[]{"6505550102"});
        TestDevice.storeContact("3", "Anna", "", true, new String[]{"6505550103"});
    }

    @Test
    public void listsFavouritesAndSearchesByName() throws Exception {
        MainActivity main = Screens.openMainScreen();
        FavoriteFragment page = Screens.turnToTab(main, 1, FavoriteFragment.class);
        final ListView list = (ListView) page.getView().findViewById(R.id.contactList);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, page.getView().findViewById(R.id.contactGrid).getVisibility());
        assertEquals(Arrays.asList("Alice", "Anna"), rowTexts(list, R.id.ContactName));

        // "NN" matches only Anna, whatever the case.
        Screens.search(main, "NN");
        // The filter takes effect after the search call, so the test waits for the row count to
        // drop.
        TestDevice.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Anna"), rowTexts(list, R.id.ContactName));

        // The tap opens the contact shown in the filtered row.
        Screens.tapRow(list, 0);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityContactDetailScreen.class.getName(), detail.getComponent().getClassName());
        // "3" is Anna's id, so the tap used the filtered row and not position 0 of the full list,
        // which holds Alice with id "1".
        assertEquals("3", detail.getStringExtra("contact_id"));
    }

    @Test
    public void showsGridWhenViewByGridIsSet() {
        // commit() writes synchronously, so the preference is stored before the main screen opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Preferences.CONTACT_VIEW_BY_GRID, true).commit();
        FavoriteFragment page = Screens.turnToTab(Screens.openMainScreen(), 1, FavoriteFragment.class);
        GridView grid = (GridView) page.getView().findViewById(R.id.contactGrid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, page.getView().findViewById(R.id.contactList).getVisibility());
        // The grid cells reuse the ContactName id and keep the list's order.
        assertEquals(Arrays.asList("Alice", "Anna"), rowTexts(grid, R.id.ContactName));
    }
}
