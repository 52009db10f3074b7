/*
 * Robolectric tests that drive the add-contact screen as a user would. Each test opens the screen
 * through the main screen's floating button, fills phone and email rows by their position in their
 * list containers, and presses save. It then checks the result code, whether the activity is
 * finishing, and what DatabaseHandler stored. The first two tests start on the app as startApp
 * leaves it, which holds Alice Baker among three contacts. The third uses a device whose contacts
 * table stays empty, grants every permission, and then takes back storage alone to walk the prompt
 * path.
 */
package com.jalvonix.contactpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.ui.ActivityAddContactScreen;
import com.jalvonix.contactpro.ui.ActivityContactDetailScreen;
import com.jalvonix.contactpro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Add Contact from the Contacts page's add button, and update from the detail screen's edit. */
@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

    /**
     * Robolectric's application, used for preferences, strings and the permission shadows.
     */
    private Application app;
    private DatabaseHandler db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app's own database; the assertions read back what the screens wrote through it.
        db = TestDevice.database();
    }

    @Test
    public void addsContactWithNumbersEmailAndFavourite() throws Exception {
        MainActivity main = TestDevice.startApp().get();
        // Read before saving: the new contact takes the next id after this stored maximum, so a
        // maximum of 3 gives contact_id "4".
        long maxId = new Preferences(app).getMaxContactId();
        ActivityAddContactScreen add = openAddScreen(main);
        ((EditText) add.findViewById(R.id.addContactNickName)).setText("Dana Evans");
        // field() picks rows by index, so phone row 1 exists only after the add-phone click below
        // inserts it.
        field(add, R.id.addContactPhoneList, 0).setText("+1 650-555-0104");
        add.findViewById(R.id.addContactAddPhone).performClick();
        field(add, R.id.addContactPhoneList, 1).setText("650 555 0105");
        field(add, R.id.addContactEmailList, 0).setText("dana@example.com");
        ((CheckBox) add.findViewById(R.id.addContactFavourite)).setChecked(true);
        add.findViewById(R.id.addContactSave).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());
        // Three contacts are already listed, so Dana is expected at index 3.
        Contacts dana = db.getAllContactsList().get(3);
        assertEquals("Dana Evans", dana.getNickName());
        assertEquals("" + (maxId + 1), dana.getContact_id());
        // Numbers are stored with spaces and dashes removed but a leading plus kept: "+1
        // 650-555-0104" becomes "+16505550104", and "650 555 0105" becomes "6505550105".
        assertEquals(Arrays.asList("+16505550104", "6505550105"), db.getContactNumbers(dana.getContact_id()));
        assertEquals(Arrays.asList("dana@example.com"), db.getContactEmails(dana.getContact_id()));
        // ticking the favourite box stores the integer 1.
        assertEquals(1, db.getContactDetails(dana.getContact_id()).getIsFavorite());
    }

    @Test
    public void editFromDetailScreenReplacesNumbers() throws Exception {
        MainActivity main = TestDevice.startApp().get();
        // The first row, which these assertions expect to be Alice Baker with one number and one
        // email.
        Contacts alice = db.getAllContactsList().get(0);
        // Snapshot taken before the edit, to compare the fields the edit never touches.
        Contacts before = db.getContactDetails(alice.getContact_id());
        Intent show = new Intent(main, ActivityContactDetailScreen.class);
        show.putExtra("contact_id", alice.getContact_id());
        show.putExtra("_id", alice.getId());
        ActivityContactDetailScreen detail = Robolectric.buildActivity(ActivityContactDetailScreen.class, show)
                .setup().get();
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        // The edit menu item starts the add screen for a result; its intent is replayed here to
        // build that screen with Alice's fields already filled in.
        ActivityAddContactScreen edit = Robolectric.buildActivity(ActivityAddContactScreen.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Alice Baker", ((EditText) edit.findViewById(R.id.addContactNickName)).getText().toString());
        assertEquals("+16505550101", field(edit, R.id.addContactPhoneList, 0).getText().toString());
        field(edit, R.id.addContactPhoneList, 0).setText("+1 650-555-0177");
        edit.findViewById(R.id.addContactSave).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Still three contacts: saving an edit updates the stored contact instead of adding one.
        assertEquals(3, db.getAllContactsList().size());
        // The old number is replaced, not kept alongside the new one.
        assertEquals(Arrays.asList("+16505550177"), db.getContactNumbers(alice.getContact_id()));
        assertEquals(Arrays.asList("alice.baker@example.com"), db.getContactEmails(alice.getContact_id()));
        // The fields the edit left alone keep their values.
        Contacts stored = db.getContactDetails(alice.getContact_id());
        assertEquals("Alice Baker", stored.getNickName());
        assertEquals(1, stored.getIsFavorite());
        assertFalse(before.getBirthDate().isEmpty());
        assertEquals(before.getBirthDate(), stored.getBirthDate());
    }

    @Test
    public void refusesEmptyNicknameInvalidEmailAndRefusedStorage() throws Exception {
        // A fresh device whose contacts table the assertions below expect to stay empty, with
        // every permission granted before the main screen opens.
        TestDevice.setUp();
        TestDevice.grantAll();
        MainActivity main = Screens.openMainScreen();
        ActivityAddContactScreen add = openAddScreen(main);
        field(add, R.id.addContactPhoneList, 0).setText("+16505550104");
        // A number alone fails first on the empty nickname.
        add.findViewById(R.id.addContactSave).performClick();
        assertEquals("Nick name can't be empty.", ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.addContactNickName)).setText("Dana Evans");
        // A domain without a dot is refused, and the toast quotes the text as typed.
        field(add, R.id.addContactEmailList, 0).setText("dana@example");
        add.findViewById(R.id.addContactSave).performClick();
        assertEquals("Invalid email: dana@example", ShadowToast.getTextOfLatestToast());
        // Neither refusal finishes the screen or writes a row.
        assertFalse(add.isFinishing());
        assertTrue(db.getAllContactsList().isEmpty());

        // Without storage access the save asks first; a refusal only toasts, a grant saves.
        field(add, R.id.addContactEmailList, 0).setText("dana@example.com");
        // Only storage is taken back, so the save path reaches the permission request.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        add.findViewById(R.id.addContactSave).performClick();
        PermissionsRequest prompt = shadowOf(add).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(prompt.requestedPermissions));
        // The test delivers the prompt's answer itself, calling the callback with the request's
        // own code and permissions.
        add.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_storage_denied), ShadowToast.getTextOfLatestToast());
        assertTrue(db.getAllContactsList().isEmpty());

        // The shadow is granted too, so any permission check the callback makes agrees with the
        // GRANTED answer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        add.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The pending save completes from the callback, with no second click.
        assertEquals("Dana Evans", db.getAllContactsList().get(0).getNickName());
        assertTrue(add.isFinishing());
    }

    /** Taps the Contacts page's add button and builds the screen it starts. */
    private static ActivityAddContactScreen openAddScreen(MainActivity main) {
        // The button uses a plain startActivity, so getNextStartedActivity returns the intent that
        // builds the add screen.
        main.findViewById(R.id.tabsFloatButton).performClick();
        return Robolectric.buildActivity(ActivityAddContactScreen.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the index-th child of a phone or email list container as an EditText; a missing row
     * gives null.
     */
    private static EditText field(Activity activity, int listId, int index) {
        return (EditText) ((ViewGroup) activity.findViewById(listId)).getChildAt(index);
    }
}
