package com.jalvonix.contactpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvonix.contactpro.ui.ActivityDeleteScreen;
import com.jalvonix.contactpro.ui.ActivityGroupMapScreen;
import com.jalvonix.contactpro.ui.ActivitySelectFromContacts;
import com.jalvonix.contactpro.ui.GroupFragment;
import com.jalvonix.contactpro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** J5: one group's screen, opened by tapping the group on the Groups page. */
@RunWith(RobolectricTestRunner.class)
public class GroupMapTest {

    ActivityController<ActivityGroupMapScreen> screen;
    ActivityGroupMapScreen group;
    ListView members;
    IntentForResult started;

    @Before
    public void contacts() {
        Store.contact("1", "Alice", 0, new String[]{"6505550101"});
        Store.contact("2", "Bob", 0, new String[]{"6505550102"});
        Store.contact("3", "Carla", 0, new String[]{"6505550103"});
    }

    /** Taps the named group on the Groups page and starts the screen the app asks for. */
    private void open(String name) {
        MainActivity main = Store.main();
        ListView groups = (ListView) Store.page(main, 2, GroupFragment.class).getView().findViewById(R.id.groupList);
        Store.tap(groups, Store.rows(groups, R.id.groupName).indexOf(name));
        Intent intent = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(ActivityGroupMapScreen.class, intent).setup();
        group = screen.get();
        members = (ListView) group.findViewById(R.id.groupList);
    }

    private <T extends Activity> T startedForResult(Class<T> type, int requestCode) {
        started = shadowOf(group).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    private void dialogOk(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.edittext)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Store.idle();
    }

    @Test
    public void listsMembersAddsFromPickerAndTextsAll() throws Exception {
        Store.group("Family", "Alice:6505550101");
        open("Family");
        assertEquals("Family", group.getTitle().toString());
        assertEquals(Arrays.asList("Alice"), Store.rows(members, R.id.member_name));
        assertEquals(Arrays.asList("6505550101"), Store.rows(members, R.id.member_number));

        shadowOf(group).clickMenuItem(R.id.add_member);
        ActivitySelectFromContacts picker = startedForResult(ActivitySelectFromContacts.class, 1);
        final ListView choices = (ListView) picker.findViewById(R.id.blacklist);
        TestDevice.waitFor(() -> choices.getAdapter() != null && choices.getVisibility() == View.VISIBLE);
        // Present members are not offered again; numbers are shown decrypted.
        assertEquals(Arrays.asList("Bob", "Carla"), Store.rows(choices, R.id.first_name));
        assertEquals(Arrays.asList("6505550102", "6505550103"), Store.rows(choices, R.id.Contact_ID));
        Store.tap(choices, 0);
        picker.findViewById(R.id.addblacklist).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(group).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(Arrays.asList("Alice", "Bob"), Store.rows(members, R.id.member_name));
        assertEquals(2, Store.db().getAllGroupMap("Family").size());

        shadowOf(group).clickMenuItem(R.id.send_group_msg);
        Intent sms = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms", sms.getData().getScheme());
        assertEquals("6505550101;6505550102;", sms.getData().getSchemeSpecificPart());
    }

    @Test
    public void renamesButRefusesAnExistingName() {
        Store.group("Family", "Alice:6505550101");
        Store.group("Work");
        open("Family");
        shadowOf(group).clickMenuItem(R.id.group_rename);
        dialogOk("work");
        assertEquals("Group name already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals("Family", group.getTitle().toString());
        assertEquals(1, Store.db().getAllGroupMap("Family").size());

        shadowOf(group).clickMenuItem(R.id.group_rename);
        dialogOk("Relatives");
        assertEquals("Relatives", group.getTitle().toString());
        assertEquals("Relatives", Store.db().getAllGroupsList().get(0).getName());
        assertEquals(Arrays.asList("Alice"), Store.rows(members, R.id.member_name));
    }

    @Test
    public void deletesMembers() throws Exception {
        Store.group("Family", "Alice:6505550101", "Carla:6505550103");
        open("Family");
        shadowOf(group).clickMenuItem(R.id.delete_member);
        ActivityDeleteScreen delete = startedForResult(ActivityDeleteScreen.class, 3);
        assertEquals("GROUP_MAP", started.intent.getStringExtra("TYPE"));
        ListView rows = (ListView) delete.findViewById(R.id.deleteList);
        assertEquals(Arrays.asList("6505550101", "6505550103"), Store.rows(rows, R.id.cNumber));
        Store.tap(rows, 0);
        shadowOf(delete).clickMenuItem(R.id.delete);
        TestDevice.waitFor(delete::isFinishing);
        screen.pause().resume();
        assertEquals(Arrays.asList("Carla"), Store.rows(members, R.id.member_name));
    }

    @Test
    public void hidesMessageAndDeleteMemberItemsForAnEmptyGroup() {
        Store.group("Work");
        open("Work");
        Menu menu = ((Toolbar) group.findViewById(R.id.app_toolbar)).getMenu();
        assertEquals(View.VISIBLE, group.findViewById(R.id.noRecordMsg).getVisibility());
        assertFalse(menu.findItem(R.id.send_group_msg).isVisible());
        assertFalse(menu.findItem(R.id.delete_member).isVisible());
        assertTrue(menu.findItem(R.id.add_member).isVisible());
    }

    @Test
    public void deletesTheGroupButNotOtherGroupsMembers() {
        Store.group("Family", "Alice:6505550101");
        Store.group("Work", "Alice:6505550101", "Bob:6505550102");
        open("Family");
        shadowOf(group).clickMenuItem(R.id.group_delete);
        dialogOk(null);
        assertTrue(group.isFinishing());
        assertEquals(1, Store.db().getAllGroupsList().size());
        assertEquals(0, Store.db().getAllGroupMap("Family").size());
        assertEquals(2, Store.db().getAllGroupMap("Work").size());
    }
}
