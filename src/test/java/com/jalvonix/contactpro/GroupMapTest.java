/*
 * Tests the screen for a single group. Each test stores contacts and groups, opens the main
 * screen, taps the group by name on the Groups tab at index 2, and builds ActivityGroupMapScreen
 * from the intent that tap started. Menu actions that open another screen for a result go through
 * startedForResult, which checks the request code, builds that screen and keeps the
 * IntentForResult so its result can be fed back through receiveResult. Outcomes are checked both
 * in the member list and in the database.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** One group's screen, opened by tapping the group on the Groups page. */
@RunWith(RobolectricTestRunner.class)
public class GroupMapTest {

    /**
     * The controller is kept so deletesMembers can pause and resume the group screen.
     */
    ActivityController<ActivityGroupMapScreen> screen;
    ActivityGroupMapScreen group;
    ListView members;
    /**
     * Set by startedForResult and read when a picker's result is handed back.
     */
    IntentForResult started;

    @Before
    public void contacts() {
        // The groups below name their members as "name:number", matching these three contacts.
        TestDevice.storeContact("1", "Alice", "", false, new String[]{"6505550101"});
        TestDevice.storeContact("2", "Bob", "", false, new String[]{"6505550102"});
        TestDevice.storeContact("3", "Carla", "", false, new String[]{"6505550103"});
    }

    /** Taps the named group on the Groups page and starts the screen the app asks for. */
    private void open(String name) {
        MainActivity main = Screens.openMainScreen();
        ListView groups = (ListView) Screens.turnToTab(main, 2, GroupFragment.class).getView().findViewById(R.id.groupList);
        // Picks the row whose groupName text equals the given name, not a position.
        tapRow(groups, R.id.groupName, name);
        Intent intent = shadowOf(main).getNextStartedActivity();
        screen = Robolectric.buildActivity(ActivityGroupMapScreen.class, intent).setup();
        group = screen.get();
        members = (ListView) group.findViewById(R.id.groupList);
    }

    private <T extends Activity> T startedForResult(Class<T> type, int requestCode) {
        started = shadowOf(group).getNextStartedActivityForResult();
        // The add-member item must use request code 1 and the delete-member item code 3, as the
        // tests pass.
        assertEquals(requestCode, started.requestCode);
        // The screen is built from the exact requested intent, so it gets the same extras.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    @Test
    public void listsMembersAddsFromPickerAndTextsAll() throws Exception {
        TestDevice.storeGroup("Family", "Alice:6505550101");
        open("Family");
        assertEquals("Family", group.getTitle().toString());
        assertEquals(Arrays.asList("Alice"), rowTexts(members, R.id.member_name));
        assertEquals(Arrays.asList("6505550101"), rowTexts(members, R.id.member_number));

        shadowOf(group).clickMenuItem(R.id.add_member);
        ActivitySelectFromContacts picker = startedForResult(ActivitySelectFromContacts.class, 1);
        ListView choices = Screens.loadedList((ListView) picker.findViewById(R.id.blacklist));
        // Present members are not offered again; numbers are shown decrypted.
        assertEquals(Arrays.asList("Bob", "Carla"), rowTexts(choices, R.id.first_name));
        assertEquals(Arrays.asList("6505550102", "6505550103"), rowTexts(choices, R.id.Contact_ID));
        // Ticks Bob. Pressing add then finishes the picker, and its result goes back to the group
        // screen.
        tapRow(choices, 0);
        picker.findViewById(R.id.addblacklist).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(group).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(Arrays.asList("Alice", "Bob"), rowTexts(members, R.id.member_name));
        // The added member is also saved, not only shown.
        assertEquals(2, database().getAllGroupMap("Family").size());

        shadowOf(group).clickMenuItem(R.id.send_group_msg);
        Intent sms = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms", sms.getData().getScheme());
        // Each number is followed by ";", in member order: Alice, then Bob.
        assertEquals("6505550101;6505550102;", sms.getData().getSchemeSpecificPart());
    }

    @Test
    public void renamesButRefusesAnExistingName() {
        TestDevice.storeGroup("Family", "Alice:6505550101");
        TestDevice.storeGroup("Work");
        open("Family");
        shadowOf(group).clickMenuItem(R.id.group_rename);
        // "work" differs only in case from the stored "Work" and is refused, so the title and
        // membership stay the same.
        Screens.typeIntoDialogAndConfirm("work");
        assertEquals("Group name already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals("Family", group.getTitle().toString());
        assertEquals(1, database().getAllGroupMap("Family").size());

        shadowOf(group).clickMenuItem(R.id.group_rename);
        Screens.typeIntoDialogAndConfirm("Relatives");
        assertEquals("Relatives", group.getTitle().toString());
        // Groups come back in name order, so Relatives sorts before Work and sits at index 0.
        assertEquals("Relatives", database().getAllGroupsList().get(0).getName());
        // The members move with the renamed group.
        assertEquals(Arrays.asList("Alice"), rowTexts(members, R.id.member_name));
    }

    @Test
    public void deletesMembers() throws Exception {
        TestDevice.storeGroup("Family", "Alice:6505550101", "Carla:6505550103");
        open("Family");
        shadowOf(group).clickMenuItem(R.id.delete_member);
        // Delete member opens the same delete screen, using code 3 and the GROUP_MAP mode.
        ActivityDeleteScreen delete = startedForResult(ActivityDeleteScreen.class, 3);
        assertEquals("GROUP_MAP", started.intent.getStringExtra("TYPE"));
        ListView rows = (ListView) delete.findViewById(R.id.deleteList);
        // Rows in this mode show member numbers in cNumber.
        assertEquals(Arrays.asList("6505550101", "6505550103"), rowTexts(rows, R.id.cNumber));
        tapRow(rows, 0);
        shadowOf(delete).clickMenuItem(R.id.delete);
        TestDevice.waitFor(delete::isFinishing);
        // No result is handed back here. Pausing and resuming makes the group screen show the
        // reduced member list.
        screen.pause().resume();
        assertEquals(Arrays.asList("Carla"), rowTexts(members, R.id.member_name));
    }

    @Test
    public void hidesMessageAndDeleteMemberItemsForAnEmptyGroup() {
        TestDevice.storeGroup("Work");
        open("Work");
        Menu menu = ((Toolbar) group.findViewById(R.id.app_toolbar)).getMenu();
        assertEquals(View.VISIBLE, group.findViewById(R.id.noRecordMsg).getVisibility());
        // With no members, the message and delete-member items are hidden while add-member stays
        // visible.
        assertFalse(menu.findItem(R.id.send_group_msg).isVisible());
        assertFalse(menu.findItem(R.id.delete_member).isVisible());
        assertTrue(menu.findItem(R.id.add_member).isVisible());
    }

    @Test
    public void deletesTheGroupButNotOtherGroupsMembers() {
        TestDevice.storeGroup("Family", "Alice:6505550101");
        TestDevice.storeGroup("Work", "Alice:6505550101", "Bob:6505550102");
        open("Family");
        shadowOf(group).clickMenuItem(R.id.group_delete);
        // Confirms the delete dialog, and the group screen then finishes.
        Screens.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(group.isFinishing());
        assertEquals(1, database().getAllGroupsList().size());
        assertEquals(0, database().getAllGroupMap("Family").size());
        // Work keeps both members, Alice included, so only Family's member rows were removed.
        assertEquals(2, database().getAllGroupMap("Work").size());
    }
}
