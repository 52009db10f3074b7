package com.jalvonix.contactpro;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvonix.contactpro.ui.GroupFragment;
import com.jalvonix.contactpro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** J4: the Groups page of the Contacts tabs. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    MainActivity main;
    GroupFragment page;
    ListView list;

    @Before
    public void groups() {
        Store.group("Work", "Bob:6505550102");
        Store.group("Family", "Alice:6505550101", "Carla:6505550103");
        main = Store.main();
        page = Store.page(main, 2, GroupFragment.class);
        list = (ListView) page.getView().findViewById(R.id.groupList);
    }

    private void add(String name) {
        page.getView().findViewById(R.id.addFloatButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Store.idle();
    }

    @Test
    public void listsCountsSearchesAndAdds() throws Exception {
        assertEquals(Arrays.asList("Family", "Work"), Store.rows(list, R.id.groupName));
        assertEquals(Arrays.asList("2 Contacts", "1 Contacts"), Store.rows(list, R.id.groupCount));

        Store.search(main).setQuery("ORK", false);
        TestDevice.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Work"), Store.rows(list, R.id.groupName));
        Store.search(main).setQuery("", false);

        add(" Friends ");
        assertEquals(Arrays.asList("Family", "Friends", "Work"), Store.rows(list, R.id.groupName));
        assertEquals("0 Contacts", Store.rows(list, R.id.groupCount).get(1));
    }

    @Test
    public void refusesEmptyAndExistingNames() {
        add("   ");
        assertEquals("Group name can't be empty.", ShadowToast.getTextOfLatestToast());
        add("family");
        assertEquals("Group already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Store.db().getAllGroupsList().size());
        assertEquals(Arrays.asList("Family", "Work"), Store.rows(list, R.id.groupName));
    }
}
