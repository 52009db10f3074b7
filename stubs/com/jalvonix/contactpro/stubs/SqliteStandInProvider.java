// Stand-in for the storage behind the device's own content providers (contacts, SMS, call log),
// which Robolectric does not ship. Shared base of ContactsStandInProvider, SmsStandInProvider and
// CallLogStandInProvider: rows live in an in-memory SQLite database, so selections, arguments and
// sort orders sent by the app are answered by real SQL over the rows inserted so far.
package com.jalvonix.contactpro.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * In-memory SQLite plumbing for the stand-in providers. Subclasses create their tables and views
 * in {@link #createSchema(SQLiteDatabase)} and map each URI to a table or view plus a fixed
 * condition (a row id, a message box, a MIME type), which is AND-ed with the caller's selection.
 */
public abstract class SqliteStandInProvider extends ContentProvider {

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Creates the tables and views; called once, on first use. */
    protected abstract void createSchema(SQLiteDatabase db);

    /** The app asks no stand-in for a MIME type. */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The database, created empty with its schema on first use. */
    protected final synchronized SQLiteDatabase db() {
        if (database == null) {
            database = SQLiteDatabase.create(null);
            createSchema(database);
        }
        return database;
    }

    /** Joins a fixed condition and the caller's selection with AND; either may be empty. */
    protected static String where(String fixed, String selection) {
        boolean hasFixed = fixed != null && !fixed.trim().isEmpty();
        boolean hasSelection = selection != null && !selection.trim().isEmpty();
        if (hasFixed && hasSelection) {
            return "(" + fixed + ") AND (" + selection + ")";
        }
        return hasFixed ? fixed : (hasSelection ? selection : null);
    }

    /** The fixed condition's arguments followed by the caller's, matching {@link #where}. */
    protected static String[] args(String[] fixed, String[] selectionArgs) {
        int a = fixed == null ? 0 : fixed.length;
        int b = selectionArgs == null ? 0 : selectionArgs.length;
        if (a + b == 0) {
            return null;
        }
        String[] all = new String[a + b];
        for (int i = 0; i < a; i++) {
            all[i] = fixed[i];
        }
        for (int i = 0; i < b; i++) {
            all[a + i] = selectionArgs[i];
        }
        return all;
    }

    /** The last path segment as a row id, e.g. "5" for content://sms/5. */
    protected static String[] idArg(Uri uri) {
        return new String[]{uri.getLastPathSegment()};
    }

    /**
     * Runs a query on a table or view. An empty sortOrder falls back to defaultSort. The cursor is
     * told to watch uri, so a later change notification reaches loaders and observers.
     */
    protected final Cursor select(Uri uri, String source, String[] projection, String fixedWhere,
            String[] fixedArgs, String selection, String[] selectionArgs, String sortOrder,
            String defaultSort) {
        String order = sortOrder == null || sortOrder.trim().isEmpty() ? defaultSort : sortOrder;
        Cursor cursor = db().query(source, projection, where(fixedWhere, selection),
                args(fixedArgs, selectionArgs), null, null, order);
        if (getContext() != null) {
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    /**
     * Inserts a row. A column the table lacks is added first, so a seeder may store extra fields
     * of the real contract without the stand-in listing them all.
     */
    protected final long insertRow(String table, ContentValues values) {
        addMissingColumns(table, values);
        return db().insertOrThrow(table, null, values);
    }

    /**
     * Deletes the rows of table that source (the table itself or a view over it, sharing _id)
     * shows under the fixed condition and the caller's selection.
     */
    protected final int deleteRows(String table, String source, String fixedWhere, String[] fixedArgs,
            String selection, String[] selectionArgs) {
        return db().delete(table, rowFilter(table, source, fixedWhere, selection),
                args(fixedArgs, selectionArgs));
    }

    /** Updates like {@link #deleteRows}; values may name columns the table lacks yet. */
    protected final int updateRows(String table, String source, ContentValues values, String fixedWhere,
            String[] fixedArgs, String selection, String[] selectionArgs) {
        if (values == null || values.size() == 0) {
            return 0;
        }
        addMissingColumns(table, values);
        return db().update(table, values, rowFilter(table, source, fixedWhere, selection),
                args(fixedArgs, selectionArgs));
    }

    private static String rowFilter(String table, String source, String fixedWhere, String selection) {
        String w = where(fixedWhere, selection);
        if (table.equals(source)) {
            return w;
        }
        return "_id IN (SELECT _id FROM " + source + (w == null ? "" : " WHERE " + w) + ")";
    }

    private void addMissingColumns(String table, ContentValues values) {
        if (values == null || values.size() == 0) {
            return;
        }
        Set<String> columns = new HashSet<String>();
        Cursor info = db().rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = info.getColumnIndexOrThrow("name");
            while (info.moveToNext()) {
                columns.add(info.getString(nameIndex).toLowerCase());
            }
        } finally {
            info.close();
        }
        for (Map.Entry<String, Object> entry : values.valueSet()) {
            String column = entry.getKey();
            if (!columns.contains(column.toLowerCase())) {
                db().execSQL("ALTER TABLE " + table + " ADD COLUMN \"" + column.replace("\"", "") + "\"");
                columns.add(column.toLowerCase());
            }
        }
    }

    /** Tells observers of uri (and its descendants) that the data changed. */
    protected final void notifyChange(Uri uri) {
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    /** Reads one long from a single-value query, or fallback when there is no row or it is null. */
    protected final long longForQuery(String sql, String[] selectionArgs, long fallback) {
        Cursor c = db().rawQuery(sql, selectionArgs);
        try {
            if (c.moveToFirst() && !c.isNull(0)) {
                return c.getLong(0);
            }
            return fallback;
        } finally {
            c.close();
        }
    }
}
