// Stand-in for a real device's own data (its address book, SMS and call history): loads a small
// JSON seed (stubs/device-seed.json) into whatever providers answer the contacts, sms and call_log
// authorities -- in tests, ContactsStandInProvider, SmsStandInProvider and CallLogStandInProvider
// registered by the caller with Robolectric.setupContentProvider.
package com.jalvonix.contactpro.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Telephony;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Inserts seed rows through a ContentResolver with the real contract URIs and column names, the
 * way an app writing to a device would. The seed is a JSON object with optional arrays:
 *
 * <pre>
 * "contacts": [{"name", "starred" (0/1), "phones": [{"number", "type"}], "emails": [{"address", "type"}],
 *               "company", "title", "birthday" ("yyyy-MM-dd"), "note",
 *               "address": {"street", "city", "postcode", "type"},
 *               "photo" (an image file, e.g. PNG, as Base64)}]
 * "sms":      [{"box" ("inbox" | "sent"), "address", "body", "date" (epoch ms), "read" (0/1)}]
 * "calls":    [{"number", "type" (1 incoming, 2 outgoing, 3 missed), "date" (epoch ms),
 *               "duration" (seconds), "name"}]
 * </pre>
 *
 * Every field is optional; a missing date means "now".
 */
public final class DeviceSeed {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private DeviceSeed() {
    }

    /** Reads the seed file and inserts it; returns the number of rows inserted. */
    public static int seed(ContentResolver resolver, File seedFile) throws IOException, JSONException {
        InputStream in = new FileInputStream(seedFile);
        try {
            return seed(resolver, in);
        } finally {
            in.close();
        }
    }

    /** Reads seed JSON (UTF-8) from the stream, which it leaves open; returns the rows inserted. */
    public static int seed(ContentResolver resolver, InputStream seedJson) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = seedJson.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return seed(resolver, new JSONObject(new String(bytes.toByteArray(), UTF_8)));
    }

    /** Inserts the contacts, messages and calls of a parsed seed; returns the rows inserted. */
    public static int seed(ContentResolver resolver, JSONObject seed) throws JSONException {
        int rows = 0;
        JSONArray contacts = seed.optJSONArray("contacts");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            rows += insertContact(resolver, contacts.getJSONObject(i));
        }
        JSONArray messages = seed.optJSONArray("sms");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            insertSms(resolver, messages.getJSONObject(i));
            rows++;
        }
        JSONArray calls = seed.optJSONArray("calls");
        for (int i = 0; calls != null && i < calls.length(); i++) {
            insertCall(resolver, calls.getJSONObject(i));
            rows++;
        }
        return rows;
    }

    private static int insertContact(ContentResolver resolver, JSONObject contact) throws JSONException {
        ContentValues raw = new ContentValues();
        raw.putNull(RawContacts.ACCOUNT_NAME);
        raw.putNull(RawContacts.ACCOUNT_TYPE);
        raw.put(RawContacts.STARRED, contact.optInt("starred", 0));
        Uri rawUri = resolver.insert(RawContacts.CONTENT_URI, raw);
        if (rawUri == null) {
            throw new IllegalStateException("No contacts provider accepted " + RawContacts.CONTENT_URI);
        }
        long rawId = ContentUris.parseId(rawUri);
        int rows = 1;

        if (contact.has("name")) {
            ContentValues v = data(rawId, StructuredName.CONTENT_ITEM_TYPE);
            v.put(StructuredName.DISPLAY_NAME, contact.getString("name"));
            rows += insert(resolver, v);
        }
        JSONArray phones = contact.optJSONArray("phones");
        for (int i = 0; phones != null && i < phones.length(); i++) {
            JSONObject phone = phones.getJSONObject(i);
            ContentValues v = data(rawId, Phone.CONTENT_ITEM_TYPE);
            v.put(Phone.NUMBER, phone.getString("number"));
            v.put(Phone.TYPE, phone.optInt("type", Phone.TYPE_MOBILE));
            rows += insert(resolver, v);
        }
        JSONArray emails = contact.optJSONArray("emails");
        for (int i = 0; emails != null && i < emails.length(); i++) {
            JSONObject email = emails.getJSONObject(i);
            ContentValues v = data(rawId, Email.CONTENT_ITEM_TYPE);
            v.put(Email.ADDRESS, email.getString("address"));
            v.put(Email.TYPE, email.optInt("type", Email.TYPE_HOME));
            rows += insert(resolver, v);
        }
        if (contact.has("company") || contact.has("title")) {
            ContentValues v = data(rawId, Organization.CONTENT_ITEM_TYPE);
            v.put(Organization.COMPANY, contact.optString("company", null));
            v.put(Organization.TITLE, contact.optString("title", null));
            v.put(Organization.TYPE, Organization.TYPE_WORK);
            rows += insert(resolver, v);
        }
        JSONObject address = contact.optJSONObject("address");
        if (address != null) {
            ContentValues v = data(rawId, StructuredPostal.CONTENT_ITEM_TYPE);
            v.put(StructuredPostal.STREET, address.optString("street", null));
            v.put(StructuredPostal.CITY, address.optString("city", null));
            v.put(StructuredPostal.POSTCODE, address.optString("postcode", null));
            v.put(StructuredPostal.TYPE, address.optInt("type", StructuredPostal.TYPE_HOME));
            rows += insert(resolver, v);
        }
        if (contact.has("birthday")) {
            ContentValues v = data(rawId, Event.CONTENT_ITEM_TYPE);
            v.put(Event.START_DATE, contact.getString("birthday"));
            v.put(Event.TYPE, Event.TYPE_BIRTHDAY);
            rows += insert(resolver, v);
        }
        if (contact.has("photo")) {
            ContentValues v = data(rawId, Photo.CONTENT_ITEM_TYPE);
            v.put(Photo.PHOTO, Base64.decode(contact.getString("photo"), Base64.DEFAULT));
            rows += insert(resolver, v);
        }
        if (contact.has("note")) {
            ContentValues v = data(rawId, Note.CONTENT_ITEM_TYPE);
            v.put(Note.NOTE, contact.getString("note"));
            rows += insert(resolver, v);
        }
        return rows;
    }

    private static ContentValues data(long rawContactId, String mimetype) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawContactId);
        v.put(Data.MIMETYPE, mimetype);
        return v;
    }

    private static int insert(ContentResolver resolver, ContentValues dataRow) {
        return resolver.insert(Data.CONTENT_URI, dataRow) == null ? 0 : 1;
    }

    private static void insertSms(ContentResolver resolver, JSONObject sms) throws JSONException {
        String box = sms.optString("box", "inbox");
        Uri uri;
        if ("inbox".equals(box)) {
            uri = Telephony.Sms.Inbox.CONTENT_URI;
        } else if ("sent".equals(box)) {
            uri = Telephony.Sms.Sent.CONTENT_URI;
        } else {
            throw new JSONException("Unknown sms box: " + box);
        }
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.ADDRESS, sms.optString("address", null));
        v.put(Telephony.Sms.BODY, sms.optString("body", ""));
        v.put(Telephony.Sms.DATE, sms.optLong("date", System.currentTimeMillis()));
        v.put(Telephony.Sms.READ, sms.optInt("read", "sent".equals(box) ? 1 : 0));
        if (resolver.insert(uri, v) == null) {
            throw new IllegalStateException("No sms provider accepted " + uri);
        }
    }

    private static void insertCall(ContentResolver resolver, JSONObject call) throws JSONException {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, call.getString("number"));
        v.put(CallLog.Calls.TYPE, call.getInt("type"));
        v.put(CallLog.Calls.DATE, call.optLong("date", System.currentTimeMillis()));
        v.put(CallLog.Calls.DURATION, call.optLong("duration", 0));
        v.put(CallLog.Calls.CACHED_NAME, call.optString("name", null));
        v.put(CallLog.Calls.NEW, call.getInt("type") == CallLog.Calls.MISSED_TYPE ? 1 : 0);
        if (resolver.insert(CallLog.Calls.CONTENT_URI, v) == null) {
            throw new IllegalStateException("No call log provider accepted " + CallLog.Calls.CONTENT_URI);
        }
    }
}
