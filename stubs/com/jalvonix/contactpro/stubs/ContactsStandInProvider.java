// Stand-in for the device's contacts provider (authority "com.android.contacts",
// android.provider.ContactsContract), which Robolectric does not ship. Register it in a test with
// Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsStandInProvider.AUTHORITY).
package com.jalvonix.contactpro.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Raw contacts and their data rows, written the way an app writes the real provider: insert a
 * raw contact (RawContacts.CONTENT_URI), then Data rows naming its raw_contact_id and mimetype.
 * Each raw contact forms its own aggregate contact with the same id.
 *
 * <p>Readable URIs: Contacts.CONTENT_URI (and /#), Data.CONTENT_URI (and /#),
 * Phone.CONTENT_URI, Email.CONTENT_URI, StructuredPostal.CONTENT_URI (and /#),
 * RawContacts.CONTENT_URI (and /#, /#/data), contacts/#/data and contacts/#/photo. Data-based
 * URIs expose the generic data1..data15 columns under which the contract's kind-specific names
 * live (Phone.NUMBER and Email.ADDRESS are data1, Event.START_DATE data1 and Event.TYPE data2,
 * StructuredPostal.STREET data4 ...), plus contact_id, display_name and starred of the contact.
 *
 * <p>A contact's display_name comes, as on a device, from its structured name, else nickname,
 * else company, else phone number, else email. Photos come only from Photo data rows, so with none
 * stored contacts/#/photo is empty and Contacts.openContactPhotoInputStream returns null; with one,
 * contacts/#/photo is also opened as a stream of its bytes (ContentResolver.openInputStream).
 */
public class ContactsStandInProvider extends SqliteStandInProvider {

    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_ID_DATA = 3;
    private static final int CONTACTS_ID_PHOTO = 4;
    private static final int RAW_CONTACTS = 10;
    private static final int RAW_CONTACTS_ID = 11;
    private static final int RAW_CONTACTS_ID_DATA = 12;
    private static final int DATA = 20;
    private static final int DATA_ID = 21;
    private static final int PHONES = 22;
    private static final int PHONES_ID = 23;
    private static final int EMAILS = 24;
    private static final int EMAILS_ID = 25;
    private static final int POSTALS = 26;
    private static final int POSTALS_ID = 27;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "contacts/#/data", CONTACTS_ID_DATA);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#/data", RAW_CONTACTS_ID_DATA);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/phones/#", PHONES_ID);
        MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(AUTHORITY, "data/emails/#", EMAILS_ID);
        MATCHER.addURI(AUTHORITY, "data/postals", POSTALS);
        MATCHER.addURI(AUTHORITY, "data/postals/#", POSTALS_ID);
    }

    private static final String RAW = "raw_contacts";
    private static final String DATA_TABLE = "data";
    private static final String CONTACTS_VIEW = "view_contacts";
    private static final String DATA_VIEW = "view_data";

    /** Contact columns repeated on every data row. */
    private static final String[] CONTACT_COLUMNS_ON_DATA = {
            "display_name", "display_name_alt", "display_name_source", "starred", "has_phone_number",
            "lookup", "photo_id", "photo_uri", "photo_thumb_uri", "in_visible_group",
            "times_contacted", "last_time_contacted", "custom_ringtone", "send_to_voicemail"};

    @Override
    protected void createSchema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE raw_contacts ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "contact_id INTEGER, "
                + "account_name TEXT, "
                + "account_type TEXT, "
                + "sourceid TEXT, "
                + "starred INTEGER NOT NULL DEFAULT 0, "
                + "deleted INTEGER NOT NULL DEFAULT 0, "
                + "times_contacted INTEGER NOT NULL DEFAULT 0, "
                + "last_time_contacted INTEGER, "
                + "custom_ringtone TEXT, "
                + "send_to_voicemail INTEGER NOT NULL DEFAULT 0, "
                + "version INTEGER NOT NULL DEFAULT 1, "
                + "dirty INTEGER NOT NULL DEFAULT 1, "
                + "display_name TEXT, "
                + "display_name_source INTEGER NOT NULL DEFAULT 0)");

        StringBuilder data = new StringBuilder("CREATE TABLE data ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "raw_contact_id INTEGER NOT NULL, "
                + "mimetype TEXT NOT NULL, "
                + "is_primary INTEGER NOT NULL DEFAULT 0, "
                + "is_super_primary INTEGER NOT NULL DEFAULT 0, "
                + "is_read_only INTEGER NOT NULL DEFAULT 0, "
                + "data_version INTEGER NOT NULL DEFAULT 0");
        for (int i = 1; i <= 14; i++) {
            data.append(", data").append(i).append(" TEXT");
        }
        data.append(", data15 BLOB");
        for (int i = 1; i <= 4; i++) {
            data.append(", data_sync").append(i).append(" TEXT");
        }
        db.execSQL(data.append(")").toString());

        // The Photo row's bytes are served unchanged, and photo_thumb_uri names the same
        // contacts/#/photo URI as photo_uri. The platform provider instead scales a thumbnail into
        // data15 and may keep a larger display photo in a file named by photo_file_id, which is
        // always NULL here.
        String photoId = "(SELECT p._id FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '"
                + Photo.CONTENT_ITEM_TYPE + "' AND p.data15 IS NOT NULL ORDER BY p.is_primary DESC, p._id LIMIT 1)";
        // display_name_alt is the same string as display_name here, while the platform provider
        // puts a structured name in family-name-first order there. The lookup key is just the
        // contact id as text, where the platform builds an opaque key that survives
        // re-aggregation. in_visible_group is always 1 here instead of following group visibility.
        db.execSQL("CREATE VIEW view_contacts AS SELECT "
                + "r._id AS _id, "
                + "r.display_name AS display_name, "
                + "r.display_name AS display_name_alt, "
                + "r.display_name_source AS display_name_source, "
                + "r.display_name AS sort_key, "
                + "r.starred AS starred, "
                + "(EXISTS (SELECT 1 FROM data ph WHERE ph.raw_contact_id = r._id AND ph.mimetype = '"
                + Phone.CONTENT_ITEM_TYPE + "')) AS has_phone_number, "
                + "CAST(r._id AS TEXT) AS lookup, "
                + "r._id AS name_raw_contact_id, "
                + photoId + " AS photo_id, "
                + "NULL AS photo_file_id, "
                + "CASE WHEN " + photoId + " IS NULL THEN NULL ELSE 'content://" + AUTHORITY
                + "/contacts/' || r._id || '/photo' END AS photo_uri, "
                + "CASE WHEN " + photoId + " IS NULL THEN NULL ELSE 'content://" + AUTHORITY
                + "/contacts/' || r._id || '/photo' END AS photo_thumb_uri, "
                + "1 AS in_visible_group, "
                + "1 AS in_default_directory, "
                + "r.times_contacted AS times_contacted, "
                + "r.last_time_contacted AS last_time_contacted, "
                + "r.custom_ringtone AS custom_ringtone, "
                + "r.send_to_voicemail AS send_to_voicemail "
                + "FROM raw_contacts r WHERE r.deleted = 0");

        StringBuilder view = new StringBuilder("CREATE VIEW view_data AS SELECT "
                + "d._id AS _id, d.raw_contact_id AS raw_contact_id, r.contact_id AS contact_id, "
                + "d.mimetype AS mimetype, d.is_primary AS is_primary, "
                + "d.is_super_primary AS is_super_primary, d.is_read_only AS is_read_only, "
                + "d.data_version AS data_version, "
                + "r.account_name AS account_name, r.account_type AS account_type, r.sourceid AS sourceid");
        for (int i = 1; i <= 15; i++) {
            view.append(", d.data").append(i).append(" AS data").append(i);
        }
        for (int i = 1; i <= 4; i++) {
            view.append(", d.data_sync").append(i).append(" AS data_sync").append(i);
        }
        for (String column : CONTACT_COLUMNS_ON_DATA) {
            view.append(", c.").append(column).append(" AS ").append(column);
        }
        view.append(" FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                + " JOIN view_contacts c ON c._id = r.contact_id");
        db.execSQL(view.toString());
    }

    /** Where a URI reads from and which rows of it it names. */
    private static final class Scope {
        final String table;
        final String source;
        final String where;
        final String[] args;
        final String mimetype;

        Scope(String table, String source, String where, String[] args, String mimetype) {
            this.table = table;
            this.source = source;
            this.where = where;
            this.args = args;
            this.mimetype = mimetype;
        }
    }

    private static Scope scope(Uri uri) {
        String id = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : null;
        String last = uri.getLastPathSegment();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return new Scope(RAW, CONTACTS_VIEW, null, null, null);
            case CONTACTS_ID:
                return new Scope(RAW, CONTACTS_VIEW, "_id = ?", new String[]{id}, null);
            case CONTACTS_ID_DATA:
                return new Scope(DATA_TABLE, DATA_VIEW, "contact_id = ?", new String[]{id}, null);
            case CONTACTS_ID_PHOTO:
                return new Scope(DATA_TABLE, DATA_VIEW, "contact_id = ? AND _id = (SELECT photo_id FROM "
                        + CONTACTS_VIEW + " WHERE _id = ?)", new String[]{id, id}, Photo.CONTENT_ITEM_TYPE);
            case RAW_CONTACTS:
                return new Scope(RAW, RAW, "deleted = 0", null, null);
            case RAW_CONTACTS_ID:
                return new Scope(RAW, RAW, "deleted = 0 AND _id = ?", new String[]{id}, null);
            case RAW_CONTACTS_ID_DATA:
                return new Scope(DATA_TABLE, DATA_VIEW, "raw_contact_id = ?", new String[]{id}, null);
            case DATA:
                return new Scope(DATA_TABLE, DATA_VIEW, null, null, null);
            case DATA_ID:
                return new Scope(DATA_TABLE, DATA_VIEW, "_id = ?", new String[]{last}, null);
            case PHONES:
                return kind(Phone.CONTENT_ITEM_TYPE, null);
            case PHONES_ID:
                return kind(Phone.CONTENT_ITEM_TYPE, last);
            case EMAILS:
                return kind(Email.CONTENT_ITEM_TYPE, null);
            case EMAILS_ID:
                return kind(Email.CONTENT_ITEM_TYPE, last);
            case POSTALS:
                return kind(StructuredPostal.CONTENT_ITEM_TYPE, null);
            case POSTALS_ID:
                return kind(StructuredPostal.CONTENT_ITEM_TYPE, last);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Data rows of one MIME type, optionally one row by id. */
    private static Scope kind(String mimetype, String id) {
        if (id == null) {
            return new Scope(DATA_TABLE, DATA_VIEW, "mimetype = ?", new String[]{mimetype}, mimetype);
        }
        return new Scope(DATA_TABLE, DATA_VIEW, "mimetype = ? AND _id = ?", new String[]{mimetype, id}, mimetype);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Scope s = scope(uri);
        if (MATCHER.match(uri) == CONTACTS_ID_PHOTO && projection == null) {
            projection = new String[]{Photo.PHOTO};
        }
        return select(uri, s.source, projection, s.where, s.args, selection, selectionArgs, sortOrder, "_id");
    }

    /** Serves the bytes of a contact's Photo data row for contacts/#/photo, as a device does. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != CONTACTS_ID_PHOTO) {
            return super.openFile(uri, mode);
        }
        byte[] photo = null;
        Cursor c = query(uri, new String[]{Photo.PHOTO}, null, null, null);
        try {
            if (c.moveToFirst()) {
                photo = c.getBlob(0);
            }
        } finally {
            c.close();
        }
        if (photo == null) {
            throw new FileNotFoundException("No photo for " + uri);
        }
        try {
            File file = File.createTempFile("photo", null, getContext().getCacheDir());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(photo);
            } finally {
                out.close();
            }
            ParcelFileDescriptor stream = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return stream;
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        int match = MATCHER.match(uri);
        Uri result;
        switch (match) {
            case RAW_CONTACTS: {
                row.remove(RawContacts._ID);
                row.remove(RawContacts.CONTACT_ID);
                row.remove(RawContacts.DISPLAY_NAME_PRIMARY);
                long id = insertRow(RAW, row);
                // The platform provider aggregates raw contacts whose names, phones or emails
                // match into one contact. Here contact_id is always the raw contact's own id, so
                // two raw contacts for the same person stay two contacts.
                db().execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
                result = ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
                break;
            }
            case RAW_CONTACTS_ID_DATA:
                row.put(Data.RAW_CONTACT_ID, Long.parseLong(uri.getPathSegments().get(1)));
                result = insertData(row);
                break;
            case DATA:
            case PHONES:
            case EMAILS:
            case POSTALS:
                if (match != DATA) {
                    row.put(Data.MIMETYPE, scope(uri).mimetype);
                }
                result = insertData(row);
                break;
            default:
                throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        refreshDisplayNames();
        notifyChange(Contacts.CONTENT_URI);
        notifyChange(Data.CONTENT_URI);
        notifyChange(RawContacts.CONTENT_URI);
        return result;
    }

    private Uri insertData(ContentValues row) {
        Long rawId = row.getAsLong(Data.RAW_CONTACT_ID);
        String mimetype = row.getAsString(Data.MIMETYPE);
        if (rawId == null || mimetype == null) {
            throw new IllegalArgumentException("Data rows need raw_contact_id and mimetype");
        }
        if (longForQuery("SELECT COUNT(*) FROM raw_contacts WHERE _id = ?",
                new String[]{String.valueOf(rawId)}, 0) == 0) {
            throw new IllegalArgumentException("No raw contact " + rawId);
        }
        row.remove(Data._ID);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype)) {
            completeStructuredName(row);
        }
        long id = insertRow(DATA_TABLE, row);
        return ContentUris.withAppendedId(Data.CONTENT_URI, id);
    }

    /**
     * As on a device, a name given only in parts gets its display name, and a name given only as
     * a display name is split at its first space into given and family name.
     */
    private static void completeStructuredName(ContentValues row) {
        String display = row.getAsString(StructuredName.DISPLAY_NAME);
        String given = row.getAsString(StructuredName.GIVEN_NAME);
        String family = row.getAsString(StructuredName.FAMILY_NAME);
        if (isEmpty(display)) {
            String joined = join(row.getAsString(StructuredName.PREFIX), given,
                    row.getAsString(StructuredName.MIDDLE_NAME), family, row.getAsString(StructuredName.SUFFIX));
            if (!joined.isEmpty()) {
                row.put(StructuredName.DISPLAY_NAME, joined);
            }
        } else if (isEmpty(given) && isEmpty(family)) {
            // The platform provider's name splitter also recognises prefixes, middle names and
            // suffixes. Here only the first space counts: "Dr. Ann Lee" gives given name "Dr." and
            // family name "Ann Lee".
            String trimmed = display.trim();
            int space = trimmed.indexOf(' ');
            if (space < 0) {
                row.put(StructuredName.GIVEN_NAME, trimmed);
            } else {
                row.put(StructuredName.GIVEN_NAME, trimmed.substring(0, space));
                row.put(StructuredName.FAMILY_NAME, trimmed.substring(space + 1).trim());
            }
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String join(String... parts) {
        StringBuilder b = new StringBuilder();
        for (String part : parts) {
            if (!isEmpty(part)) {
                if (b.length() > 0) {
                    b.append(' ');
                }
                b.append(part.trim());
            }
        }
        return b.toString();
    }

    /** Kinds that can name a contact, strongest first, with their DisplayNameSources value. */
    private static final String[] NAME_KINDS = {StructuredName.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE,
            Organization.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE};
    private static final int[] NAME_SOURCES = {ContactsContract.DisplayNameSources.STRUCTURED_NAME,
            ContactsContract.DisplayNameSources.NICKNAME, ContactsContract.DisplayNameSources.ORGANIZATION,
            ContactsContract.DisplayNameSources.PHONE, ContactsContract.DisplayNameSources.EMAIL};

    /** Recomputes every raw contact's display name from its current data rows. */
    private void refreshDisplayNames() {
        List<Long> ids = new ArrayList<Long>();
        Cursor raw = db().rawQuery("SELECT _id FROM raw_contacts", null);
        try {
            while (raw.moveToNext()) {
                ids.add(raw.getLong(0));
            }
        } finally {
            raw.close();
        }
        for (Long id : ids) {
            String name = null;
            int source = ContactsContract.DisplayNameSources.UNDEFINED;
            for (int k = 0; k < NAME_KINDS.length && name == null; k++) {
                Cursor c = db().rawQuery("SELECT data1, data4 FROM data WHERE raw_contact_id = ? AND mimetype = ?"
                                + " ORDER BY is_super_primary DESC, is_primary DESC, _id",
                        new String[]{String.valueOf(id), NAME_KINDS[k]});
                try {
                    while (c.moveToNext() && name == null) {
                        String value = c.getString(0);
                        // An organization with no company is named by its title (data4).
                        if (isEmpty(value) && Organization.CONTENT_ITEM_TYPE.equals(NAME_KINDS[k])) {
                            value = c.getString(1);
                        }
                        if (!isEmpty(value)) {
                            name = value.trim();
                            source = NAME_SOURCES[k];
                        }
                    }
                } finally {
                    c.close();
                }
            }
            ContentValues update = new ContentValues();
            update.put(RawContacts.DISPLAY_NAME_PRIMARY, name);
            update.put(RawContacts.DISPLAY_NAME_SOURCE, source);
            db().update(RAW, update, "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Scope s = scope(uri);
        int count;
        if (RAW.equals(s.table)) {
            // Deleting a contact or raw contact takes its data rows with it.
            List<String> ids = new ArrayList<String>();
            Cursor c = select(uri, s.source, new String[]{"_id"}, s.where, s.args, selection, selectionArgs, null, "_id");
            try {
                while (c.moveToNext()) {
                    ids.add(c.getString(0));
                }
            } finally {
                c.close();
            }
            for (String id : ids) {
                db().delete(DATA_TABLE, "raw_contact_id = ?", new String[]{id});
                db().delete(RAW, "_id = ?", new String[]{id});
            }
            count = ids.size();
        } else {
            count = deleteRows(s.table, s.source, s.where, s.args, selection, selectionArgs);
        }
        if (count > 0) {
            refreshDisplayNames();
            notifyChange(Contacts.CONTENT_URI);
            notifyChange(Data.CONTENT_URI);
            notifyChange(RawContacts.CONTENT_URI);
        }
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Scope s = scope(uri);
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        row.remove("_id");
        if (RAW.equals(s.table)) {
            // The contact id and display name are the provider's to set.
            row.remove(RawContacts.CONTACT_ID);
            row.remove(RawContacts.DISPLAY_NAME_PRIMARY);
        } else {
            row.remove(Data.RAW_CONTACT_ID);
        }
        // On an update, version and dirty keep whatever they held before. The platform provider
        // raises version and sets dirty on each change made by a caller that is not a sync
        // adapter, so code that watches version for edits sees none here.
        int count = updateRows(s.table, s.source, row, s.where, s.args, selection, selectionArgs);
        if (count > 0) {
            refreshDisplayNames();
            notifyChange(Contacts.CONTENT_URI);
            notifyChange(Data.CONTENT_URI);
            notifyChange(RawContacts.CONTENT_URI);
        }
        return count;
    }
}
