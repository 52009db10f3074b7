package com.jalvonix.contactpro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.NotificationBuilder;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.BlackList;
import com.jalvonix.contactpro.model.BlockedCall;
import com.jalvonix.contactpro.ui.CallingScreen;

/**
 * Receives android.intent.action.PHONE_STATE. A ringing call from a blacklisted number is hung up
 * and recorded when the blocking rule covers calls; any other caller gets the caller-ID screen,
 * which is closed again when the call is answered or ends.
 */
public class CallReceiver extends BroadcastReceiver {

    private static final String TAG = "CallReceiver";

    /** CallingScreen finishes on this broadcast. */
    static final String ACTION_FINISH_CALLING_SCREEN = "finish_activity";

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            // Android 9+ sends the ringing broadcast twice, once without the number; a hidden
            // number never has one.
            if (number != null && !number.isEmpty()) {
                onRinging(context, number);
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)
                || TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            Intent finish = new Intent(ACTION_FINISH_CALLING_SCREEN);
            finish.setPackage(context.getPackageName());
            context.sendBroadcast(finish);
        }
    }

    private void onRinging(Context context, String number) {
        DatabaseHandler db = new DatabaseHandler(context);
        Preferences prefs = new Preferences(context);

        BlackList entry = BlockingHelper.blocksCalls(prefs)
                ? BlockingHelper.findBlacklisted(db.getAllBlackList(), number) : null;
        if (entry != null) {
            endCall(context);

            String time = BlockingHelper.now();
            String name = BlockingHelper.contactName(db, number);
            db.createBlockedCall(new BlockedCall(0, number, name, time));

            String message = "Blocked call from " + BlockingHelper.displayName(name, entry, number);
            BlockingHelper.notifyBlocked(context, db, prefs, "call", "Blocked call", message,
                    NotificationBuilder.CALL_ID, time);
        } else {
            Intent callingScreen = new Intent(context, CallingScreen.class);
            callingScreen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callingScreen.putExtra("incomingNumber", number);
            try {
                context.startActivity(callingScreen);
            } catch (RuntimeException e) {
                Log.e(TAG, "could not show the caller-ID screen", e);
            }
        }
    }

    /**
     * Hangs up the ringing call. TelecomManager.endCall exists from Android 9 and needs
     * ANSWER_PHONE_CALLS; without either the call keeps ringing.
     */
    @SuppressWarnings("deprecation")
    private static void endCall(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Log.w(TAG, "ending a call needs Android 9 or later");
            return;
        }
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        try {
            if (telecomManager != null) {
                telecomManager.endCall();
            }
        } catch (SecurityException e) {
            Log.e(TAG, "ANSWER_PHONE_CALLS not granted, the call was not ended", e);
        }
    }
}
