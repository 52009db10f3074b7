/*
 * Parses an incoming SMS broadcast, joins its parts per sending address, and for each sender found
 * on the blacklist stores a BlockedSms row and a notification through BlockingHelper; other
 * senders are left alone. The blocking rule is checked before the messages are parsed or the
 * database is opened.
 */
package com.jalvonix.contactpro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.NotificationBuilder;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.BlackList;
import com.jalvonix.contactpro.model.BlockedSms;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Receives android.provider.Telephony.SMS_RECEIVED. A message from a blacklisted sender is
 * recorded as blocked when the blocking rule covers SMS.
 */
public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Preferences prefs = new Preferences(context);
        // An empty or unset rule counts as blocking SMS.
        if (!BlockingHelper.blocksSms(prefs)) {
            return;
        }

        SmsMessage[] messages;
        try {
            // A malformed intent ends the receiver with a log line instead of a crash.
            messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        } catch (RuntimeException e) {
            Log.e("SmsReceiver", "unreadable SMS intent", e);
            return;
        }
        if (messages == null || messages.length == 0) {
            return;
        }

        // The parts of a long message arrive together; they are joined per sender.
        LinkedHashMap<String, StringBuilder> bodies = new LinkedHashMap<String, StringBuilder>();
        // The LinkedHashMap keeps senders in arrival order, so their rows and notifications are
        // written in that order.
        for (SmsMessage message : messages) {
            // A part without an address cannot be matched against the list.
            if (message == null || message.getOriginatingAddress() == null) {
                continue;
            }
            String sender = message.getOriginatingAddress();
            StringBuilder body = bodies.get(sender);
            if (body == null) {
                body = new StringBuilder();
                bodies.put(sender, body);
            }
            // The sender's entry already exists at this point, so a sender whose parts have no
            // body is still checked and, if listed, recorded with an empty body.
            if (message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        if (bodies.isEmpty()) {
            return;
        }

        DatabaseHandler db = new DatabaseHandler(context);
        // The blacklist is read once and reused for every sender.
        ArrayList<BlackList> blacklist = db.getAllBlackList();
        boolean blocked = false;
        for (Map.Entry<String, StringBuilder> sms : bodies.entrySet()) {
            String sender = sms.getKey();
            // For example "vm-bank" matches an entry "VM BANK", since letters are compared
            // lowercased without spaces.
            BlackList entry = BlockingHelper.findBlacklisted(blacklist, sender);
            if (entry == null) {
                continue;
            }
            blocked = true;

            String time = BlockingHelper.now();
            db.createBlockedSms(new BlockedSms(0, sms.getValue().toString(), sender, time));

            // The name is looked up only for the notification text; the stored row holds the
            // sender address.
            String name = BlockingHelper.contactName(db, sender);
            String message = "Blocked SMS from " + BlockingHelper.displayName(name, entry, sender);
            BlockingHelper.notifyBlocked(context, db, prefs, "sms", "Blocked SMS", message,
                    NotificationBuilder.SMS_ID, time);
        }

        // Only a default SMS app can keep a message out of the inbox on Android 4.4+, where this
        // broadcast is no longer ordered.
        if (blocked && isOrderedBroadcast()) {
            // The isOrderedBroadcast guard limits this to ordered deliveries, where aborting keeps
            // lower-priority receivers from getting the message.
            abortBroadcast();
        }
    }
}
