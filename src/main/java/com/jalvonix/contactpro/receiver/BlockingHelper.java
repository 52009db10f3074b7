package com.jalvonix.contactpro.receiver;

import android.content.Context;
import android.util.Log;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.AESCryptography;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.NotificationBuilder;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.BlackList;
import com.jalvonix.contactpro.model.Notifications;
import com.jalvonix.contactpro.model.Phones;
import com.jalvonix.contactpro.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * What CallReceiver and SmsReceiver share: the blocking rule, the blacklist match, the contact
 * name lookup and the stored and posted notification.
 */
final class BlockingHelper {

    /** The time format of stored notifications (as AlarmService writes them), also used for the
     * time of a blocked call or SMS. */
    static final String TIME_FORMAT = "hh:mm aa,dd MMM";

    static final String UNKNOWN = "Unknown";

    private BlockingHelper() {
    }

    static String now() {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Whether the blocking rule ("calls_sms", "calls" or "sms") covers calls; unset blocks both.
     */
    static boolean blocksCalls(Preferences prefs) {
        String rule = prefs.getBlockingRule();
        return rule == null || rule.isEmpty() || rule.toLowerCase(Locale.US).contains("call");
    }

    static boolean blocksSms(Preferences prefs) {
        String rule = prefs.getBlockingRule();
        return rule == null || rule.isEmpty() || rule.toLowerCase(Locale.US).contains("sms");
    }

    /**
     * The form numbers are compared in: the last 10 digits, so "+1 555-123-4567" and
     * "5551234567" match. A sender name with letters (such as "VM-BANK") is compared as written,
     * without spaces and ignoring case.
     */
    static String comparable(String number) {
        if (number == null) {
            return "";
        }
        if (number.matches(".*[A-Za-z].*")) {
            return number.replaceAll("\\s", "").toLowerCase(Locale.US);
        }
        String digits = number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /**
     * @return the blacklist entry (numbers are stored there as entered, not encrypted) that
     * matches the number, or null
     */
    static BlackList findBlacklisted(ArrayList<BlackList> blacklist, String number) {
        String wanted = comparable(number);
        if (blacklist == null || wanted.isEmpty()) {
            return null;
        }
        for (BlackList entry : blacklist) {
            if (wanted.equals(comparable(entry.getNumber()))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Looks the number up among the stored (encrypted) phone numbers, as the screens do.
     *
     * @return the contact's nickname, or "Unknown"
     */
    static String contactName(DatabaseHandler db, String number) {
        ArrayList<Phones> phoneList = db.getAllPhone();
        if (phoneList == null) {
            phoneList = new ArrayList<Phones>();
        }
        ArrayList<String> phoneNumberList = new ArrayList<String>();
        for (Phones data : phoneList) {
            String phone = AESCryptography.decrypt(AESCryptography.getMd5(data.getIsCreated()),
                    data.getNumber());
            phoneNumberList.add(phone.length() >= 10 ? phone.substring(phone.length() - 10) : phone);
        }
        String name = db.getNameFromNumberFromCallLog(number, phoneNumberList, phoneList);
        return name == null || name.isEmpty() ? UNKNOWN : name;
    }

    /**
     * @return the contact's name, else the name kept with the blacklist entry, else the number
     */
    static String displayName(String contactName, BlackList entry, String number) {
        if (contactName != null && !contactName.isEmpty() && !UNKNOWN.equals(contactName)) {
            return contactName;
        }
        String listed = entry.getName();
        if (listed != null && !listed.isEmpty() && !UNKNOWN.equals(listed)) {
            return listed;
        }
        return number;
    }

    /**
     * Stores a Notifications row of the type ("call" or "sms"), which also raises the unread
     * count, and posts the system notification when notifications are enabled.
     */
    static void notifyBlocked(Context context, DatabaseHandler db, Preferences prefs, String type,
                              String title, String message, int notificationId, String time) {
        Notifications note = new Notifications();
        note.setDetail(message);
        note.setDay(time);
        note.setNotificationType(type);
        db.createNotification(note);

        if (prefs.getNotificationEnable()) {
            try {
                new NotificationBuilder(context, MainActivity.class, R.drawable.notification_icon,
                        title, message, notificationId).showNotification();
            } catch (RuntimeException e) {
                Log.e("BlockingHelper", "could not post the notification", e);
            }
        }
    }
}
