// Stand-in for the device's SMS provider (authority "sms", android.provider.Telephony.Sms), which
// Robolectric does not ship. Register it in a test with
// Robolectric.setupContentProvider(SmsStandInProvider.class, SmsStandInProvider.AUTHORITY).
package com.jalvonix.contactpro.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

/**
 * One "sms" table, viewed through the message boxes: content://sms (all), content://sms/#,
 * content://sms/inbox[/#] (type 1), sent[/#] (2), draft[/#] (3), outbox[/#] (4), and
 * content://sms/conversations/# (the messages of one thread). Inserting into a box sets the
 * row's type; a missing date is "now"; a missing thread_id is shared by messages to the same
 * address. Queries default to "date DESC", newest first, as on a device.
 */
public class SmsStandInProvider extends SqliteStandInProvider {

    public static final String AUTHORITY = "sms";

    private static final String TABLE = "sms";
    private static final String DEFAULT_SORT = "date DESC";

    private static final int ALL = 1;
    private static final int ALL_ID = 2;
    private static final int BOX = 3;
    private static final int BOX_ID = 4;
    private static final int THREAD = 5;

    private static final String[] BOXES = {"inbox", "sent", "draft", "outbox"};
    private static final int[] BOX_TYPES = {
            Telephony.Sms.MESSAGE_TYPE_INBOX, Telephony.Sms.MESSAGE_TYPE_SENT,
            Telephony.Sms.MESSAGE_TYPE_DRAFT, Telephony.Sms.MESSAGE_TYPE_OUTBOX};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, null, ALL);
        MATCHER.addURI(AUTHORITY, "#", ALL_ID);
        for (String box : BOXES) {
            MATCHER.addURI(AUTHORITY, box, BOX);
            MATCHER.addURI(AUTHORITY, box + "/#", BOX_ID);
        }
        MATCHER.addURI(AUTHORITY, "conversations/#", THREAD);
    }

    @Override
    protected void createSchema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sms ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "thread_id INTEGER, "
                + "address TEXT, "
                + "person INTEGER, "
                + "date INTEGER, "
                + "date_sent INTEGER DEFAULT 0, "
                + "protocol INTEGER, "
                + "read INTEGER DEFAULT 0, "
                + "status INTEGER DEFAULT -1, "
                + "type INTEGER, "
                + "reply_path_present INTEGER, "
                + "subject TEXT, "
                + "body TEXT, "
                + "service_center TEXT, "
                + "locked INTEGER DEFAULT 0, "
                + "error_code INTEGER DEFAULT 0, "
                + "seen INTEGER DEFAULT 0)");
    }

    /** The message type of the box named by the URI's first segment, or -1 for none. */
    private static int boxType(Uri uri) {
        String first = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        for (int i = 0; i < BOXES.length; i++) {
            if (BOXES[i].equals(first)) {
                return BOX_TYPES[i];
            }
        }
        return -1;
    }

    /** The fixed condition for a URI, with its arguments in the second slot. */
    private static Object[] scope(Uri uri) {
        switch (MATCHER.match(uri)) {
            case ALL:
                return new Object[]{null, null};
            case ALL_ID:
                return new Object[]{"_id = ?", idArg(uri)};
            case BOX:
                return new Object[]{"type = ?", new String[]{String.valueOf(boxType(uri))}};
            case BOX_ID:
                return new Object[]{"type = ? AND _id = ?",
                        new String[]{String.valueOf(boxType(uri)), uri.getLastPathSegment()}};
            case THREAD:
                return new Object[]{"thread_id = ?", idArg(uri)};
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Object[] s = scope(uri);
        return select(uri, TABLE, projection, (String) s[0], (String[]) s[1], selection, selectionArgs,
                sortOrder, DEFAULT_SORT);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != ALL && match != BOX) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        if (match == BOX) {
            row.put(Telephony.Sms.TYPE, boxType(uri));
        } else if (!row.containsKey(Telephony.Sms.TYPE)) {
            row.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
        }
        if (!row.containsKey(Telephony.Sms.DATE)) {
            row.put(Telephony.Sms.DATE, System.currentTimeMillis());
        }
        if (!row.containsKey(Telephony.Sms.THREAD_ID)) {
            row.put(Telephony.Sms.THREAD_ID, threadIdFor(row.getAsString(Telephony.Sms.ADDRESS)));
        }
        long id = insertRow(TABLE, row);
        Uri inserted = ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, id);
        notifyChange(Telephony.Sms.CONTENT_URI);
        return inserted;
    }

    /** The thread of earlier messages with this address, or a new thread id. */
    private long threadIdFor(String address) {
        if (address != null) {
            long existing = longForQuery("SELECT thread_id FROM sms WHERE address = ? AND thread_id IS NOT NULL LIMIT 1",
                    new String[]{address}, -1);
            if (existing != -1) {
                return existing;
            }
        }
        return longForQuery("SELECT MAX(thread_id) FROM sms", null, 0) + 1;
    }

    /**
     * Unlike the device, delete and update here check no permission and are not limited to the
     * default SMS app.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        Object[] s = scope(uri);
        int count = deleteRows(TABLE, TABLE, (String) s[0], (String[]) s[1], selection, selectionArgs);
        if (count > 0) {
            notifyChange(Telephony.Sms.CONTENT_URI);
        }
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Object[] s = scope(uri);
        int count = updateRows(TABLE, TABLE, values, (String) s[0], (String[]) s[1], selection, selectionArgs);
        if (count > 0) {
            notifyChange(Telephony.Sms.CONTENT_URI);
        }
        return count;
    }
}
