/*
 * Stores the app's contacts, phone numbers, emails, groups and group members, a blacklist, logs of
 * blocked SMS and calls, and notifications in one on-device SQLite database of nine tables. The
 * framework calls onCreate once to build the schema from the create-table strings, and onUpgrade
 * drops all tables and rebuilds them. Each public method opens its own readable or writable
 * handle, runs one statement, turns rows into model objects through a cursorTo helper or inline
 * code, and closes the cursor and handle in finally, so no connection is held between calls.
 * Exceptions are caught and printed, then reported as a 0 count or id, a null list or false. Rows
 * in different tables are linked only by matching text values (contact id, group name, nickname),
 * not by foreign keys, so a rename or delete has to be repeated on each related table.
 */
package com.jalvonix.contactpro.api;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalvonix.contactpro.model.BlackList;
import com.jalvonix.contactpro.model.BlockedCall;
import com.jalvonix.contactpro.model.BlockedSms;
import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.model.Emails;
import com.jalvonix.contactpro.model.GroupMap;
import com.jalvonix.contactpro.model.Groups;
import com.jalvonix.contactpro.model.Notifications;
import com.jalvonix.contactpro.model.Phones;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Extending SQLiteOpenHelper means the database file is created or opened lazily on the first
 * getReadableDatabase or getWritableDatabase call, and schema setup runs inside that call.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "contacts.db";
	/**
	 * The stored schema version; raising it makes the framework run onUpgrade on existing
	 * installs, and onUpgrade drops every table, so all stored rows are lost.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Kept only to build prefs in the constructor.
	 */
	private Context mContext;
	/**
	 * Shared by createNotification, which bumps the notification counter, and by the two contact
	 * listings that read the sort direction.
	 */
	private Preferences prefs;
	
	// Table
	public static final String TABLE_NAME_CONTACT = "contacts";
	/**
	 * The create statements spell these table names as literals instead of using the constants,
	 * while onUpgrade and every query use the constants, so renaming a table means changing both
	 * places.
	 */
	public static final String TABLE_NAME_PHONE = "phones";
	public static final String TABLE_NAME_EMAIL = "emails";
	public static final String TABLE_NAME_GROUP = "groups";
	public static final String TABLE_NAME_GROUP_MAP = "groups_map";
	public static final String TABLE_NAME_BLACKLIST = "blacklist";
	public static final String TABLE_NAME_BLOCKED_SMS = "blocked_sms";
	public static final String TABLE_NAME_BLOCKED_CALL = "blocked_call";	
	public static final String TABLE_NAME_NOTIFICATION = "notification";	
	
	/* Common Column */
	
	public static final String COLUMN_ID 					= "_id";
	
	/* Table attributes */
	
	public static final String COLUMN_CNT_CONTACT_ID	  	= "cnt_cnt_id";
	/**
	 * Contact columns. cnt_cnt_id is a text id kept apart from the _id row key, and updateContact,
	 * deleteContactByID, getContactDetails and the phone and email tables all match on it rather
	 * than on _id.
	 */
	public static final String COLUMN_CNT_FIRST_NAME	  	= "cnt_fname";
	public static final String COLUMN_CNT_LAST_NAME 		= "cnt_lname";
	public static final String COLUMN_CNT_NICK_NAME 		= "cnt_nick";
	public static final String COLUMN_CNT_BIRTHDATE 		= "cnt_bday";
	public static final String COLUMN_CNT_STREET 			= "cnt_street";
	public static final String COLUMN_CNT_CITY 				= "cnt_city";
	public static final String COLUMN_CNT_ZIP_CODE 			= "cnt_zipCode";
	/**
	 * Column names are stored in the schema exactly as spelled here. Changing a constant without
	 * raising DATABASE_VERSION makes queries name a column that existing databases do not have.
	 */
	public static final String COLUMN_CNT_COMPANY 			= "cnt_compnay";
	public static final String COLUMN_CNT_DESIGNATION 		= "cnt_designation";
	/**
	 * Both flags are integer columns; the favourites listing selects rows where this value is
	 * exactly 1.
	 */
	public static final String COLUMN_CNT_IS_FAVORITE 		= "cnt_is_favorite";
	public static final String COLUMN_CNT_IS_BLOCKED 		= "cnt_is_bloacked";
	
	/**
	 * Phone rows point at their contact through the text contact id. The create-date value is
	 * hashed by getMd5 in getContactNumbers to give the decrypt key, so it must not change after
	 * the number is stored.
	 */
	public static final String COLUMN_PHN_CONTACT_ID 	= "phn_cnt_id";
	public static final String COLUMN_PHN_NUMBER 	= "phn_number";
	public static final String COLUMN_PHN_CREATE_DATE 	= "phn_is_created";

	/**
	 * Email rows follow the same scheme as phones: text contact id link, and a create date whose
	 * getMd5 value is the decrypt key for the stored address.
	 */
	public static final String COLUMN_EML_CONTACT_ID 	= "eml_cnt_id";
	public static final String COLUMN_EML_EMAIL_ID 	= "eml_email_id";
	public static final String COLUMN_EML_CREATE_DATE 	= "eml_is_created";
	
	/**
	 * Group names are unique in the groups table. A member row in groups_map holds copies of the
	 * group name, nickname and number as text, so members follow a group by its name, not its _id.
	 */
	public static final String COLUMN_GROUP_NAME 				= "grp_name";
	public static final String COLUMN_GMAP_NICK_NAME 			= "gmap_nick_name";
	public static final String COLUMN_GMAP_GROUP_NAME  			= "gmap_group_name";
	public static final String COLUMN_GMAP_NUMBER 				= "gmap_number";
	
	/**
	 * Blacklist rows pair a number with a display name; getBlockContactList joins them as
	 * "name:number".
	 */
	public static final String COLUMN_BLK_NUMBER 				= "blk_number";			// Black List
	public static final String COLUMN_BLK_NAME 					= "blk_name";
	
	/**
	 * Blocked SMS columns: message body, sender and the received time, all stored as text.
	 */
	public static final String COLUMN_BSMS_BODY 				= "bsms_body";			// Blocked Sms
	public static final String COLUMN_BSMS_SENDER 				= "bsms_sender";
	public static final String COLUMN_BSMS_RECEIVED_AT 			= "bsms_received_at";
	
	/**
	 * Blocked call columns; bcall_name is the one contact-style column declared without not null,
	 * so a call from an unnamed number can still be logged.
	 */
	public static final String COLUMN_BCALL_NUMBER 				= "bcall_number";			// Blocked Call
	public static final String COLUMN_BCALL_NAME 				= "bcall_name";
	public static final String COLUMN_BCALL_CALLED_AT 			= "bcall_called_at";
	
	/**
	 * Notification columns: detail text, day and type, all text; the listing orders them by _id,
	 * newest first.
	 */
	public static final String COLUMN_NOTE_DAY 				= "note_day";				// Notifications
	public static final String COLUMN_NOTE_DETAILS 			= "note_detail";
	public static final String COLUMN_NOTE_TYPE  			= "note_type";
	
	/* 
	 * create table statements
	 */
	
	private static final String CONTACT_TABLE = "create table contacts"
											  + "("
											  + COLUMN_ID 					+" integer primary key autoincrement, "
											  + COLUMN_CNT_CONTACT_ID 		+" text not null, "
											  + COLUMN_CNT_FIRST_NAME		+" text not null,"
										      + COLUMN_CNT_LAST_NAME 		+" text not null,"
										      + COLUMN_CNT_NICK_NAME 		+" text not null,"
										      + COLUMN_CNT_BIRTHDATE 		+ " text not null,"
										      + COLUMN_CNT_STREET 			+ " text not null,"
										      + COLUMN_CNT_CITY 			+" text not null,"
										      + COLUMN_CNT_ZIP_CODE 		+" text not null,"
										      + COLUMN_CNT_COMPANY 			+" text not null,"
										      + COLUMN_CNT_DESIGNATION 		+" text not null,"
										      + COLUMN_CNT_IS_FAVORITE 		+" integer not null,"
										      + COLUMN_CNT_IS_BLOCKED 		+" integer not null "
							           		  + ");";

	
	/**
	 * The CURRENT_TIMESTAMP default applies only when an insert leaves the column out. createPhone
	 * always puts a value, so a null getter result is stored as NULL and the default is not used.
	 */
	private static final String PHONE_TABLE = "create table phones"
											+ "("
											+ COLUMN_ID 				+" integer primary key autoincrement, "
											+ COLUMN_PHN_CONTACT_ID 	+" text not null, "
											+ COLUMN_PHN_NUMBER 	+" text not null, "
											+ COLUMN_PHN_CREATE_DATE  + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
											+ ");";
	
	/**
	 * Same layout as phones, with the email address in place of the number and the same defaulted
	 * create date.
	 */
	private static final String EMAIL_TABLE = "create table emails"
											+ "("
											+ COLUMN_ID 				+" integer primary key autoincrement, "
											+ COLUMN_EML_CONTACT_ID 	+" text not null, "
											+ COLUMN_EML_EMAIL_ID 	+" text not null, "
											+ COLUMN_EML_CREATE_DATE  + " TIMESTAMP DEFAULT CURRENT_TIMESTAMP"
											+ ");";
	
	/**
	 * Because of the unique constraint, inserting an existing group name makes db.insert return -1
	 * in createGroup, and renaming to an existing name in updateGroup fails with a constraint
	 * error.
	 */
	private static final String GROUP_TABLE = "create table groups "
											+ "("
											+ COLUMN_ID 			+" integer primary key autoincrement, "
											+ COLUMN_GROUP_NAME 	+" text not null unique"               // Unique Value
											+ ");";
	
	/**
	 * Membership table: one row per member per group, with the group named by text, so the same
	 * nickname or number may appear in several groups.
	 */
	private static final String GROUP_MAP_TABLE = "create table groups_map "
												+ "("
												+ COLUMN_ID 			+" integer primary key autoincrement, "
												+ COLUMN_GMAP_GROUP_NAME 	+" text not null, "
												+ COLUMN_GMAP_NICK_NAME 	+" text not null, "
												+ COLUMN_GMAP_NUMBER  +" text not null "
							           			+ ");";
	
	/**
	 * No uniqueness on number, so the same number can be blacklisted twice; deleteBlackList then
	 * removes every copy.
	 */
	private static final String BLACKLIST_TABLE = "create table blacklist "
												+ "("
												+ COLUMN_ID 			+" integer primary key autoincrement, "
												+ COLUMN_BLK_NUMBER 	+" text not null, "
												+ COLUMN_BLK_NAME 	+" text not null "
							           			+ ");";
	
	/**
	 * Each blocked message is one row; the autoincrement _id gives the newest-first order used by
	 * getBlockSMSList.
	 */
	private static final String BLOCKED_SMS_TABLE = "create table blocked_sms "
												+ "("
												+ COLUMN_ID 			+" integer primary key autoincrement, "
												+ COLUMN_BSMS_BODY 	+" text not null, "
												+ COLUMN_BSMS_SENDER 	+" text not null, "
												+ COLUMN_BSMS_RECEIVED_AT  +" text not null "
							           			+ ");";
	
	/**
	 * Log of blocked calls, listed newest first by _id and cleared in full by
	 * deleteAllBlockedCall.
	 */
	private static final String BLOCKED_CALL_TABLE = "create table blocked_call "
												+ "("
												+ COLUMN_ID 			+" integer primary key autoincrement, "
												+ COLUMN_BCALL_NUMBER 	+" text not null, "
												+ COLUMN_BCALL_NAME 	+" text , "
												+ COLUMN_BCALL_CALLED_AT  +" text not null "
							           			+ ");";
	
	/**
	 * Notification rows; createNotification also raises a counter in shared preferences for each
	 * call.
	 */
	private static final String NOTIFICATION_TABLE = "create table notification "
												+ "("
												+ COLUMN_ID 			+" integer primary key autoincrement, "
												+ COLUMN_NOTE_DETAILS 	+" text not null, "
												+ COLUMN_NOTE_DAY 	+" text not null, "
												+ COLUMN_NOTE_TYPE  +" text not null "
							           			+ ");";
	
	/**
	 * Projection for getAllContacts and searchAllContacts. cursorToContact looks up every column
	 * by name with getColumnIndex, so each column it reads has to be listed here or the lookup
	 * gets index -1.
	 */
	private String[] CONTACT_COLUMNS = { 										// Contacts
										  COLUMN_ID,  						
										  COLUMN_CNT_CONTACT_ID, 
										  COLUMN_CNT_FIRST_NAME,
										  COLUMN_CNT_LAST_NAME,
										  COLUMN_CNT_NICK_NAME,
										  COLUMN_CNT_BIRTHDATE,
										  COLUMN_CNT_STREET,
										  COLUMN_CNT_CITY,
										  COLUMN_CNT_ZIP_CODE,
										  COLUMN_CNT_COMPANY,
										  COLUMN_CNT_DESIGNATION,
										  COLUMN_CNT_IS_FAVORITE,
										  COLUMN_CNT_IS_BLOCKED
										};
	/**
	 * Projection for getAllPhone; it must hold every column cursorToPhone reads.
	 */
	private String[]  PHONE_COLUMNS = { COLUMN_ID,							// Phones 
										COLUMN_PHN_CONTACT_ID,
										COLUMN_PHN_NUMBER,
										COLUMN_PHN_CREATE_DATE
										};
	
	/**
	 * Projection for getAllGroupMap and searchGroupMap, matching the four columns cursorToGroupMap
	 * reads.
	 */
	private String[]  GROUP_MAP_COLUMNS = {	COLUMN_ID,						// Group Map
											COLUMN_GMAP_GROUP_NAME,
											COLUMN_GMAP_NICK_NAME,
											COLUMN_GMAP_NUMBER
										};
	
	/**
	 * Projection for getAllBlackList, matching cursorToBlackList.
	 */
	private String[]  BLACKLIST_COLUMNS = {	COLUMN_ID,						// Black List
											COLUMN_BLK_NUMBER,
											COLUMN_BLK_NAME
										};
	
	/**
	 * Projection for getAllNotification, matching cursorToNotification.
	 */
	private String[]  NOTIFICATION_COLUMNS = {	COLUMN_ID,						// Notifications
											COLUMN_NOTE_DETAILS,
											COLUMN_NOTE_DAY,
											COLUMN_NOTE_TYPE
										};
									

	/**
	 * No database is opened here; the superclass only records name and version until a handle is
	 * first requested.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext 	= context;
		// Preferences is built from the same context and lives as long as this handler.
		prefs  		= new Preferences(mContext);
	} 

	/**
	 * Runs once, when the database file does not yet exist, inside the first handle request. The
	 * nine statements have no foreign keys, so their order does not matter.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CONTACT_TABLE);
		db.execSQL(PHONE_TABLE);
		db.execSQL(EMAIL_TABLE);
		db.execSQL(GROUP_TABLE);
		db.execSQL(GROUP_MAP_TABLE);
		db.execSQL(BLACKLIST_TABLE);
		db.execSQL(BLOCKED_SMS_TABLE);
		db.execSQL(BLOCKED_CALL_TABLE);
		db.execSQL(NOTIFICATION_TABLE);

	}
	
	/**
	 * No migration: every table is dropped with IF EXISTS, so a table absent on the device does
	 * not stop the others, and onCreate rebuilds the empty schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("Database Handler","Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");
		
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CONTACT);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_PHONE);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_EMAIL);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_GROUP);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_GROUP_MAP);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_BLACKLIST);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_BLOCKED_SMS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_BLOCKED_CALL);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_NOTIFICATION);
		onCreate(db);
	}
	
	/*
	 * 	Create Contact
	 *	Create Phones
	 *	Create Emails
	 *	Create Group
	 *  Create Group member
	 */
	
	public long createContact(Contacts contact) {
		// Each create method follows this pattern: open a writable handle, fill ContentValues,
		// insert, close in finally. The result is the new _id, -1 when db.insert fails (for
		// example, a null getter result on one of the not null columns), or 0 if an exception is
		// thrown before the insert.
		SQLiteDatabase db = this.getWritableDatabase();
		long row = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_CNT_CONTACT_ID, contact.getContact_id());
			values.put(COLUMN_CNT_FIRST_NAME, contact.getFirstName());
			values.put(COLUMN_CNT_LAST_NAME, contact.getLastName());
			values.put(COLUMN_CNT_NICK_NAME, contact.getNickName());
			values.put(COLUMN_CNT_BIRTHDATE, contact.getBirthDate());
			values.put(COLUMN_CNT_STREET, contact.getStreet());
			values.put(COLUMN_CNT_CITY, contact.getCity());
			values.put(COLUMN_CNT_ZIP_CODE, contact.getZipCode());
			values.put(COLUMN_CNT_COMPANY, contact.getCompany());
			values.put(COLUMN_CNT_DESIGNATION, contact.getDesignation());
			// Favourite and blocked flags go in as integers, matching the integer columns and the
			// = 1 test in getFavouriteContactsList.
			values.put(COLUMN_CNT_IS_FAVORITE, contact.getIsFavorite());
			values.put(COLUMN_CNT_IS_BLOCKED, contact.getIsBloacked());
			
			row = db.insert(TABLE_NAME_CONTACT, null, values);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public long createPhone(Phones phone) {
		// Stores the number together with its create date. getContactNumbers decrypts the number
		// with a key derived from that date, so the two values have to be written as a pair.
		SQLiteDatabase db = this.getWritableDatabase();
		long row = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_PHN_CONTACT_ID, phone.getContact_id());
			values.put(COLUMN_PHN_NUMBER, phone.getNumber());
			values.put(COLUMN_PHN_CREATE_DATE, phone.getIsCreated());
			
			row = db.insert(TABLE_NAME_PHONE, null, values);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public long createEmail(Emails email) {
		// Same as createPhone for an email address and its create date, which getContactEmails
		// uses to derive the decrypt key.
		SQLiteDatabase db = this.getWritableDatabase();
		long row = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_EML_CONTACT_ID, email.getContact_id());
			values.put(COLUMN_EML_EMAIL_ID, email.getEmailId());
			values.put(COLUMN_EML_CREATE_DATE, email.getIsCreated());
			
			row = db.insert(TABLE_NAME_EMAIL, null, values);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public long createGroup(String groupName) {
		// Returns -1 when the name already exists, because of the unique constraint on grp_name; a
		// caller can tell that apart from 0, which means an exception.
		SQLiteDatabase db = this.getWritableDatabase();
		long row = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_GROUP_NAME, groupName);
			
			row = db.insert(TABLE_NAME_GROUP, null, values);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public long createGroupMap(GroupMap groupMap) {
		// Adds one membership row; nothing checks that the group exists in the groups table or
		// that the member is not already in it.
		SQLiteDatabase db = this.getWritableDatabase();
		long row = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_GMAP_GROUP_NAME, groupMap.getGroupName());
			values.put(COLUMN_GMAP_NICK_NAME, groupMap.getNickName());
			values.put(COLUMN_GMAP_NUMBER, groupMap.getNumber());
			
			row = db.insert(TABLE_NAME_GROUP_MAP, null, values);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public long createBlackList(BlackList blackList) {
		// Adds a number and name to the blacklist; repeated calls with the same number add
		// repeated rows.
		SQLiteDatabase db = this.getWritableDatabase();
		long row = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_BLK_NUMBER, blackList.getNumber());
			values.put(COLUMN_BLK_NAME, blackList.getName());
			
			row = db.insert(TABLE_NAME_BLACKLIST, null, values);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public long createBlockedSms(BlockedSms smsBlocked) {
		// Logs one blocked message; the autoincrement _id sets its place in the newest-first
		// listing.
		SQLiteDatabase db = this.getWritableDatabase();
		long row = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_BSMS_BODY, smsBlocked.getSmsBody());
			values.put(COLUMN_BSMS_SENDER, smsBlocked.getSmsSender());
			values.put(COLUMN_BSMS_RECEIVED_AT, smsBlocked.getReceivedAt());
			
			row = db.insert(TABLE_NAME_BLOCKED_SMS, null, values);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public long createBlockedCall(BlockedCall callBlocked) {
		// Logs one blocked call; a null name is accepted because bcall_name is nullable.
		SQLiteDatabase db = this.getWritableDatabase();
		long row = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_BCALL_NUMBER, callBlocked.getNumber());
			values.put(COLUMN_BCALL_NAME, callBlocked.getName());
			values.put(COLUMN_BCALL_CALLED_AT, callBlocked.getCalledAt());
			
			row = db.insert(TABLE_NAME_BLOCKED_CALL, null, values);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public long createNotification(Notifications notification) {
		// Besides inserting, this raises the stored notification counter by one, for example from
		// 4 to 5.
		SQLiteDatabase db = this.getWritableDatabase();
		long row = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_NOTE_DETAILS, notification.getDetail());
			values.put(COLUMN_NOTE_DAY, notification.getDay());
			values.put(COLUMN_NOTE_TYPE, notification.getNotificationType());
			
			// The counter is written and committed synchronously before the insert runs, so it
			// goes up even if the insert then returns -1.
			SharedPreferences.Editor edit = prefs.getSharedPreferences().edit();
			edit.putInt(Preferences.NOTIFICATION_COUNT, prefs.getNotificationCount()+1);
			edit.commit();
			
			row = db.insert(TABLE_NAME_NOTIFICATION, null, values);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	/*
	 * 	Update Contact
	 */
	public int updateContact(Contacts contact) {
		// Rewrites every contact column on each row whose cnt_cnt_id equals the model's contact
		// id, not its _id. Returns the number of rows changed: 0 when no row matches or an
		// exception is caught.
		SQLiteDatabase db = this.getWritableDatabase();
		int row = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_CNT_CONTACT_ID, contact.getContact_id());
			values.put(COLUMN_CNT_FIRST_NAME, contact.getFirstName());
			values.put(COLUMN_CNT_LAST_NAME, contact.getLastName());
			values.put(COLUMN_CNT_NICK_NAME, contact.getNickName());
			values.put(COLUMN_CNT_BIRTHDATE, contact.getBirthDate());
			values.put(COLUMN_CNT_STREET, contact.getStreet());
			values.put(COLUMN_CNT_CITY, contact.getCity());
			values.put(COLUMN_CNT_ZIP_CODE, contact.getZipCode());
			values.put(COLUMN_CNT_COMPANY, contact.getCompany());
			values.put(COLUMN_CNT_DESIGNATION, contact.getDesignation());
			values.put(COLUMN_CNT_IS_FAVORITE, contact.getIsFavorite());
			values.put(COLUMN_CNT_IS_BLOCKED, contact.getIsBloacked());
			
			row = db.update(TABLE_NAME_CONTACT, values, 
					COLUMN_CNT_CONTACT_ID + " = ?",
					new String[] { String.valueOf(contact.getContact_id()) });
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	/*
	 * 	Update Group
	 */
	public long updateGroup(Groups group) {
		// Renames by _id and touches only the groups table. Member rows in groups_map keep the old
		// name unless updateGroupMapGroupName is also called with the new and old names. A rename
		// to an existing name fails the unique constraint, is caught, and returns 0.
		SQLiteDatabase db = this.getWritableDatabase();
		long row = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_GROUP_NAME, group.getName());
			
			row = db.update(TABLE_NAME_GROUP, values, 
					COLUMN_ID + " = ?",
					new String[] { String.valueOf(group.getId()) });
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public long updateGroupMapGroupName(String new_group_name , String old_group_name) {
		// Moves every member row from old_group_name to new_group_name by exact text match.
		// Returns the number of rows moved, for example 3 for a group with three members.
		SQLiteDatabase db = this.getWritableDatabase();
		long row = 0;
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMN_GMAP_GROUP_NAME, new_group_name);
			
			row = db.update(TABLE_NAME_GROUP_MAP, values, 
					COLUMN_GMAP_GROUP_NAME + " = ?",
					new String[] { old_group_name });
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	/*
	 * 	Delete Contact
	 * 	Delete Phone
	 *  Delete Email 
	 */
	public int deleteContactByID(String contact_id) {
		// Deletes only from the contacts table, by cnt_cnt_id. The phone and email rows keep that
		// contact id until deletePhone and deleteEmail are called with the same id.
		SQLiteDatabase db = this.getWritableDatabase();
		int row = 0;
		try {
			row = db.delete(TABLE_NAME_CONTACT, COLUMN_CNT_CONTACT_ID + " = ?",
					new String[] { contact_id });
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public int deletePhone(String contact_id) {
		// Despite taking a contact id, this removes all phone rows of that contact at once, not a
		// single number.
		SQLiteDatabase db = this.getWritableDatabase();
		int row = 0;
		try {
			row = db.delete(TABLE_NAME_PHONE, COLUMN_PHN_CONTACT_ID + " = ?",
					new String[] { contact_id });
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public int deleteEmail(String contact_id) {
		// Removes every email row for the given contact id.
		SQLiteDatabase db = this.getWritableDatabase();
		int row = 0;
		try {
			row = db.delete(TABLE_NAME_EMAIL, COLUMN_EML_CONTACT_ID + " = ?",
					new String[] { contact_id });
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	/*
	 * 	Delete Group
	 * 	Delete Group Map entries by Nick Name, Number or ID
	 */
	public int deleteGroup(String group_name) {
		// Removes the group row by name only. Its members stay in groups_map and are still
		// returned by getAllGroupMap for that name.
		SQLiteDatabase db = this.getWritableDatabase();
		int row = 0;
		try {
			row = db.delete(TABLE_NAME_GROUP, COLUMN_GROUP_NAME + " = ?",
					new String[] { group_name });
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public int deleteGroupMap(String nick_Name) {
		// Matches on nickname across all groups, so a member with that nickname is removed from
		// every group they belong to.
		SQLiteDatabase db = this.getWritableDatabase();
		int row = 0;
		try {
			row = db.delete(TABLE_NAME_GROUP_MAP, COLUMN_GMAP_NICK_NAME + " = ?",
					new String[] { nick_Name });
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public int deleteGroupMapByNumber(String number) {
		// Matches on the stored number across all groups, removing each membership with that
		// number.
		SQLiteDatabase db = this.getWritableDatabase();
		int row = 0;
		try {
			row = db.delete(TABLE_NAME_GROUP_MAP, COLUMN_GMAP_NUMBER + " = ?",
					new String[] { number });
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public int deleteGroupMapById(long id) {
		// Removes a single membership row by its _id, the value getGroupContactList returns in its
		// idList.
		SQLiteDatabase db = this.getWritableDatabase();
		int row = 0;
		try {
			row = db.delete(TABLE_NAME_GROUP_MAP, COLUMN_ID + " = '" + id + "'",
					null);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	/*
	 *  Delete Blacklist
	 */
	public int deleteBlackList(String number) {
		// Deletes every blacklist row with that exact number; the return value counts them.
		SQLiteDatabase db = this.getWritableDatabase();
		int row = 0;
		try {
			row = db.delete(TABLE_NAME_BLACKLIST, COLUMN_BLK_NUMBER + " = ?",
					new String[] { number });
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public int deleteBlockedCallByNumber(String from) {
		// Clears the whole call history for one number, matching bcall_number exactly.
		SQLiteDatabase db = this.getWritableDatabase();
		int row = 0;
		try {
			row = db.delete(TABLE_NAME_BLOCKED_CALL, COLUMN_BCALL_NUMBER + " = ?",
					new String[] { from });
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
		return row;
	}
	
	public void deleteAllBlockedCall() {
		SQLiteDatabase db = this.getWritableDatabase();
		try {
			// The where clause "1" is true for every row, so the whole table is emptied; passing
			// "1" instead of null makes delete count the removed rows, although that count is not
			// used here.
			db.delete(TABLE_NAME_BLOCKED_CALL, "1",null);
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.close();
		}
	}
	
	
	/*
	 * 	All Data Of Contact
	 */
	public ArrayList<Contacts> getAllContacts() {
		// The list stays null until the try block. The catch returns null, and finally still
		// closes the cursor and the handle before that return.
		ArrayList<Contacts> contacts = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// Ordered by nickname, ignoring case and always ascending, unlike the listings that read
		// the order preference.
		Cursor cursor = db.query(TABLE_NAME_CONTACT, CONTACT_COLUMNS, null, null, null, null, COLUMN_CNT_NICK_NAME + " COLLATE NOCASE ");
		  try { 
			  contacts = new ArrayList<Contacts>();
		      // On an empty result moveToFirst fails and isAfterLast is already true, so the loop
		      // is skipped and an empty list is returned rather than null.
		      cursor.moveToFirst(); 
		      while (!cursor.isAfterLast()) { 
		    	  Contacts contact = cursorToContact(cursor); 
		    	  contacts.add(contact); 
		        cursor.moveToNext(); 
		       }
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	return null;
		    } finally {
					cursor.close();
					db.close();		
				}
		return contacts;
	}
	
	/**
	 * Reads the row the cursor currently points at; the caller moves the cursor. Every column
	 * looked up here must be in the query's projection.
	 */
	private Contacts cursorToContact(Cursor cursor) {
		Contacts contact = new Contacts();
	    contact.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
	    contact.setContact_id(cursor.getString(cursor.getColumnIndex(COLUMN_CNT_CONTACT_ID)));
	    contact.setFirstName(cursor.getString(cursor.getColumnIndex(COLUMN_CNT_FIRST_NAME)));
	    contact.setLastName(cursor.getString(cursor.getColumnIndex(COLUMN_CNT_LAST_NAME)));
	    contact.setNickName(cursor.getString(cursor.getColumnIndex(COLUMN_CNT_NICK_NAME)));
	    contact.setBirthDate(cursor.getString(cursor.getColumnIndex(COLUMN_CNT_BIRTHDATE)));
	    contact.setStreet(cursor.getString(cursor.getColumnIndex(COLUMN_CNT_STREET)));
	    contact.setCity(cursor.getString(cursor.getColumnIndex(COLUMN_CNT_CITY)));
	    contact.setZipCode(cursor.getString(cursor.getColumnIndex(COLUMN_CNT_ZIP_CODE)));
	    contact.setCompany(cursor.getString(cursor.getColumnIndex(COLUMN_CNT_COMPANY)));
	    contact.setDesignation(cursor.getString(cursor.getColumnIndex(COLUMN_CNT_DESIGNATION)));
	    contact.setIsFavorite(cursor.getInt(cursor.getColumnIndex(COLUMN_CNT_IS_FAVORITE)));
	    contact.setIsBloacked(cursor.getInt(cursor.getColumnIndex(COLUMN_CNT_IS_BLOCKED)));
		return contact;
	}
	
	/*
	 * 	All Data Of Phones
	 */
	public ArrayList<Phones> getAllPhone() {
		// Returns all phone rows in the order SQLite yields them, since no order is given.
		ArrayList<Phones> phones = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_PHONE, PHONE_COLUMNS, null, null, null, null, null);
		  try { 
			  phones = new ArrayList<Phones>();
		      cursor.moveToFirst(); 
		      while (!cursor.isAfterLast()) { 
		    	  Phones phone = cursorToPhone(cursor); 
		    	  phones.add(phone); 
		        cursor.moveToNext(); 
		       }
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	return null;
		    } finally {
					cursor.close();
					db.close();		
				}
		return phones;
	}
	
	/**
	 * The number is copied as stored, without the decrypt step that getContactNumbers applies.
	 */
	private Phones cursorToPhone(Cursor cursor) {
		Phones phone = new Phones();
		phone.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
		phone.setContact_id(cursor.getString(cursor.getColumnIndex(COLUMN_PHN_CONTACT_ID)));
		phone.setNumber(cursor.getString(cursor.getColumnIndex(COLUMN_PHN_NUMBER)));
		phone.setIsCreated(cursor.getString(cursor.getColumnIndex(COLUMN_PHN_CREATE_DATE)));
		return phone;
	}
	
	/*
	 * 	All Data Of Emails
	 */
	
	private Emails cursorToEmail(Cursor cursor) {
		// Maps the current email row; the address is copied as stored, without decrypting it.
		Emails email = new Emails();
		email.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
		email.setContact_id(cursor.getString(cursor.getColumnIndex(COLUMN_EML_CONTACT_ID)));
		email.setEmailId(cursor.getString(cursor.getColumnIndex(COLUMN_EML_EMAIL_ID)));
		email.setIsCreated(cursor.getString(cursor.getColumnIndex(COLUMN_EML_CREATE_DATE)));
		return email;
	}
	
	/*
	 * 	All Data Of BlackList
	 */
	public ArrayList<BlackList> getAllBlackList() {
		// Lists all blacklist rows unsorted, built through cursorToBlackList.
		ArrayList<BlackList> blacklist = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_BLACKLIST, BLACKLIST_COLUMNS, null, null, null, null, null);
		  try { 
			  blacklist = new ArrayList<BlackList>();
		      cursor.moveToFirst(); 
		      while (!cursor.isAfterLast()) { 
		    	  BlackList blocked = cursorToBlackList(cursor); 
		    	  blacklist.add(blocked); 
		        cursor.moveToNext(); 
		       }
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	return null;
		    } finally {
					cursor.close();
					db.close();		
				}
		return blacklist;
	}
	
	/**
	 * Reads the current row by column name, so the query must include BLACKLIST_COLUMNS.
	 */
	private BlackList cursorToBlackList(Cursor cursor) {
		BlackList blackList = new BlackList();
		blackList.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
		blackList.setNumber(cursor.getString(cursor.getColumnIndex(COLUMN_BLK_NUMBER)));
		blackList.setName(cursor.getString(cursor.getColumnIndex(COLUMN_BLK_NAME)));
		return blackList;
	}
	
	/*
	 * 	Group Map According To Group Name
	 */
	
	public ArrayList<GroupMap> getAllGroupMap(String group) {
		// Exact, case-sensitive match on group name, with members sorted by nickname ignoring
		// case. String.valueOf turns a null group into the text "null" instead of binding SQL
		// NULL.
		ArrayList<GroupMap> groupMap = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String whereClauseQuestion = COLUMN_GMAP_GROUP_NAME + " = ?";
		Cursor cursor = db.query(TABLE_NAME_GROUP_MAP, GROUP_MAP_COLUMNS, whereClauseQuestion, new String[] { String.valueOf(group) }, null, null, COLUMN_GMAP_NICK_NAME + " COLLATE NOCASE ");
		  try { 
			  groupMap = new ArrayList<GroupMap>();
		      cursor.moveToFirst(); 
		      while (!cursor.isAfterLast()) { 
		    	  GroupMap data = cursorToGroupMap(cursor); 
		    	  groupMap.add(data); 
		        cursor.moveToNext(); 
		       }
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	return null;
		    } finally {
					cursor.close();
					db.close();		
				}
		return groupMap;
	}
	
	/**
	 * Prefix search on nickname: "jo" becomes the pattern "jo%", which matches "John" and "joan"
	 * because SQLite LIKE ignores ASCII case. A % or _ typed in chars acts as a wildcard. A null
	 * chars throws NullPointerException to the caller, since the query is built before the try.
	 */
	public ArrayList<GroupMap> searchGroupMap(String chars) {
		ArrayList<GroupMap> groupMap = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String whereClauseQuestion = COLUMN_GMAP_NICK_NAME + " LIKE ?";
		Cursor cursor = db.query(TABLE_NAME_GROUP_MAP, GROUP_MAP_COLUMNS, whereClauseQuestion, new String[] { chars.toString() + "%" }, null, null, COLUMN_GMAP_NICK_NAME + " COLLATE NOCASE ");
		  try { 
			  groupMap = new ArrayList<GroupMap>();
		      cursor.moveToFirst(); 
		      while (!cursor.isAfterLast()) { 
		    	  GroupMap data = cursorToGroupMap(cursor); 
		    	  groupMap.add(data); 
		        cursor.moveToNext(); 
		       }
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	return null;
		    } finally {
					cursor.close();
					db.close();		
				}
		return groupMap;
	}
	
	public ArrayList<Contacts> searchAllContacts(String chars) {
		// Same prefix matching as searchGroupMap, but against contacts and with the
		// CONTACT_COLUMNS projection so cursorToContact can read every field.
		ArrayList<Contacts> contacts = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String whereClauseQuestion = COLUMN_CNT_NICK_NAME + " LIKE ?";
		// Sorted by nickname, as getAllContactsList: the order-by preference is the sort direction
		// (ASC or DESC, or empty for ascending) after COLLATE NOCASE.
		Cursor cursor = db.query(TABLE_NAME_CONTACT, CONTACT_COLUMNS, whereClauseQuestion, new String[] { chars.toString() + "%" }, null, null, COLUMN_CNT_NICK_NAME + " COLLATE NOCASE " + prefs.getOrderBy());
		  try { 
			  contacts = new ArrayList<Contacts>();
		      cursor.moveToFirst(); 
		      while (!cursor.isAfterLast()) { 
		    	  Contacts contact = cursorToContact(cursor); 
		    	  contacts.add(contact); 
		        cursor.moveToNext(); 
		       }
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	return null;
		    } finally {
					cursor.close();
					db.close();		
				}
		return contacts;
	}
	
	/**
	 * Sets id, number, nickname and group name from the current groups_map row.
	 */
	private GroupMap cursorToGroupMap(Cursor cursor) {
		GroupMap groupMap = new GroupMap();
		groupMap.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
		groupMap.setNumber(cursor.getString(cursor.getColumnIndex(COLUMN_GMAP_NUMBER)));
		groupMap.setNickName(cursor.getString(cursor.getColumnIndex(COLUMN_GMAP_NICK_NAME)));
		groupMap.setGroupName(cursor.getString(cursor.getColumnIndex(COLUMN_GMAP_GROUP_NAME)));
		return groupMap;
	}
	
	/*
	 * 	All Data Of Notifications
	 */
	public ArrayList<Notifications> getAllNotification() {
		// Newest first: ordering by _id DESC works because autoincrement ids only grow, so the
		// latest insert comes first.
		ArrayList<Notifications> note = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME_NOTIFICATION, NOTIFICATION_COLUMNS, null, null, null, null, COLUMN_ID + " DESC");
		  try { 
			  note = new ArrayList<Notifications>();
		      cursor.moveToFirst(); 
		      while (!cursor.isAfterLast()) { 
		    	  Notifications notification = cursorToNotification(cursor); 
		    	  note.add(notification); 
		        cursor.moveToNext(); 
		       }
		    } catch (Exception e) {
		    	e.printStackTrace();
		    	return null;
		    } finally {
					cursor.close();
					db.close();		
				}
		return note;
	}
	
	/**
	 * Maps one notification row; the caller positions the cursor.
	 */
	private Notifications cursorToNotification(Cursor cursor) {
		Notifications note = new Notifications();
		note.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
		note.setDetail(cursor.getString(cursor.getColumnIndex(COLUMN_NOTE_DETAILS)));
		note.setDay(cursor.getString(cursor.getColumnIndex(COLUMN_NOTE_DAY)));
		note.setNotificationType(cursor.getString(cursor.getColumnIndex(COLUMN_NOTE_TYPE)));
		return note;
	}
	
	/*
	 * 	Check When Data Is perviously Exists or not
	 * 	Check Duplication
	 */
	
	 public boolean isAlreadyExists(String table, String search_column, String search_value) throws SQLException {
	 	// Generic existence check. Table and column are joined into the SQL text while the value
	 	// is bound, and LIMIT 1 stops at the first hit. For example, isAlreadyExists("groups",
	 	// "grp_name", "Family") returns true when that group exists. Any exception, such as an
	 	// unknown table name, also returns false, the same as not found.
	 	SQLiteDatabase db = this.getReadableDatabase();
	 	  Cursor c = null;
	 	  int count = 0;
	 	  try {
	 	    String query = "SELECT * FROM " + table + " WHERE " + search_column + " = ? LIMIT 1";
	 	    c = db.rawQuery(query, new String[] {search_value});
	 	    // moveToFirst succeeds only when at least one row came back, which makes count 1 and
	 	    // the result true.
	 	    if(c.moveToFirst()) {
	 	      count++;
	 	    }
	 	    if (count <= 0) {
	 	      return false;
	 	    }
	 	    return true;
	 	  } catch (Exception e) {
	 	    	e.printStackTrace();
	 	    	return false;
	 	  } finally {
	 	    if (c != null) {
	 	      c.close();
	 	    }
	 	    db.close();
	 	  } 
    }

	 public Contacts getContactDetails(String contact_id) {
		 	 // Always returns a Contacts object, even when no row matches. In that case the result
		 	 // is a freshly constructed, unfilled Contacts rather than null, and null is returned
		 	 // only on an exception.
		 	 SQLiteDatabase db = this.getReadableDatabase();
		 	 String selectQuery = "SELECT * FROM " + TABLE_NAME_CONTACT + " WHERE " + COLUMN_CNT_CONTACT_ID + " = ? LIMIT 1" ;
			 Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(contact_id) });
			 Contacts data = null;
		 	 try{   
		 		 data = new Contacts();
		        // LIMIT 1 means this loop runs at most once. The _id and blocked flag are not
		        // copied onto the result, so callers get those fields as a new Contacts holds
		        // them.
		        while(cursor.moveToNext()){
		        	String nickName = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_NICK_NAME));
		        	String fname = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_FIRST_NAME));
		        	String lname = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_LAST_NAME));
		        	String street = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_STREET));
		        	String city = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_CITY));
		        	String zipCode = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_ZIP_CODE));
		        	String company = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_COMPANY));
		        	String designation = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_DESIGNATION));
		        	int is_favourite = cursor.getInt(cursor.getColumnIndex(COLUMN_CNT_IS_FAVORITE));
		        	String bdate = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_BIRTHDATE));
		        	
		        	data = new Contacts();
		        	data.setNickName(nickName);
		        	data.setFirstName(fname);
		        	data.setLastName(lname);
		        	data.setStreet(street);
		        	data.setCity(city);
		        	data.setZipCode(zipCode);
		        	data.setCompany(company);
		        	data.setDesignation(designation);
		        	data.setBirthDate(bdate);
		        	data.setIsFavorite(is_favourite);
		        	data.setContact_id(cursor.getString(cursor.getColumnIndex(COLUMN_CNT_CONTACT_ID)));
		        } 
		     } catch (Exception e) {
			      e.printStackTrace();
			      return null;
			  } finally {
				  cursor.close();
				  db.close();		
			  }
			return data;
	 }

 	 public ArrayList<Contacts> getAllContactDetailsFromNickName(String nickName) {
 		// Exact, case-sensitive nickname match, which can return several contacts that share a
 		// nickname, for example when a caller resolves the duplicates listed by
 		// getDuplicateContactList.
 		SQLiteDatabase db = this.getReadableDatabase();
	 	 String selectQuery = "SELECT * FROM " + TABLE_NAME_CONTACT + " WHERE "	+ COLUMN_CNT_NICK_NAME + " = ?" ;
		 Cursor cursor = db.rawQuery(selectQuery, new String[] {nickName});
	 	 ArrayList<Contacts> contactsList = null;
		 try{   
			contactsList = new ArrayList<Contacts>();
			while(cursor.moveToNext()){
				Contacts data = new Contacts();
	        	
	        	// The text contact id is read as a long and used for both id and contact_id, so a
	        	// stored id "42" gives id 42 and contact_id "42".
	        	long id = cursor.getLong(cursor.getColumnIndex(COLUMN_CNT_CONTACT_ID));
	        	String nickname = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_NICK_NAME));
	        	String fname = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_FIRST_NAME));
	        	String lname = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_LAST_NAME));
	        	String bday = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_BIRTHDATE));
	        	String city = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_CITY));
	        	String street = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_STREET));
	        	String zip = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_ZIP_CODE));
	        	String company = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_COMPANY));
	        	String title = cursor.getString(cursor.getColumnIndex(COLUMN_CNT_DESIGNATION));
	        	int isFav = cursor.getInt(cursor.getColumnIndex(COLUMN_CNT_IS_FAVORITE));
	        	
	        	data.setId(id);
	        	data.setContact_id(String.valueOf(id));
	        	data.setNickName(nickname);
	        	// These columns are declared not null, so getString returns a string and isEmpty
	        	// is never called on null. An empty value skips its setter, leaving that field as
	        	// a new Contacts holds it.
	        	if(!fname.isEmpty()){
	        		data.setFirstName(fname);
	        	}
	        	if(!lname.isEmpty()){
	        		data.setLastName(lname);
	        	}
	        	if(!bday.isEmpty()){
	        		data.setBirthDate(bday);
	        	}
	        	if(!city.isEmpty()){
	        		data.setCity(city);
	        	}
	        	if(!street.isEmpty()){
	        		data.setStreet(street);
	        	}
	        	if(!zip.isEmpty()){
	        		data.setZipCode(zip);
	        	}
	        	if(!company.isEmpty()){
	        		data.setCompany(company);
	        	}
	        	if(!title.isEmpty()){
	        		data.setDesignation(title);
	        	}
	        	// The favourite flag is set only for the value 1; any other stored value leaves
	        	// the field untouched.
	        	if(isFav == 1){
	        		data.setIsFavorite(1);
	        	}
	        	
	        	contactsList.add(data);
			}
		 } catch (Exception e) {
			 e.printStackTrace();
			 return null;
		 } finally {
			 cursor.close();
			 db.close();		
		 }
	 	 return contactsList;
 	 }

	 public ArrayList<String> getContactNumbers(String contact_id) {
		 // Decrypts each phone number of one contact. Every row has its own key, derived by getMd5
		 // from that row's create date, so a number can only be read back with the date it was
		 // stored with.
		 SQLiteDatabase db = this.getReadableDatabase();
		   String selectQuery = "SELECT * FROM " + TABLE_NAME_PHONE + " WHERE "	+ COLUMN_PHN_CONTACT_ID + " = ?";
		   Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(contact_id) });
		   ArrayList<String> numberList = null;
		   try{   
		    numberList =  new ArrayList<String>();
		        while(cursor.moveToNext()){
		        	String createdDate = cursor.getString(cursor.getColumnIndex(COLUMN_PHN_CREATE_DATE));
		        	String key = AESCryptography.getMd5(createdDate);
					String storedNumber = cursor.getString(cursor.getColumnIndex(COLUMN_PHN_NUMBER));
					// Empty stored values are skipped before decrypt is called. A decrypt failure
					// on any row drops into the catch, and the whole method returns null rather
					// than a partial list.
					if(!storedNumber.isEmpty()){
						numberList.add(AESCryptography.decrypt(key, storedNumber));
					}
		        }
		     } catch (Exception e) {
			      e.printStackTrace();
			      return null;
			  } finally {
				  cursor.close();
				  db.close();		
			  }
		 return numberList;
	 }
	 
	 public ArrayList<String> getContactEmails(String contact_id) {
		 // Same per-row key scheme as getContactNumbers, but here each address is decrypted first
		 // and the empty check applies to the decrypted text.
		 SQLiteDatabase db = this.getReadableDatabase();
		 String selectQuery = "SELECT * FROM " + TABLE_NAME_EMAIL + " WHERE "	+ COLUMN_EML_CONTACT_ID + " = ?";
		 Cursor cursor;
		 ArrayList<String> emailList = null;
		 cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(contact_id) });
	     try{   
	    	 emailList =  new ArrayList<String>();
	        while(cursor.moveToNext()){
	        	String createdDate = cursor.getString(cursor.getColumnIndex(COLUMN_EML_CREATE_DATE));
	        	String key = AESCryptography.getMd5(createdDate);
	        	String email = cursor.getString(cursor.getColumnIndex(COLUMN_EML_EMAIL_ID));
	        	email = AESCryptography.decrypt(key, email);
				if(!email.isEmpty()){
	        		emailList.add(email);
	        	}
	        }
	     } catch (Exception e) {
		      e.printStackTrace();
		      return null;
		  } finally {
			cursor.close();
			db.close();		
		  }
	   return emailList;
	 }
	 
	 /*
	  * Get contact name from phone number
	  */
	 
	 public String getNameFromNumber(String phoneNumber,ArrayList<String> PhoneNumberList, ArrayList<Phones> phoneList) {
		 // Resolves a caller number to a contact nickname and falls back to the number itself.
		 // PhoneNumberList and phoneList are read as parallel lists: the phone at position i in
		 // phoneList belongs to the number at position i in PhoneNumberList.
		 String from = phoneNumber;
		 SQLiteDatabase db = this.getReadableDatabase();
		 try { 
		       // An empty number sets the result to "Unknown". The lookup below then finds nothing
		       // for it unless PhoneNumberList holds an empty string. A null number throws here,
		       // and the catch returns phoneNumber, which is null.
		       if (phoneNumber.isEmpty()) {
			          from = "Unknown";
			          
			   }
		       
		 // Remove Void space from Phone number
			  phoneNumber = phoneNumber.replaceAll(" ", "");
			  
			  // Keeps the last ten characters once spaces are gone, for example "+91 98765 43210"
			  // becomes "+919876543210" and then "9876543210". A match needs PhoneNumberList
			  // entries in this same trimmed form.
			  if(phoneNumber!=null && phoneNumber.length()>=10){
			   phoneNumber = phoneNumber.substring(phoneNumber.length() - 10); 
			  }
			  
		       // indexOf returns the first position, so when a number appears twice, the contact
		       // of its first entry wins.
		       if (PhoneNumberList.contains(phoneNumber)) {
		    		  int index = PhoneNumberList.indexOf(phoneNumber);
		    		  
		    		  Phones p = phoneList.get(index);
		    		  String contact_id = p.getContact_id();
		    		  
		    		  // LIKE without wildcards behaves as a case-insensitive equality on the
		    		  // contact id, though a % or _ in the id would act as a pattern.
		    		  String nickNameQuery = "SELECT cnt_nick FROM "	+ TABLE_NAME_CONTACT + " WHERE " + COLUMN_CNT_CONTACT_ID + " LIKE ?";
		    		  Cursor cursor = db.rawQuery(nickNameQuery, new String[]{contact_id});
		    		  Log.e("Contact","size"+cursor.getCount());
		    		  try {
							cursor.moveToFirst();
							if (!cursor.isAfterLast()) {
								// Only cnt_nick is selected, so column 0 is the nickname; with no
								// matching contact the result stays the number.
								from = cursor.getString(0);
							} 
					} catch (Exception e) {
							e.printStackTrace();
						} finally {
							cursor.close();
						}
		    		
		       }
	 } catch (Exception e) {
		e.printStackTrace();
		// On an exception the result is the number as far as it was normalized, for example
		// "9876543210" rather than the original spaced form.
		from = phoneNumber;
	 } finally {
		db.close();
	 }
	 return from;		
	 }
	 
	 /*
	  * Get contact name from phone number, "Unknown" when not found
	  */
	 
	 public String getNameFromNumberFromCallLog(String phoneNumber,ArrayList<String> PhoneNumberList, ArrayList<Phones> phoneList) {
		 // Same lookup and normalization as getNameFromNumber, but the result stays "Unknown"
		 // whenever no contact matches, instead of falling back to the number.
		 String from = "Unknown";
		 SQLiteDatabase db = this.getReadableDatabase();
		 try { 
		       if (phoneNumber.isEmpty()) {
			          from = "Unknown";
		       }
		       
		 // Remove Void space from Phone number
			  phoneNumber = phoneNumber.replaceAll(" ", "");
			  
			  if(phoneNumber!=null && phoneNumber.length()>=10){
			   phoneNumber = phoneNumber.substring(phoneNumber.length() - 10); 
			  }
	
		       if (PhoneNumberList.contains(phoneNumber)) {
		    		  int index = PhoneNumberList.indexOf(phoneNumber);
		    		  
		    		  Phones p = phoneList.get(index);
		    		  String contact_id = p.getContact_id();
		    		  
		    		  String nickNameQuery = "SELECT cnt_nick FROM "	+ TABLE_NAME_CONTACT + " WHERE " + COLUMN_CNT_CONTACT_ID + " LIKE ?";
		    		  Cursor cursor = db.rawQuery(nickNameQuery, new String[]{contact_id});
		    		  try {
							cursor.moveToFirst();
							if (!cursor.isAfterLast()) {
								from = cursor.getString(0);
							}
		    		  } catch (Exception e) {
						e.printStackTrace();
				      } finally {
						cursor.close();
				      }
		       }
	 } catch (Exception e) {
		e.printStackTrace();
		// As in getNameFromNumber, an exception returns the possibly trimmed number instead of
		// "Unknown".
		from = phoneNumber;
	 } finally {
		db.close();
	 }
	 return from;		
	 }
	
	 public ArrayList<String> getBlockContactList() {
		 // Returns each blacklist row as one string of name, colon, number, for example
		 // "Ann:12345". With no ORDER BY, rows come in whatever order SQLite returns them.
		 SQLiteDatabase db = this.getReadableDatabase();
		 String sql = "SELECT * FROM "+DatabaseHandler.TABLE_NAME_BLACKLIST +";";
		 Cursor cursor = db.rawQuery(sql, null);
		 ArrayList<String> blockedNumberList = null;
		 try{   
			 blockedNumberList = new ArrayList<String>();
		        while(cursor.moveToNext()){
		        	String from = cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_BLK_NUMBER));
		        	String name = cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_BLK_NAME));
		        	blockedNumberList.add(name +":"+from);
		        }
		       
		     } catch (Exception e) {
			      e.printStackTrace();
			      return null;
		  } finally {
			  cursor.close();
			  db.close();		
		  }
		 return blockedNumberList;
	
	 }
	 
	 /**
	  * Newest first by _id; each row is turned into a BlockedCall through its four-argument
	  * constructor.
	  */
	 public ArrayList<BlockedCall> getBlockCallsList() {
		ArrayList<BlockedCall> blockedCallsList;SQLiteDatabase db = this.getReadableDatabase();
		String sql = "SELECT * FROM "+DatabaseHandler.TABLE_NAME_BLOCKED_CALL +" ORDER BY _id DESC;";
		Cursor cursor = db.rawQuery(sql, null);
		try{   
			blockedCallsList = new ArrayList<BlockedCall>();
		        while(cursor.moveToNext()){
		        	BlockedCall blockedCall = new BlockedCall(cursor.getLong(cursor.getColumnIndex(DatabaseHandler.COLUMN_ID)), 
		        										cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_BCALL_NUMBER)), 
		        										cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_BCALL_NAME)),
		        										cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_BCALL_CALLED_AT)));
		        	blockedCallsList.add(blockedCall);
		        }
		     } catch (Exception e) {
			      e.printStackTrace();
			      return null;
		  } finally {
			  cursor.close();
			  db.close();		
		  }
		 return blockedCallsList;
	 }
	 
	 /**
	  * Same as getBlockCallsList for blocked messages: newest first, mapped through the BlockedSms
	  * constructor.
	  */
	 public ArrayList<BlockedSms> getBlockSMSList() {
			ArrayList<BlockedSms> blockedSMSList;
			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "SELECT * FROM "+DatabaseHandler.TABLE_NAME_BLOCKED_SMS +" ORDER BY _id DESC;";
			Cursor cursor = db.rawQuery(sql, null);
			try{   
				blockedSMSList = new ArrayList<BlockedSms>();
			        while(cursor.moveToNext()){
			        	BlockedSms blockedSMS= new BlockedSms(cursor.getLong(cursor.getColumnIndex(DatabaseHandler.COLUMN_ID)), 
			        										cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_BSMS_BODY)), 
			        										cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_BSMS_SENDER)),
			        										cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_BSMS_RECEIVED_AT)));
			        	blockedSMSList.add(blockedSMS);
			        }
			     } catch (Exception e) {
				      e.printStackTrace();
				      return null;
			  } finally {
				  cursor.close();
				  db.close();		
			  }
			 return blockedSMSList;
	 }
	 
	 public ArrayList<Contacts> getAllContactsList() {
		// A light listing that fills only _id, contact id and nickname through the three-argument
		// Contacts constructor, sorted by nickname ignoring case in the direction the order-by
		// preference gives.
		ArrayList<Contacts> contactsList;
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "SELECT * FROM "+DatabaseHandler.TABLE_NAME_CONTACT +" ORDER BY " + DatabaseHandler.COLUMN_CNT_NICK_NAME + " COLLATE NOCASE " + prefs.getOrderBy() + ";";
		Cursor cursor = db.rawQuery(sql, null);
		try{   
			contactsList = new ArrayList<Contacts>();
		        while(cursor.moveToNext()){
		        	Contacts contact = new Contacts(cursor.getLong(cursor.getColumnIndex(DatabaseHandler.COLUMN_ID)), 
		        										cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_CNT_CONTACT_ID)), 
		        										cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_CNT_NICK_NAME)));
		        	contactsList.add(contact);
		        }
		     } catch (Exception e) {
			      e.printStackTrace();
			      return null;
		  } finally {
			  cursor.close();
			  db.close();		
		  }
		 return contactsList;
	 }
	 
	 /**
	  * Only rows whose favourite flag is exactly 1. The sort uses the default binary collation, so
	  * it is case-sensitive: "Zed" comes before "amy".
	  */
	 public ArrayList<Contacts> getFavouriteContactsList() {
			ArrayList<Contacts> contactsList;
			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "SELECT * FROM "+DatabaseHandler.TABLE_NAME_CONTACT +" WHERE " + DatabaseHandler.COLUMN_CNT_IS_FAVORITE + " = 1 " + " ORDER BY " + DatabaseHandler.COLUMN_CNT_NICK_NAME;
			Cursor cursor = db.rawQuery(sql, null);
			try{   
				contactsList = new ArrayList<Contacts>();
			        while(cursor.moveToNext()){
			        	Contacts contact = new Contacts(cursor.getLong(cursor.getColumnIndex(DatabaseHandler.COLUMN_ID)), 
			        										cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_CNT_CONTACT_ID)), 
			        										cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_CNT_NICK_NAME)));
			        	contactsList.add(contact);
			        }
			     } catch (Exception e) {
				      e.printStackTrace();
				      return null;
			  } finally {
				  cursor.close();
				  db.close();		
			  }
			 return contactsList;
	}
	 
	 /**
	  * For each group a second count query runs on the same open handle while the outer cursor is
	  * still open. The count matches the exact group name in groups_map, so "Family" with three
	  * member rows gives Groups(id, "Family", 3).
	  */
	 public ArrayList<Groups> getAllGroupsList() {
			ArrayList<Groups> groupContactList;
			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "SELECT * FROM "+DatabaseHandler.TABLE_NAME_GROUP +" ORDER BY " + DatabaseHandler.COLUMN_GROUP_NAME + " COLLATE NOCASE;";
			Cursor cursor = db.rawQuery(sql, null);
			try{   
				groupContactList = new ArrayList<Groups>();
			        while(cursor.moveToNext()){
			        	String name = cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_GROUP_NAME));
			        	String memberCountQuery = "select count(*) from "
								+ DatabaseHandler.TABLE_NAME_GROUP_MAP + " where "
								+ DatabaseHandler.COLUMN_GMAP_GROUP_NAME
								+ " = ?";
			        	
			        	Groups group = new Groups(cursor.getLong(cursor.getColumnIndex(DatabaseHandler.COLUMN_ID)), 
										name, 
										(int) DatabaseUtils.longForQuery(db,memberCountQuery, new String[] { name }));
			        	groupContactList.add(group);
			        }
			     } catch (Exception e) {
				      e.printStackTrace();
				      return null;
			     } finally {
				    cursor.close();
				    db.close();		
			     }
			 return groupContactList;
	 }
	 
	 /**
	  * Returns a map with two keys, "contactNameList" and "idList", holding parallel lists. Entry
	  * i is "nickname:number" and its groups_map _id as text, which is the value
	  * deleteGroupMapById takes. An empty group still yields both keys with empty lists.
	  */
	 public Map<String, ArrayList<String>> getGroupContactList(String group_name) {
			Map<String, ArrayList<String>> groupContacts;
			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "SELECT * FROM "+DatabaseHandler.TABLE_NAME_GROUP_MAP +" WHERE " + DatabaseHandler.COLUMN_GMAP_GROUP_NAME + " =? ORDER BY " + DatabaseHandler.COLUMN_GMAP_NICK_NAME + " COLLATE NOCASE;";
			Cursor cursor = db.rawQuery(sql, new String[]{group_name});
			try{   
				groupContacts = new HashMap<String, ArrayList<String>>();
				ArrayList<String> contactNameList = new ArrayList<String>();
				ArrayList<String> idList = new ArrayList<String>();
				while(cursor.moveToNext()){
		        	String name = cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_GMAP_NICK_NAME));
					String phoneNumber = cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_GMAP_NUMBER));
					String member_id = String.valueOf(cursor.getInt(cursor.getColumnIndex(DatabaseHandler.COLUMN_ID)));
					contactNameList.add(name+":"+phoneNumber);
					idList.add(member_id);
				}
				groupContacts.put("contactNameList", contactNameList);
				groupContacts.put("idList",idList);
				
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				cursor.close();
				db.close();
			}
			return groupContacts;
	 }
	 
	 /**
	  * Groups contacts by exact nickname with the default case-sensitive comparison, so "Ann" and
	  * "ann" are not counted as duplicates, while three rows named "Ann" give one entry. The
	  * selected _id comes from an unspecified row of each group and is not read.
	  */
	 public ArrayList<String> getDuplicateContactList() {
			ArrayList<String> duplicateNameList;
			SQLiteDatabase db = this.getReadableDatabase();
			String sql = "SELECT "+DatabaseHandler.COLUMN_CNT_NICK_NAME+","+DatabaseHandler.COLUMN_ID+" FROM "+DatabaseHandler.TABLE_NAME_CONTACT +" GROUP BY " + DatabaseHandler.COLUMN_CNT_NICK_NAME + " HAVING COUNT("+DatabaseHandler.COLUMN_CNT_NICK_NAME+") > 1";
			Cursor cursor = db.rawQuery(sql, null);
			try{   
				duplicateNameList = new ArrayList<String>();
			        while(cursor.moveToNext()){
			        	String name = cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_CNT_NICK_NAME));
			        	// The list holds nicknames, one per duplicated name.
			        	duplicateNameList.add(name);
			        }
			     } catch (Exception e) {
				      e.printStackTrace();
				      return null;
			     } finally {
				    cursor.close();
				    db.close();		
			     }
			 return duplicateNameList;
	 }
	 
	 /**
	  * With an empty search every contact is returned, otherwise a prefix LIKE on nickname. Both
	  * are sorted ignoring case, and each row becomes a two-field Contacts of contact id and
	  * nickname. A null search_name throws before the try.
	  */
	 public ArrayList<Contacts> getContactListForSelectionScreen(String search_name, ArrayList<String> duplicateList) {
		 	ArrayList<Contacts> contactList;
			SQLiteDatabase db = this.getReadableDatabase();
			String sql;
			String[] args = null;
			if(search_name.isEmpty()) {
				sql = "SELECT * FROM "+DatabaseHandler.TABLE_NAME_CONTACT +" ORDER BY " + DatabaseHandler.COLUMN_CNT_NICK_NAME + " COLLATE NOCASE;";
			}else {
				sql = "SELECT * FROM "+DatabaseHandler.TABLE_NAME_CONTACT +" WHERE " + DatabaseHandler.COLUMN_CNT_NICK_NAME + " LIKE ? ORDER BY " + DatabaseHandler.COLUMN_CNT_NICK_NAME + " COLLATE NOCASE;";
				args = new String[] { search_name + "%" };
			}
			// args stays null for the unfiltered query because that SQL has no placeholder to
			// bind.
			Cursor cursor = db.rawQuery(sql, args);
			try{   
				contactList = new ArrayList<Contacts>();
			        while(cursor.moveToNext()){
			        	String contact_id = cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_CNT_CONTACT_ID));
			        	String nickName = cursor.getString(cursor.getColumnIndex(DatabaseHandler.COLUMN_CNT_NICK_NAME));
			        	Contacts data = new Contacts(contact_id, nickName);
			        	contactList.add(data);
			        }
			    } catch (Exception e) {
				   e.printStackTrace();
				   return null;
			    } finally {
				   cursor.close();
				   db.close();		
			    }
			 return contactList;
	 }
	

}
