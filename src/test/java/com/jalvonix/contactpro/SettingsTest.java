/*
 * Robolectric tests for the settings screen of a main activity that TestDevice.startApp has
 * already filled by importing the seeded device contacts. Each test sets or clicks a preference,
 * then checks what readers see: Preferences getters, DatabaseHandler rows, toasts or the
 * notification a background service posts. Service work runs through runUntilPosted. It clears
 * notifications, runs the started services and waits until the notification under
 * NotificationBuilder.IMPORT_ID has the expected title. running() fakes ActivityManager's list of
 * running services, so the tests can reach the paths that refuse to start a second sync or merge.
 */
package com.jalvonix.contactpro;

import static com.jalvonix.contactpro.Screens.lastDialog;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.NotificationBuilder;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.service.ContactManagerService;
import com.jalvonix.contactpro.service.ContactSyncService;
import com.jalvonix.contactpro.stubs.DeviceSeed;
import com.jalvonix.contactpro.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Drawer "Settings". */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity main;
    private PreferenceFragment prefs;
    private DatabaseHandler db;
    /**
     * Every service checked here posts its closing notification under the same id,
     * NotificationBuilder.IMPORT_ID, on this manager, so the helpers read them all from here.
     */
    private NotificationManager manager;

    @Before
    public void openSettings() throws Exception {
        // startApp runs the first-start import before the database handle is made, so db already
        // holds the three seeded contacts.
        main = TestDevice.startApp().get();
        db = TestDevice.database();
        manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        prefs = Screens.openSettings(main);
    }

    @Test
    public void viewOrderBlockingRuleAndNotificationsAreStoredForTheirReaders() {
        Preferences stored = new Preferences(main);
        ((ListPreference) prefs.findPreference("pref_view_by")).setValue("2");
        assertTrue(stored.getViewByGrid());

        ((ListPreference) prefs.findPreference("pref_order_by")).setValue("DESC");
        // With "DESC", the three seeded names come back in reverse alphabetical order.
        assertEquals(asList("Carla Diaz", "Bob Chen", "Alice Baker"), names(db.getAllContactsList()));

        ((ListPreference) prefs.findPreference("pref_blocking_rules")).setValue("sms");
        assertEquals("sms", stored.getBlockingRule());
        ((CheckBoxPreference) prefs.findPreference("pref_enable_notification")).setChecked(true);
        assertTrue(stored.getNotificationEnable());
        ((CheckBoxPreference) prefs.findPreference("pref_enable_notification")).setChecked(false);
        assertFalse(stored.getNotificationEnable());
    }

    @Test
    public void syncAgainUpdatesRowsWithoutDuplicatingAndIsRefusedWhileRunning() throws Exception {
        ContentValues edit = new ContentValues();
        // Changes Carla Diaz's number on the device provider before the sync. The assertion below
        // expects it stored without spaces or dashes, "+16505550133".
        edit.put(Phone.NUMBER, "+1 650-555-0133");
        main.getContentResolver().update(Phone.CONTENT_URI, edit, Phone.NUMBER + " = ?", new String[]{"+1 650-555-0103"});

        Screens.clickPreference(prefs, "pref_sync_contacts");
        runUntilPosted("Contact Sync");
        assertEquals(asList("Alice Baker", "Bob Chen", "Carla Diaz"), names(db.getAllContacts()));
        // Three phone rows after syncing three contacts shows the edited number replaced the old
        // row instead of adding a fourth.
        assertEquals(3, db.getAllPhone().size());
        assertEquals(2, db.getAllContacts().stream().mapToInt(c -> db.getContactEmails(c.getContact_id()).size()).sum());
        assertEquals(asList("+16505550133"), db.getContactNumbers(contact("Carla Diaz").getContact_id()));
        // The birthday is kept as day and month name only, for example "07 March".
        assertEquals("07 March", contact("Alice Baker").getBirthDate());

        // With ContactSyncService reported as running, the click must be refused with a toast and
        // start no service.
        running(ContactSyncService.class);
        Screens.clickPreference(prefs, "pref_sync_contacts");
        assertEquals("Contact sync is going on.", ShadowToast.getTextOfLatestToast());
        // runUntilPosted already drained the earlier start intents, so a null here means the
        // second click started nothing.
        assertNull(shadowOf(main.getApplication()).getNextStartedService());
    }

    @Test
    public void exportsToVcfAndImportsItBackAfterTheContactsAreDeleted() throws Exception {
        Screens.clickPreference(prefs, "pref_export");
        runUntilPosted("Export Contacts");
        // TestDevice.setUp marks external storage mounted, so the export can write ContactPro.vcf
        // at its root.
        File vcf = new File(Environment.getExternalStorageDirectory(), "ContactPro.vcf");
        assertTrue(vcf.length() > 0);
        for (Contacts contact : db.getAllContacts()) {
            // Phones and emails are deleted before the contact row for each id, which leaves the
            // table empty before the import.
            db.deletePhone(contact.getContact_id());
            db.deleteEmail(contact.getContact_id());
            db.deleteContactByID(contact.getContact_id());
        }
        assertEquals(0, db.getAllContacts().size());

        importFile(vcf);

        assertEquals(asList("Alice Baker", "Bob Chen", "Carla Diaz"), names(db.getAllContacts()));
        Contacts alice = contact("Alice Baker");
        assertEquals(asList("+16505550101"), db.getContactNumbers(alice.getContact_id()));
        assertEquals(asList("alice.baker@example.com"), db.getContactEmails(alice.getContact_id()));
        assertEquals("07 March", alice.getBirthDate());
        Contacts bob = contact("Bob Chen");
        // Bob's name parts, company, title and address must all survive the export and re-import.
        assertEquals(asList("Bob", "Chen", "Initech", "Engineer", "12 Main Street", "Springfield", "62701"),
                asList(bob.getFirstName(), bob.getLastName(), bob.getCompany(), bob.getDesignation(),
                        bob.getStreet(), bob.getCity(), bob.getZipCode()));
    }

    @Test
    public void syncAgainGoesPastANamelessContactAndAPhoneRowWithoutNumber() throws Exception {
        String alice = contact("Alice Baker").getContact_id();
        String bob = contact("Bob Chen").getContact_id();
        // The app's contact id is used as the device's raw contact id. Deleting every Data row for
        // it leaves Alice Baker with no name or number on the device.
        main.getContentResolver().delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + " = ?", new String[]{alice});
        ContentValues empty = new ContentValues();
        // Adds a phone row for Bob that has no NUMBER value, so the sync must skip it rather than
        // fail.
        empty.put(Data.RAW_CONTACT_ID, Long.parseLong(bob));
        empty.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        main.getContentResolver().insert(Data.CONTENT_URI, empty);
        ContentValues edit = new ContentValues();
        edit.put(Phone.NUMBER, "+1 650-555-0133");
        main.getContentResolver().update(Phone.CONTENT_URI, edit, Phone.NUMBER + " = ?", new String[]{"+1 650-555-0103"});

        Screens.clickPreference(prefs, "pref_sync_contacts");
        runUntilPosted("Contact Sync");
        assertEquals("Contact synced completed.", postedText());
        // Bob keeps only his real number; the empty phone row produced nothing.
        assertEquals(asList("+16505550102"), db.getContactNumbers(bob));
        assertEquals(asList("+16505550133"), db.getContactNumbers(contact("Carla Diaz").getContact_id()));
    }

    @Test
    public void importsAnotherAppsCardWithoutNicknameTitleOrAddress() throws Exception {
        File card = new File(Environment.getExternalStorageDirectory(), "Dana.vcf");
        // A vCard 3.0 with only N, FN, TEL and BDAY, as another app might write. The ISO birthday
        // "1985-11-02" is expected back as "02 November", without the year.
        Files.write(card.toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nN:Evans;Dana;;;\r\nFN:Dana Evans\r\n"
                + "TEL;TYPE=CELL:+16505550144\r\nBDAY:1985-11-02\r\nEND:VCARD\r\n").getBytes("UTF-8"));
        importFile(card);

        Contacts dana = contact("Dana Evans");
        assertEquals(asList("Dana", "Evans", "02 November"), asList(dana.getFirstName(), dana.getLastName(), dana.getBirthDate()));
        assertEquals(asList("+16505550144"), db.getContactNumbers(dana.getContact_id()));
    }

    @Test
    public void exportThatCannotWriteItsFileIsReportedAsFailed() throws Exception {
        // A directory made at the export path keeps the file from being written. The assertTrue
        // checks the directory really was created.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ContactPro.vcf").mkdirs());
        Screens.clickPreference(prefs, "pref_export");
        runUntilPosted("Export Contacts");
        assertEquals("Contacts could not be exported.", postedText());
    }

    @Test
    public void mergesContactsOfTheSameNameUnlessTheManagerRuns() throws Exception {
        // Adds a second device contact also named Alice Baker, with a different number. The sync
        // keeps both as separate rows.
        DeviceSeed.seed(main.getContentResolver(), new JSONObject(
                "{\"contacts\":[{\"name\":\"Alice Baker\",\"phones\":[{\"number\":\"+1 650-555-0111\"}]}]}"));
        Screens.clickPreference(prefs, "pref_sync_contacts");
        runUntilPosted("Contact Sync");
        assertEquals(asList("Alice Baker", "Alice Baker", "Bob Chen", "Carla Diaz"), names(db.getAllContacts()));

        // While ContactManagerService is reported running, the merge is refused with a toast and
        // no service starts.
        running(ContactManagerService.class);
        Screens.clickPreference(prefs, "pref_merge_duplicate");
        assertEquals("Please wait to finish contact manager.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main.getApplication()).getNextStartedService());

        // No arguments clears the running list, so the merge is allowed.
        running();
        Screens.clickPreference(prefs, "pref_merge_duplicate");
        runUntilPosted("Merging duplicates");
        assertEquals(asList("Alice Baker", "Bob Chen", "Carla Diaz"), names(db.getAllContacts()));
        // The merged Alice keeps both numbers: the original first, then the seeded duplicate's.
        assertEquals(asList("+16505550101", "+16505550111"), db.getContactNumbers(contact("Alice Baker").getContact_id()));
    }

    /** Runs the service the screen started until it posts its closing notification. */
    private void runUntilPosted(String title) throws Exception {
        // Clearing first stops a notification left under the shared id, for example from the
        // startup import, from ending the wait early.
        manager.cancelAll();
        TestDevice.runStartedServices();
        TestDevice.waitFor(() -> {
            Notification posted = shadowOf(manager).getNotification(NotificationBuilder.IMPORT_ID);
            return posted != null && title.equals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)));
        });
    }

    /** Picks the file in the import dialog and runs the import. */
    private void importFile(File vcf) throws Exception {
        Screens.clickPreference(prefs, "pref_import");
        ListView files = lastDialog().getListView();
        @SuppressWarnings("unchecked")
        int at = ((ArrayAdapter<String>) files.getAdapter()).getPosition(vcf.getPath());
        files.performItemClick(null, at, at);
        runUntilPosted("Import contacts");
    }

    private String postedText() {
        // Assumes runUntilPosted has just seen the notification; without it, getNotification
        // returns null and this throws.
        return String.valueOf(shadowOf(manager).getNotification(NotificationBuilder.IMPORT_ID).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** What ActivityManager reports as running. */
    private void running(Class<?>... services) {
        // Each class becomes a RunningServiceInfo with its ComponentName, and the list replaces
        // what the shadow ActivityManager reports. No arguments reports nothing running.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(main, service);
            infos.add(info);
        }
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    private Contacts contact(String name) {
        // Matches on nick name and returns the first in getAllContacts order. get() throws
        // NoSuchElementException when no contact has that name.
        return db.getAllContacts().stream().filter(c -> name.equals(c.getNickName())).findFirst().get();
    }

    private static List<String> names(List<Contacts> contacts) {
        // Nick names in the order the list gives them, so assertions compare the order too.
        return contacts.stream().map(Contacts::getNickName).collect(Collectors.toList());
    }
}
