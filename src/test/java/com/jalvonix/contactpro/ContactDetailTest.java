/*
 * Tests the contact detail screen reached by tapping Bob on the Contacts page. openBob builds a
 * fresh device with two contacts and fills in Bob's other fields. It also puts both contacts in a
 * group and writes a 40 by 40 PNG named after Bob's contact id into the app's files. It then
 * builds the detail activity from the intent the tap started. Each test acts on the detail's
 * lists, menu or result, then checks the intents started, the vCard shared, or what the database
 * and files hold afterwards.
 */
package com.jalvonix.contactpro;

import static com.jalvonix.contactpro.TestDevice.database;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.ui.ActivityAddContactScreen;
import com.jalvonix.contactpro.ui.ActivityContactDetailScreen;
import com.jalvonix.contactpro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.Address;

/** The detail screen of a contact tapped on the Contacts page. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {

    Application app;
    MainActivity main;
    /**
     * Kept so a result from the detail screen can be handed back to main as the reply to this
     * launch.
     */
    Intent opened;
    ActivityContactDetailScreen detail;

    @Before
    public void openBob() throws Exception {
        app = TestDevice.setUp();
        // Alice is there so deleting Bob can be seen to leave her alone in the group and in the
        // list.
        TestDevice.storeContact("1", "Alice", "", false, new String[]{"6505550101"});
        Contacts bob = TestDevice.storeContact("2", "Bob", "", true, new String[]{"6505550102", "6505550122"},
                "bob.chen@example.org");
        bob.setFirstName("Bob");
        bob.setLastName("Chen");
        bob.setCompany("Initech");
        bob.setDesignation("Engineer");
        bob.setStreet("12 Main Street");
        bob.setCity("Springfield");
        bob.setZipCode("62701");
        bob.setBirthDate("07 March");
        // One update after the setters stores every field, so the detail screen reads them all
        // from the database.
        database().updateContact(bob);
        TestDevice.storeGroup("Team", "Bob:6505550102", "Alice:6505550101");
        // The file is named after contact id 2 in the app's private files; it replaces the default
        // image on screen, and deleting Bob must remove it.
        FileOutputStream photo = app.openFileOutput("2.png", 0);
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        photo.close();

        main = Screens.openMainScreen();
        // Tapping the row gives the detail screen the same extras the Contacts page sends.
        Screens.tapRow(Screens.contactsPageList(main), R.id.ContactName, "Bob");
        opened = shadowOf(main).getNextStartedActivity();
        detail = Robolectric.buildActivity(ActivityContactDetailScreen.class, opened).setup().get();
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /** The given button of row i of a detail list, as the list shows it. */
    private void press(int listId, int i, int buttonId) {
        ListView list = (ListView) detail.findViewById(listId);
        list.getAdapter().getView(i, null, list).findViewById(buttonId).performClick();
    }

    @Test
    public void showsFieldsNumbersEmailsAndPhoto() {
        assertEquals("Bob", detail.getTitle().toString());
        assertEquals("Bob Chen", text(R.id.tv_fname));
        // Parts are joined with " , "; the organisation line puts the designation before the
        // company.
        assertEquals("12 Main Street , Springfield , 62701", text(R.id.tv_add_info));
        assertEquals("Engineer , Initech", text(R.id.tv_org_info));
        assertEquals("07 March", text(R.id.Bdateinfo));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.favourite).getVisibility());
        assertEquals(Arrays.asList("6505550102", "6505550122"),
                Screens.rowTexts((ListView) detail.findViewById(R.id.listview_phone_number), R.id.phone_number));
        assertEquals(Arrays.asList("bob.chen@example.org"),
                Screens.rowTexts((ListView) detail.findViewById(R.id.listview_email_id), R.id.tv_email));
        ImageView photo = (ImageView) detail.findViewById(R.id.profile_image);
        // Any drawable not created from ic_home means the stored photo was loaded.
        assertNotEquals(R.drawable.ic_home, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }

    /** The next intent started past the permission prompt's. */
    private Intent nextCall() {
        // Takes queued intents until one is not a permission prompt, giving null once the queue is
        // empty; each call uses up what it reads.
        Intent started;
        do {
            started = shadowOf(detail).getNextStartedActivity();
        } while (started != null && started.getAction().endsWith("REQUEST_PERMISSIONS"));
        return started;
    }

    @Test
    public void callAsksForPermission() {
        // Row 1 is 6505550122, the number the granted call must dial.
        press(R.id.listview_phone_number, 1, R.id.btn_make_call);
        // Without the permission, only the prompt starts and no call does.
        assertNull(nextCall());
        String[] asked = shadowOf(detail).getLastRequestedPermission().requestedPermissions;
        int code = shadowOf(detail).getLastRequestedPermission().requestCode;
        assertEquals(Manifest.permission.CALL_PHONE, asked[0]);

        // A DENIED answer gives the call-denied toast and still no call.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        detail.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permission_call_denied), ShadowToast.getTextOfLatestToast());
        assertNull(nextCall());

        // Granting in the shadow too lets the retried call pass its check; the callback then dials
        // the number from the first press.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.onRequestPermissionsResult(code, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextCall();
        assertEquals(Intent.ACTION_CALL + " tel:6505550122", call.getAction() + " " + call.getDataString());
    }

    @Test
    public void textsEmailsAndEdits() {
        press(R.id.listview_phone_number, 0, R.id.btn_send_sms);
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // An SMS opens with ACTION_VIEW on an sms: URI for row 0's number.
        assertEquals("sms:6505550102", sms.getDataString());

        press(R.id.listview_email_id, 0, R.id.btn_send_email);
        Intent mail = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("bob.chen@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf(detail).clickMenuItem(R.id.action_edit);
        IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(ActivityAddContactScreen.class.getName(), edit.intent.getComponent().getClassName());
        // UPDATE marks the launch as an edit, and the numbers go along as a list extra so the add
        // screen can fill its rows.
        assertTrue(edit.intent.getBooleanExtra("UPDATE", false));
        assertEquals("2", edit.intent.getStringExtra("contact_id"));
        assertEquals(Arrays.asList("6505550102", "6505550122"), edit.intent.getStringArrayListExtra("phone_number"));
    }

    @Test
    public void sharesAVcfFile() throws Exception {
        shadowOf(detail).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(detail).getNextStartedActivity();
        // The card is shared as a file; the test opens its URI path directly and parses it with
        // ez-vcard.
        assertEquals("text/x-vcard", share.getType());
        File vcf = new File(share.getData().getPath());
        assertTrue(vcf.getName().endsWith(".vcf"));
        VCard card = Ezvcard.parse(vcf).first();
        // The formatted name is the nickname, while the family name comes from the last name.
        assertEquals("Bob", card.getFormattedName().getValue());
        assertEquals("Chen", card.getStructuredName().getFamily());
        // Index 1 holding the second number shows both numbers are written in order.
        assertEquals("6505550122", card.getTelephoneNumbers().get(1).getText());
        assertEquals("bob.chen@example.org", card.getEmails().get(0).getValue());
        Address address = card.getAddresses().get(0);
        assertEquals(Arrays.asList("12 Main Street", "Springfield", "62701"),
                Arrays.asList(address.getStreetAddress(), address.getLocality(), address.getPostalCode()));
    }

    @Test
    public void anEditThatClearsFieldsHidesTheirSections() throws Exception {
        // Every permission is granted so the save is not held up by a prompt.
        TestDevice.grantAll();
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        ActivityAddContactScreen screen = Robolectric.buildActivity(ActivityAddContactScreen.class, edit.intent)
                .setup().get();
        // Every field of the organisation, address and birthday sections is cleared.
        for (int id : new int[]{R.id.addContactCompany, R.id.addContactDesignation, R.id.addContactStreet,
                R.id.addContactCity, R.id.addContactZipCode, R.id.addContactBirthDate}) {
            ((EditText) screen.findViewById(id)).setText("");
        }
        screen.findViewById(R.id.addContactSave).performClick();
        // Cleared fields are stored as empty strings.
        assertEquals("", database().getContactDetails("2").getCompany());

        // Returning the edit's result makes the detail screen refresh, and a section whose fields
        // are all empty is hidden; the phone section stays.
        shadowOf(detail).receiveResult(edit.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        for (int id : new int[]{R.id.address_info, R.id.organization_info, R.id.Bdayinfo}) {
            assertEquals(View.GONE, detail.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, detail.findViewById(R.id.phone_info).getVisibility());
    }

    @Test
    public void deleteRemovesTheContactAndAnswersDelete() {
        // Delete asks first, and the positive button confirms.
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        Screens.pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        // The result carries the deleted contact_id under DELETE, for the opener to act on.
        assertEquals("2", shadowOf(detail).getResultIntent().getStringExtra("DELETE"));
        // Reading a deleted contact gives back an empty nickname rather than failing.
        assertEquals("", database().getContactDetails("2").getNickName());
        assertTrue(database().getContactNumbers("2").isEmpty());
        assertTrue(database().getContactEmails("2").isEmpty());
        // Bob's entry is taken out of the group, leaving Alice.
        assertEquals(Arrays.asList("Alice:6505550101"), database().getGroupContactList("Team").get("contactNameList"));
        // The photo file is deleted as well.
        assertFalse(app.getFileStreamPath("2.png").exists());

        // Handing the result to main refreshes the Contacts page to Alice alone.
        shadowOf(main).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals(Arrays.asList("Alice"), Screens.rowTexts(Screens.contactsPageList(main), R.id.ContactName));
    }
}
