package com.jalvonix.contactpro.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {

    public static String SKIP_SPLASH_SCREEN = "show_splace_screen";
    public static String SYNCED_CONTACT = "Contact_synced";
    public static String MAX_CONTACT_ID = "contact_max_id";
    public static String NOTIFICATION_COUNT = "notification_count";
    public static String CONTACT_VIEW_BY_GRID = "Contact_view_by_grid";

    public static String CONTACT_VIEW_BY = "pref_view_by";
    public static String CONTACT_ORDER_BY = "pref_order_by";
    public static String CONTACT_SYNC = "pref_sync_contacts";
    public static String CONTACT_EXPORT = "pref_export";
    public static String CONTACT_IMPORT = "pref_import";

    public static String AUTO_BACKUP_UPDATED = "auto_backup_updated";
    public static String AUTO_BACKUP_DATE = "auto_backup_date";
    public static String TAKE_AUTO_BACKUP = "take_auto_backup";
    public static String USER_NAME = "auto_backup_user_name";
    public static String PASSWORD = "auto_backup_password";

    public static String BLOCKING_RULES = "pref_blocking_rules";

    public static String ENABLE_NOTIFICATION = "pref_enable_notification";

    public static String RESET_PASSWORD = "pref_reset_password";
    public static String NEW_REGISTER = "pref_register";

    Context mContext;
    SharedPreferences preferences;

    public Preferences(Context context) {
        super();
        this.mContext = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public SharedPreferences getSharedPreferences() {
        return preferences;
    }

    /**
     * Get the contact's order.
     *
     * @return order, empty if not set
     */
    public String getOrderBy() {
        return preferences.getString(CONTACT_ORDER_BY, "");
    }

    public int getNotificationCount() {
        return preferences.getInt(NOTIFICATION_COUNT, 0);
    }

    /**
     * Get the Maximum contact id.
     *
     * @return long  contact id, -1 if not set
     */
    public long getMaxContactId() {
        return preferences.getLong(MAX_CONTACT_ID, -1);
    }

    /**
     * Get the View by information
     *
     * @return viewby, empty if not set
     */
    public String getViewBy() {
        return preferences.getString(CONTACT_VIEW_BY, "");
    }

    /**
     * Get the View by grid information
     *
     * @return true if contacts are shown as a grid
     */
    public Boolean getViewByGrid() {
        return preferences.getBoolean(CONTACT_VIEW_BY_GRID, false);
    }

    /**
     * Get the account user name information
     *
     * @return userName
     */
    public String getUserName() {
        return preferences.getString(USER_NAME, "");
    }

    /**
     * Get the account password information
     *
     * @return password
     */
    public String getPassword() {
        return preferences.getString(PASSWORD, "");
    }

    public String getBlockingRule() {
        return preferences.getString(BLOCKING_RULES, "");
    }

    public boolean getNotificationEnable() {
        return preferences.getBoolean(ENABLE_NOTIFICATION, false);
    }
}
