/*
 * Copies the device's contacts into the app's own database from a foreground service.
 * onStartCommand, on the start-sync action, posts an ongoing notification and runs one worker
 * thread that walks the system contacts table. For each contact it saves the photo to private
 * storage and reads phones, emails, postal address, organization and birthday from the provider. A
 * contact not yet stored is inserted; an existing one has its phones and emails deleted and
 * rewritten before its row is updated. After the loop it records in shared preferences that a sync
 * happened and the highest contact id seen, creates default groups on the first sync, posts a
 * result notification, broadcasts a finish intent and stops itself.
 */
package com.jalvonix.contactpro.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.AESCryptography;
import com.jalvonix.contactpro.api.Config;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.NotificationBuilder;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.model.Emails;
import com.jalvonix.contactpro.model.Phones;
import com.jalvonix.contactpro.ui.ActivitySplashScreen;
import com.jalvonix.contactpro.ui.MainActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A started service only; it is never bound, so all work is driven by the intent actions handled
 * in onStartCommand.
 */
public class ContactSyncService extends Service {

    /**
     * Set in onCreate to the service itself. The worker thread reads it for the database handler,
     * the preferences, the notifications and the photo save, so it must be set before
     * onStartCommand runs, which the service lifecycle ensures.
     */
    Context mContext;

    /**
     * Highest contact _ID met during the loop, written to preferences as MAX_CONTACT_ID once the
     * loop ends. It starts at -1 and is reset to -1 when the provider returns no contacts, so an
     * empty address book stores -1.
     */
    long maxContactId = -1;
    /**
     * Group names created in the local groups table on the first completed sync only. Each name is
     * skipped when a group of that name already exists.
     */
    String[] groupList = {"Family", "Friends", "Personal"};
    /**
     * Row count of the main contacts cursor. Zero selects the "No Contact to sync." notification
     * and toast instead of the completion message.
     */
    int contactCursorCount = 0;

    private static final String LOG_TAG = "SyncPhoneContactService";

    /**
     * Pattern for the START_DATE of a birthday event row as read from the provider, for example
     * 1990-03-15.
     */
    static SimpleDateFormat providerBirthdayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Pattern the birthday is stored in locally: the day and the full month name in the default
     * locale, so 1990-03-15 becomes "15 March" and the year is dropped. Both formats are static
     * and are created once, with the locale in force when the class loads.
     */
    static SimpleDateFormat storedBirthdayFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());

    /**
     * Returns null so that no client can bind; the service is controlled only through start
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }

    /**
     * Handles two actions. The start action runs the sync on a new thread and returns at once; the
     * stop action removes the foreground notification and stops. Any other action, and a null
     * intent, does nothing but return START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getAction().equals(Config.STARTFOREGROUND_SYNC_ACTION)) {
            // Tapping the ongoing notification opens MainActivity in a fresh task; the clear-task
            // flag drops any activities already on that task's stack.
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Config.MAIN_ACTION);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, 0);

            // The builder is final because the worker thread reuses it. It posts progress under
            // the foreground notification's id, which replaces that notification's text in place.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle("Contact Sync")
                    .setTicker("Contact Sync")
                    .setContentText("Contact Sync")
                    .setSmallIcon(R.drawable.ic_sync_contact)
                    .setContentIntent(pendingIntent)
                    .setOngoing(true);

            // Entering the foreground before the thread starts keeps the process treated as a
            // foreground service for the whole long-running sync.
            startForeground(Config.FOREGROUND_SYNC_SERVICE,
                    builder.build());

            final NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The worker body. progress counts the contact rows handled so far; it lives in this
            // anonymous runnable, so each sync start gets its own counter.
            Runnable r = new Runnable() {
                int progress = 0;

                public void run() {
                    // A new handler is made for each sync run, and every local read and write
                    // below goes through it on this worker thread.
                    DatabaseHandler mDatabaseHandler = new DatabaseHandler(mContext);
                    ContentResolver cr = getContentResolver();
                    // With a null projection, selection and sort order, the query returns all
                    // columns of every row in the system contacts table, in the provider's default
                    // order.
                    Cursor data = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

                    // When the provider returns no cursor, the sync, the preference writes and the
                    // result notifications are all skipped. The finish broadcast and stopSelf
                    // below still run.
                    if (data != null) {
                        // The count is read once here and again in each progress update; it also
                        // decides which closing message is shown.
                        contactCursorCount = data.getCount();
                        Log.e("Contact Pro", "contactCursorCount:" + contactCursorCount);
                        if (contactCursorCount == 0) {
                            maxContactId = -1;
                        }
                            // One try covers the whole loop and the wrap-up. An exception escaping
                            // any contact abandons the contacts not yet handled, skips the
                            // preference writes and shows the failure notice instead.
                            try {
                                while (data.moveToNext()) {

                                    // Progress is posted before the contact is handled. The bar
                                    // uses the counter before its increment and the text uses it
                                    // after, so for the first of 40 contacts the bar is at 0 of 40
                                    // and the text reads "Synced 1 of 40 Contacts.".
                                    builder.setProgress(data.getCount(), progress++, false);
                                    builder.setContentText("Synced " + (progress) + " of " + data.getCount() + " Contacts.");
                                    mNotifyManager.notify(Config.FOREGROUND_SYNC_SERVICE,
                                            builder.build());

                                    // Per-contact fields, reset to null for each row so that
                                    // values never carry over from the previous contact.
                                    String number = null;
                                    String street = null;
                                    String city = null;
                                    String zipcode = null;
                                    String company = null;
                                    String designation = null;
                                    String birthday = null;

                                    // Phone._ID names the same _id column as the contacts table,
                                    // so this reads the contact's row id. The id is used as a
                                    // string in queries and parsed to a long for the photo and the
                                    // maximum id.
                                    String contact_id = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
                                    long id = Long.parseLong(contact_id);
                                    if (id > maxContactId) {
                                        maxContactId = id;
                                    }

                                    // Chooses the path. A contact id not yet in the local contacts
                                    // table is inserted with createContact; one already present
                                    // has its phones and emails replaced and its row updated with
                                    // updateContact.
                                    if (!mDatabaseHandler.isAlreadyExists("contacts", "cnt_cnt_id", contact_id)) {

                                        // The photo is saved before the display-name check below,
                                        // so a nameless contact still gets its image file.
                                        saveImageToInternalStorage(mContext, id);

                                        String nickName = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                        int starred = data.getInt(data.getColumnIndex(ContactsContract.Contacts.STARRED));

                                        // The creation time as text is stored with each phone and
                                        // email row and also turned into the key used to encrypt
                                        // their values. Every row written for this contact
                                        // therefore shares one timestamp and one key.
                                        String is_created = new Date().toString();
                                        String key = AESCryptography.getMd5(is_created);

                                        // A contact with no display name is skipped before any
                                        // phone, email or contact row is written.
                                        if (nickName == null)
                                            continue;

                                        // get phone info
                                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contact_id}, null);
                                        // Every phone row of this contact is read. After the loop,
                                        // number keeps the value from the last row, and the name
                                        // and address checks further down compare against it.
                                        if (pCur != null) {
                                            while (pCur.moveToNext()) {
                                                number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                if (number != null) {
                                                    // Spaces and hyphens are stripped before storing, so
                                                    // "555 010-9999" becomes "5550109999"; other
                                                    // characters such as + or brackets remain.
                                                    number = number.replaceAll(" |-", "");
                                                    // A number is written only when the phones table has
                                                    // no row matching its encrypted value. An empty
                                                    // string left after stripping is dropped by the
                                                    // inner check.
                                                    if (!mDatabaseHandler.isAlreadyExists("phones", "phn_number", AESCryptography.encrypt(key, number)) && number != null) {
                                                        try {
                                                            if (!number.equalsIgnoreCase("")) {
                                                                Phones phoneData = new Phones();
                                                                phoneData.setContact_id(contact_id);
                                                                phoneData.setNumber(AESCryptography.encrypt(key, number));
                                                                phoneData.setIsCreated(is_created);
                                                                mDatabaseHandler.createPhone(phoneData);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        pCur.close();

                                        //need to get emailIds for each contact
                                        Cursor emailCur = cr.query(
                                                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                                null,
                                                ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                                        + " = ?",
                                                new String[]{contact_id}, null);

                                        // Each email address of the contact is encrypted with the
                                        // same key. It is written unless an equal encrypted value
                                        // is already in the emails table or the address is null or
                                        // empty.
                                        if (emailCur != null) {
                                            while (emailCur.moveToNext()) {
                                                String emailId = emailCur
                                                        .getString(emailCur
                                                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                                                if (!mDatabaseHandler.isAlreadyExists("emails", "eml_email_id", AESCryptography.encrypt(key, emailId)) && emailId != null) {
                                                    try {
                                                        if (!emailId.equalsIgnoreCase("")) {
                                                            Emails emailData = new Emails();
                                                            emailData.setContact_id(contact_id);
                                                            emailData.setEmailId(AESCryptography.encrypt(key, emailId));
                                                            emailData.setIsCreated(is_created);
                                                            mDatabaseHandler.createEmail(emailData);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            emailCur.close();
                                        }

                                        //get address Info
                                        String addrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                                        // Address rows are filtered by contact and the postal MIME
                                        // type. When a contact has several, street, city and
                                        // postcode all come from the last row, so values are never
                                        // mixed across rows.
                                        String[] addrWhereParams = new String[]{contact_id,
                                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
                                        Cursor addrCur = getContentResolver().
                                                query(ContactsContract.Data.CONTENT_URI,
                                                        null, addrWhere, addrWhereParams, null);
                                        if (addrCur != null) {
                                            while (addrCur.moveToNext()) {
                                                street = addrCur.getString(
                                                        addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                                                city = addrCur.getString(
                                                        addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                                                zipcode = addrCur.getString(
                                                        addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                                            }
                                            addrCur.close();
                                        }

                                        // Get Company info
                                        String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                                        // Organization rows use the same filter with the
                                        // organization MIME type; only the first row supplies the
                                        // company and the job title.
                                        String[] orgWhereParams = new String[]{contact_id,
                                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

                                        Cursor orgCur = getContentResolver().
                                                query(ContactsContract.Data.CONTENT_URI,
                                                        null, orgWhere, orgWhereParams, null);
                                        if (orgCur != null) {
                                            if (orgCur.moveToFirst()) {
                                                company = orgCur.getString(
                                                        orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                                                designation = orgCur.getString(orgCur.getColumnIndex(
                                                        ContactsContract.CommonDataKinds.Organization.TITLE));
                                            }
                                            orgCur.close();
                                        }

                                        //Get birthday of contact
                                        final String[] columns = new String[]{ContactsContract.CommonDataKinds.Event.START_DATE,
                                                ContactsContract.CommonDataKinds.Event.TYPE,
                                                ContactsContract.Data.MIMETYPE};
                                        // Selects event rows of the birthday type and the event
                                        // MIME type for this contact. contact_id is written into
                                        // the SQL text rather than passed as an argument, which is
                                        // why selectionArgs stays null.
                                        String where = ContactsContract.CommonDataKinds.Event.TYPE + "="
                                                + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + " and "
                                                + ContactsContract.CommonDataKinds.Event.MIMETYPE + " = '"
                                                + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' and " +
                                                ContactsContract.CommonDataKinds.Event.CONTACT_ID + " = " + contact_id;
                                        String[] selectionArgs = null;
                                        Cursor birthdayCur = cr.query(ContactsContract.Data.CONTENT_URI, columns, where, selectionArgs, null);

                                        if (birthdayCur != null) {
                                            // When several birthday rows exist, the last one read
                                            // wins. A START_DATE that does not parse as yyyy-MM-dd
                                            // keeps its raw form, because the caught exception
                                            // leaves birthday as read.
                                            if (birthdayCur.getCount() > 0) {
                                                while (birthdayCur.moveToNext()) {
                                                    Log.e("BIRTHDATE", nickName);
                                                    birthday = birthdayCur.getString(birthdayCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                                                    Log.e("BIRTHDATE", "contact default birthday:" + birthday);
                                                    try {
                                                        Date date = providerBirthdayFormat.parse(birthday);
                                                        birthday = storedBirthdayFormat.format(date);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            birthdayCur.close();
                                        }


                                        // The display name is split at its first space: "Ana Maria
                                        // Lopez" gives the first name "Ana" and the last name
                                        // "Maria Lopez". A name with no space leaves both empty,
                                        // so neither is set and only the nick name carries the
                                        // name.
                                        String firstName = "";
                                        String lastName = "";
                                        if (nickName != null && nickName.contains(" ")) {
                                            firstName = nickName.substring(0, nickName.indexOf(" "));
                                            lastName = nickName.substring(nickName.indexOf(" ") + 1, nickName.length());
                                        }

                                        Contacts contactData = new Contacts();
                                        contactData.setContact_id(contact_id);

                                        try {
                                            // A name is set only when it is non-null, non-empty
                                            // and not equal, ignoring case, to the last phone
                                            // number read. equalsIgnoreCase(null) is false, so a
                                            // contact with no phone number passes every non-null
                                            // field.
                                            if (firstName != null && !firstName.equalsIgnoreCase("") && !firstName.equalsIgnoreCase(number)) {
                                                contactData.setFirstName(firstName);
                                            }
                                            if (lastName != null && !lastName.equalsIgnoreCase("") && !lastName.equalsIgnoreCase(number)) {
                                                contactData.setLastName(lastName);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Address, company, job title and birthday follow the same
                                        // rule without the empty-string test, so an empty city is
                                        // still stored.
                                        if (city != null && !city.equalsIgnoreCase(number)) {
                                            contactData.setCity(city);
                                        }
                                        if (street != null && !street.equalsIgnoreCase(number)) {
                                            contactData.setStreet(street);
                                        }
                                        if (zipcode != null && !zipcode.equalsIgnoreCase(number)) {
                                            contactData.setZipCode(zipcode);
                                        }
                                        if (company != null && !company.equalsIgnoreCase(number)) {
                                            contactData.setCompany(company);
                                        }
                                        if (designation != null && !designation.equalsIgnoreCase(number)) {
                                            contactData.setDesignation(designation);
                                        }
                                        if (birthday != null && !birthday.equalsIgnoreCase(number)) {
                                            contactData.setBirthDate(birthday);
                                        }

                                        // nickName cannot be null here because of the earlier
                                        // continue. The new row is therefore always inserted, with
                                        // the display name and the provider's starred flag.
                                        if (nickName != null) {
                                            contactData.setNickName(nickName);
                                            contactData.setIsFavorite(starred);
                                            mDatabaseHandler.createContact(contactData);
                                        }
                                    } else {
                                        // For an existing contact, the photo file is written again
                                        // under the same name and replaces any earlier image.
                                        saveImageToInternalStorage(mContext, id);

                                        String nickName = data.getString(data.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                        int starred = data.getInt(data.getColumnIndex(ContactsContract.Contacts.STARRED));
                                        // A fresh creation time and key are made for this run, so
                                        // the phone and email rows rewritten below all carry the
                                        // new timestamp.
                                        String is_created = new Date().toString();
                                        String key = AESCryptography.getMd5(is_created);

                                        // get phone info
                                        Cursor pCur = cr.query(
                                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                null,
                                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                        + " = ?",
                                                new String[]{contact_id}, null);

                                        // The contact's old phone rows are deleted before new ones
                                        // are inserted, so numbers removed on the device disappear
                                        // locally. A number whose encrypted value is still found
                                        // in the phones table is then skipped.
                                        mDatabaseHandler.deletePhone(contact_id);

                                        if (pCur != null) {
                                            while (pCur.moveToNext()) {
                                                number = pCur
                                                        .getString(pCur
                                                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                if (number == null) {
                                                    continue;
                                                }
                                                number = number.replaceAll(" |-", "");
                                                if (!mDatabaseHandler.isAlreadyExists("phones", "phn_number", AESCryptography.encrypt(key, number)) && number != null) {
                                                    try {
                                                        if (!number.equalsIgnoreCase("")) {
                                                            Phones phoneData = new Phones();
                                                            phoneData.setContact_id(contact_id);
                                                            phoneData.setNumber(AESCryptography.encrypt(key, number));
                                                            phoneData.setIsCreated(is_created);
                                                            mDatabaseHandler.createPhone(phoneData);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            pCur.close();
                                        }

                                        final String[] columns = new String[]{ContactsContract.CommonDataKinds.Event.START_DATE,
                                                ContactsContract.CommonDataKinds.Event.TYPE,
                                                ContactsContract.Data.MIMETYPE};
                                        String where = ContactsContract.CommonDataKinds.Event.TYPE + "="
                                                + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY + " and "
                                                + ContactsContract.CommonDataKinds.Event.MIMETYPE + " = '"
                                                + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "' and " +
                                                ContactsContract.CommonDataKinds.Event.CONTACT_ID + " = " + contact_id;
                                        String[] selectionArgs = null;
                                        String sortOrder = ContactsContract.Contacts.DISPLAY_NAME;
                                        // As for new contacts, a yyyy-MM-dd birthday is stored as
                                        // dd MMMM; the last birthday row wins.
                                        Cursor birthdayCur = cr.query(ContactsContract.Data.CONTENT_URI, columns, where, selectionArgs, sortOrder);
                                        // Sorting by display name has no effect on which row wins,
                                        // since every row here belongs to the one contact.
                                        if (birthdayCur != null) {
                                            if (birthdayCur.getCount() > 0) {
                                                while (birthdayCur.moveToNext()) {
                                                    birthday = birthdayCur.getString(birthdayCur.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
                                                    try {
                                                        birthday = storedBirthdayFormat.format(providerBirthdayFormat.parse(birthday));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            birthdayCur.close();
                                        }

                                        //need to get emailIds for each contact
                                        Cursor emailCur = cr.query(
                                                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                                null,
                                                ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                                        + " = ?",
                                                new String[]{contact_id}, null);

                                        // Emails are cleared and rewritten the same way as phones:
                                        // deleting comes before inserting, so addresses removed on
                                        // the device do not survive.
                                        mDatabaseHandler.deleteEmail(contact_id);
                                        if (emailCur != null) {
                                            while (emailCur.moveToNext()) {
                                                String emailId = emailCur
                                                        .getString(emailCur
                                                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));

                                                if (!mDatabaseHandler.isAlreadyExists("emails", "eml_email_id", AESCryptography.encrypt(key, emailId)) && emailId != null) {
                                                    try {
                                                        if (!emailId.equalsIgnoreCase("")) {
                                                            Emails emailData = new Emails();
                                                            emailData.setContact_id(contact_id);
                                                            emailData.setEmailId(AESCryptography.encrypt(key, emailId));
                                                            emailData.setIsCreated(is_created);
                                                            mDatabaseHandler.createEmail(emailData);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            emailCur.close();
                                        }

                                        //get address Info
                                        String addrWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                                        // Address and organization are read exactly as on the
                                        // insert path: the last postal row and the first
                                        // organization row.
                                        String[] addrWhereParams = new String[]{contact_id,
                                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
                                        Cursor addrCur = getContentResolver().
                                                query(ContactsContract.Data.CONTENT_URI,
                                                        null, addrWhere, addrWhereParams, null);
                                        if (addrCur != null) {
                                            while (addrCur.moveToNext()) {
                                                street = addrCur.getString(
                                                        addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                                                city = addrCur.getString(
                                                        addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                                                zipcode = addrCur.getString(
                                                        addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                                            }
                                            addrCur.close();
                                        }

                                        // Get Company info
                                        String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                                        String[] orgWhereParams = new String[]{contact_id,
                                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

                                        Cursor orgCur = getContentResolver().
                                                query(ContactsContract.Data.CONTENT_URI,
                                                        null, orgWhere, orgWhereParams, null);
                                        if (orgCur != null) {
                                            if (orgCur.moveToFirst()) {
                                                company = orgCur.getString(
                                                        orgCur.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                                                designation = orgCur.getString(orgCur.getColumnIndex(
                                                        ContactsContract.CommonDataKinds.Organization.TITLE));
                                            }
                                            orgCur.close();
                                        }

                                        // The name split and the field filters match the insert
                                        // path. The comparisons use number as left by this
                                        // contact's phone loop.
                                        String firstName = "";
                                        String lastName = "";
                                        if (nickName != null && nickName.contains(" ")) {
                                            firstName = nickName.substring(0, nickName.indexOf(" "));
                                            lastName = nickName.substring(nickName.indexOf(" ") + 1, nickName.length());
                                        }

                                        Contacts contactData = new Contacts();
                                        contactData.setContact_id(contact_id);

                                        try {
                                            if (firstName != null && !firstName.equalsIgnoreCase("") && !firstName.equalsIgnoreCase(number)) {
                                                contactData.setFirstName(firstName);
                                            }
                                            if (lastName != null && !lastName.equalsIgnoreCase("") && !lastName.equalsIgnoreCase(number)) {
                                                contactData.setLastName(lastName);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (city != null && !city.equalsIgnoreCase(number)) {
                                            contactData.setCity(city);
                                        }
                                        if (street != null && !street.equalsIgnoreCase(number)) {
                                            contactData.setStreet(street);
                                        }
                                        if (zipcode != null && !zipcode.equalsIgnoreCase(number)) {
                                            contactData.setZipCode(zipcode);
                                        }
                                        if (company != null && !company.equalsIgnoreCase(number)) {
                                            contactData.setCompany(company);
                                        }
                                        if (designation != null && !designation.equalsIgnoreCase(number)) {
                                            contactData.setDesignation(designation);
                                        }
                                        if (birthday != null && !birthday.equalsIgnoreCase(number)) {
                                            contactData.setBirthDate(birthday);
                                        }

                                        if (nickName != null) {
                                            contactData.setNickName(nickName);
                                            contactData.setIsFavorite(starred);
                                            // updateContact receives a freshly built Contacts
                                            // object. Fields that failed the filters are simply
                                            // not set on the object passed.
                                            mDatabaseHandler.updateContact(contactData);
                                        } else {
                                            // an existing contact without a display name is not
                                            // updated; the loop goes on with the next contact
                                            continue;
                                        }
                                    }
                                }

                                // The flag read here comes from the app's default shared
                                // preferences. It is false only until a sync has first reached
                                // this point.
                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

                                if (!preferences.getBoolean(Preferences.SYNCED_CONTACT, false)) {

                                    // Group creation runs only on that first sync, and the
                                    // existence check keeps a name from being inserted twice.
                                    for (int i = 0; i < groupList.length; i++) {
                                        if (!mDatabaseHandler.isAlreadyExists("groups", "grp_name", groupList[i])) {
                                            mDatabaseHandler.createGroup(groupList[i]);
                                        }
                                    }
                                }
                                // The flag and the highest contact id are written together and
                                // committed synchronously on this worker thread, before any result
                                // notice is shown.
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean(Preferences.SYNCED_CONTACT, true);
                                editor.putLong(Preferences.MAX_CONTACT_ID, maxContactId);
                                editor.commit();

                                // An empty contacts table still counts as a completed sync: the
                                // preferences above are written, and then the "no contact" notice
                                // is shown.
                                if (contactCursorCount == 0) {
                                    NotificationBuilder notification = new NotificationBuilder(mContext, ActivitySplashScreen.class, R.drawable.notification_icon, "Contact Sync", "No Contact to sync.", NotificationBuilder.IMPORT_ID);
                                    notification.showNotification();
                                    // Toasts are posted to the main looper because this worker
                                    // thread has no Looper of its own.
                                    Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "No Contact to sync.", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {
                                    // The completion notice is built through NotificationBuilder
                                    // with IMPORT_ID and opens ActivitySplashScreen when tapped.
                                    NotificationBuilder notification = new NotificationBuilder(mContext, ActivitySplashScreen.class, R.drawable.notification_icon, "Contact Sync", "Contact synced completed.", NotificationBuilder.IMPORT_ID);
                                    notification.showNotification();
                                }
                            } catch (Exception e) {
                                // On failure, an exception from inside the contact loop leaves
                                // SYNCED_CONTACT and MAX_CONTACT_ID at their earlier values, so a
                                // first sync that fails will create the groups on a later run.
                                e.printStackTrace();
                                NotificationBuilder notification = new NotificationBuilder(mContext, ActivitySplashScreen.class, R.drawable.notification_icon, "Contact Sync", "Contact sync failed.", NotificationBuilder.IMPORT_ID);
                                notification.showNotification();
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), "Contact sync failed.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        // The main contacts cursor is closed on every path, once the loop is done.
                        data.close();
                    }
                    // Sent after the success, failure and null-cursor paths alike, so a listening
                    // screen can close. stopSelf then ends the service along with its foreground
                    // notification.
                    mContext.sendBroadcast(new Intent("finish_when_sync_completed"));
                    stopSelf();
                }
            };

            // The sync runs on a plain thread so onStartCommand returns promptly on the main
            // thread. A second start action during a sync starts another thread, which shares
            // maxContactId and contactCursorCount with the first.
            Thread t = new Thread(r);
            t.start();

        } else if (intent != null && intent.getAction().equals(Config.STOPFOREGROUND_ACTION)) {
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            // Passing true removes the ongoing notification as the service leaves the foreground.
            stopForeground(true);
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed. The null intent
        // such a restart can deliver matches neither branch.
        return START_STICKY;
    }


    /**
     * onDestroy only logs; a sync thread that is still running is not stopped by it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "In onDestroy");
    }

    /**
     * Saves a contact's photo as "<id>.png" in app-private files. It returns that name whether or
     * not a photo existed, so the result does not tell a caller whether a file was written.
     */
    public String saveImageToInternalStorage(Context context, long contact_id) {
        String imageName = contact_id + ".png";
        Uri my_contact_Uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact_id);
        // This first stream is used only to check that a photo exists and is closed; the photo
        // directory URI below is then opened and decoded.
        InputStream iStr = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), my_contact_Uri);
        // openContactPhotoInputStream returns null for a contact without a photo, and in that case
        // nothing is written.
        if (iStr != null) {
            my_contact_Uri = Uri.withAppendedPath(my_contact_Uri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            if (my_contact_Uri != null) {
                // Any failure in opening, decoding, compressing or writing is printed and
                // swallowed, so one bad photo never stops the sync. A stream that fails to decode
                // gives a null bitmap, and the resulting exception also ends up here.
                try {
                    iStr.close();
                    iStr = this.getContentResolver().openInputStream(my_contact_Uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(iStr);
                    FileOutputStream openFileOutput = openFileOutput(imageName, MODE_PRIVATE);
                    // The bitmap is compressed at quality 100 into the file, which openFileOutput
                    // in MODE_PRIVATE creates or truncates.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, openFileOutput);
                    openFileOutput.close();
                    if (iStr != null) {
                        iStr.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return imageName;
    }
}
