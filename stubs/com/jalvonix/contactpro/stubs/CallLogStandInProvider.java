// Stand-in for the device's call log provider (authority "call_log", android.provider.CallLog.Calls),
// which Robolectric does not ship. Register it in a test with
// Robolectric.setupContentProvider(CallLogStandInProvider.class, CallLogStandInProvider.AUTHORITY).
package com.jalvonix.contactpro.stubs;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;

/**
 * One "calls" table behind content://call_log/calls and content://call_log/calls/#. Any SQL
 * selection with its arguments works (e.g. "type=?" or "type = ? AND number = ?"), and the sort
 * order defaults to CallLog.Calls.DEFAULT_SORT_ORDER ("date DESC"). Query parameters such as
 * allow_voicemails are ignored. A missing date on insert is "now".
 */
public class CallLogStandInProvider extends SqliteStandInProvider {

    public static final String AUTHORITY = CallLog.AUTHORITY;

    private static final String TABLE = "calls";

    private static final int CALLS = 1;
    private static final int CALLS_ID = 2;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "calls", CALLS);
        MATCHER.addURI(AUTHORITY, "calls/#", CALLS_ID);
    }

    @Override
    protected void createSchema(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calls ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "number TEXT, "
                + "presentation INTEGER NOT NULL DEFAULT 1, "
                + "date INTEGER, "
                + "duration INTEGER NOT NULL DEFAULT 0, "
                + "type INTEGER, "
                + "new INTEGER NOT NULL DEFAULT 1, "
                + "is_read INTEGER NOT NULL DEFAULT 0, "
                + "name TEXT, "
                + "numbertype INTEGER, "
                + "numberlabel TEXT, "
                + "countryiso TEXT, "
                + "geocoded_location TEXT, "
                + "formatted_number TEXT, "
                + "normalized_number TEXT, "
                + "photo_id INTEGER NOT NULL DEFAULT 0)");
    }

    private static String fixedWhere(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALLS:
                return null;
            case CALLS_ID:
                return "_id = ?";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] fixedArgs(Uri uri) {
        return MATCHER.match(uri) == CALLS_ID ? idArg(uri) : null;
    }

    /**
     * Unlike the device's call log provider, which requires the READ_CALL_LOG permission, this
     * stub checks no permission.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return select(uri, TABLE, projection, fixedWhere(uri), fixedArgs(uri), selection, selectionArgs,
                sortOrder, CallLog.Calls.DEFAULT_SORT_ORDER);
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        if (!row.containsKey(CallLog.Calls.DATE)) {
            row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        }
        long id = insertRow(TABLE, row);
        notifyChange(CallLog.Calls.CONTENT_URI);
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = deleteRows(TABLE, TABLE, fixedWhere(uri), fixedArgs(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChange(CallLog.Calls.CONTENT_URI);
        }
        return count;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = updateRows(TABLE, TABLE, values, fixedWhere(uri), fixedArgs(uri), selection, selectionArgs);
        if (count > 0) {
            notifyChange(CallLog.Calls.CONTENT_URI);
        }
        return count;
    }
}
