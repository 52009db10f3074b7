/*
 * Tests the Groups tab, at index 2, with two stored groups. Rows are sorted by name and show
 * member counts, and search filters them. The floating add button's dialog creates a group from
 * the trimmed name and refuses names that are blank or that match an existing group regardless of
 * case.
 */
package com.jalvonix.contactpro;

import static com.jalvonix.contactpro.Screens.rowTexts;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.jalvonix.contactpro.ui.GroupFragment;
import com.jalvonix.contactpro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The Groups page of the Contacts tabs. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    MainActivity main;
    GroupFragment page;
    ListView list;

    @Before
    public void groups() {
        TestDevice.storeGroup("Work", "Bob:6505550102");
        TestDevice.storeGroup("Family", "Alice:6505550101", "Carla:6505550103");
        main = Screens.openMainScreen();
        page = Screens.turnToTab(main, 2, GroupFragment.class);
        list = (ListView) page.getView().findViewById(R.id.groupList);
    }

    /**
     * Presses the page's add button and confirms the dialog with the given text.
     */
    private void add(String name) {
        page.getView().findViewById(R.id.addFloatButton).performClick();
        Screens.typeIntoDialogAndConfirm(name);
    }

    @Test
    public void listsCountsSearchesAndAdds() throws Exception {
        assertEquals(Arrays.asList("Family", "Work"), rowTexts(list, R.id.groupName));
        // Family has two members and Work one; the label says "Contacts" even for one.
        assertEquals(Arrays.asList("2 Contacts", "1 Contacts"), rowTexts(list, R.id.groupCount));

        Screens.search(main, "ORK");
        // The search filter takes effect later, so the test waits for a single row.
        TestDevice.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Work"), rowTexts(list, R.id.groupName));
        Screens.search(main, "");

        // The spaces around the name are dropped, and Friends sorts between Family and Work with
        // no members.
        add(" Friends ");
        assertEquals(Arrays.asList("Family", "Friends", "Work"), rowTexts(list, R.id.groupName));
        assertEquals("0 Contacts", rowTexts(list, R.id.groupCount).get(1));
    }

    @Test
    public void refusesEmptyAndExistingNames() throws Exception {
        // An existing name is refused even while a search hides that group.
        Screens.search(main, "ork");
        TestDevice.waitFor(() -> list.getAdapter().getCount() == 1);
        add("family");
        // The duplicate check ignores case and finds Family even though the filter hides it.
        assertEquals("Group already exists.", ShadowToast.getTextOfLatestToast());
        Screens.search(main, "");
        // A name made only of spaces counts as empty.
        add("   ");
        assertEquals("Group name can't be empty.", ShadowToast.getTextOfLatestToast());
        add("family");
        assertEquals("Group already exists.", ShadowToast.getTextOfLatestToast());
        // Neither refused name created a group, and the list is unchanged.
        assertEquals(2, TestDevice.database().getAllGroupsList().size());
        assertEquals(Arrays.asList("Family", "Work"), rowTexts(list, R.id.groupName));
    }
}
