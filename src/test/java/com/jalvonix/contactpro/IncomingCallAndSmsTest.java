/*
 * Drives the app's phone-state and SMS broadcast handling through Robolectric and checks what
 * follows: hang-ups, rows in the database, posted notifications and started screens. Each test
 * first writes the blocking rule and notification switch into the preferences and adds numbers to
 * the blacklist, then fires a broadcast and idles the main looper before asserting.
 * EndCallRecorder stands in for TelecomManager.endCall, so a hang-up shows up as a count that
 * setUp resets. A notification is checked twice: as the row stored in the database and as the one
 * posted to the shadowed NotificationManager.
 */
package com.jalvonix.contactpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.NotificationBuilder;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.BlackList;
import com.jalvonix.contactpro.model.BlockedSms;
import com.jalvonix.contactpro.model.Notifications;
import com.jalvonix.contactpro.ui.BlockedCallsFragment;
import com.jalvonix.contactpro.ui.CallingScreen;
import com.jalvonix.contactpro.ui.MainActivity;
import com.jalvonix.contactpro.ui.TabBlackListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.Arrays;

/**
 * The shadow is registered for the whole class, so every test's TelecomManager counts hang-ups
 * through EndCallRecorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncomingCallAndSmsTest.EndCallRecorder.class)
public class IncomingCallAndSmsTest {

    /** Robolectric's TelecomManager ignores endCall; this one counts the hang-ups. */
    @Implements(TelecomManager.class)
    public static class EndCallRecorder extends ShadowTelecomManager {
        /**
         * Static so the tests can read the count without reaching the shadow instance; it outlives
         * a test, which is why setUp sets it back to zero.
         */
        static int ended;

        /**
         * Marks this method as the one Robolectric runs in place of the framework's endCall.
         */
        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            // Reports the call as ended, as a successful hang-up would.
            return true;
        }
    }

    /** GSM deliver PDU: from +31641600986, "How are you?". */
    private static final String PDU =
            "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    private Application app;
    private DatabaseHandler db;
    /**
     * Read by notification id in assertStoredAndPosted and by size in the last test, where zero
     * proves nothing was posted.
     */
    private ShadowNotificationManager posted;

    @Before
    public void setUp() throws Exception {
        app = TestDevice.setUp();
        TestDevice.grantAll();
        db = TestDevice.database();
        posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Without this reset, hang-ups from an earlier test would add to the count and break the
        // exact 0 and 1 checks.
        EndCallRecorder.ended = 0;
    }

    @Test
    public void blacklistedCallerIsEndedStoredListedAndNotified() throws Exception {
        // Rule "calls_sms" with notifications on; the last test shows that rule "sms" lets the
        // same blacklisted caller through.
        setPrefs("calls_sms", true);
        blacklist("+16505550199");

        // The blacklisted number rings, which should end the call at once rather than show the
        // caller screen.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+16505550199");

        // Exactly one hang-up: the single ringing broadcast must not end the call twice.
        assertEquals(1, EndCallRecorder.ended);
        assertEquals("+16505550199", db.getBlockCallsList().get(0).getNumber());
        assertStoredAndPosted("call", "Blocked call from +16505550199", NotificationBuilder.CALL_ID, "Blocked call");
        // A blocked call starts no activity, unlike the ringing in the next test, which opens
        // CallingScreen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Drawer "Blacklist", second tab: Blocked calls.
        MainActivity main = Screens.openMainScreen();
        assertTrue(Screens.openFromDrawer(main, R.id.blacklist) instanceof TabBlackListFragment);
        // Tab position 1 is the Blocked calls page; the row list must hold only the number just
        // blocked.
        BlockedCallsFragment page = Screens.turnToTab(main, 1, BlockedCallsFragment.class);
        ListView list = (ListView) page.getView().findViewById(R.id.mainList);
        assertEquals(Arrays.asList("+16505550199"), Screens.rowTexts(list, R.id.number));
    }

    @Test
    public void otherCallerSeesCallerIdClosedWhenCallEnds() throws Exception {
        // Carla Diaz is stored under this number so the caller-id screen can show her name instead
        // of the number.
        TestDevice.storeContact("701", "Carla Diaz", "", false, new String[]{"+16505550103"});

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+16505550103");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallingScreen.class.getName(), started.getComponent().getClassName());
        // Built from the started intent so the screen gets the same extras the receiver put on it.
        CallingScreen screen = Robolectric.buildActivity(CallingScreen.class, started).setup().get();
        assertEquals("Carla Diaz", ((TextView) screen.findViewById(R.id.callerID)).getText().toString());
        // This number is not blacklisted, so nothing was hung up.
        assertEquals(0, EndCallRecorder.ended);

        // The idle broadcast has no number, so phoneState leaves out the incoming-number extra;
        // the open caller screen must still finish.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void blacklistedSmsIsStoredAndNotified() throws Exception {
        // A null rule makes putString clear the key, so the SMS below is blocked with no rule
        // stored at all.
        setPrefs(null, true);
        blacklist("+31641600986");

        receiveSms();

        BlockedSms sms = db.getBlockSMSList().get(0);
        assertEquals("+31641600986", sms.getSmsSender());
        assertEquals("How are you?", sms.getSmsBody());
        // Type "sms", the detail naming the sender, and the notification posted under SMS_ID with
        // its title.
        assertStoredAndPosted("sms", "Blocked SMS from +31641600986", NotificationBuilder.SMS_ID, "Blocked SMS");
    }

    @Test
    public void ruleSmsLetsBlacklistedCallsThroughAndNotificationsOffPostsNothing() throws Exception {
        // Rule "sms" with notifications off: calls from a blacklisted number ring through, SMS are
        // still blocked but not posted.
        setPrefs("sms", false);
        blacklist("+31641600986");

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+31641600986");
        assertEquals(0, EndCallRecorder.ended);
        // No hang-up and no blocked-call row; the caller screen opens as for any other caller.
        assertTrue(db.getBlockCallsList().isEmpty());
        assertEquals(CallingScreen.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        receiveSms();
        // The SMS is still stored, and so is its notification row, which is the only one because
        // the call stored none.
        assertEquals(1, db.getBlockSMSList().size());
        assertEquals(1, db.getAllNotification().size());
        // Notifications off suppresses only the posting, not the stored row counted above.
        assertEquals(0, posted.size());
    }

    /** The first stored notification is of that type and detail; the one posted under that id has that title. */
    private void assertStoredAndPosted(String type, String detail, int notificationId, String title) {
        // Each test calling this stores just one notification, so the first row is the one that
        // test caused.
        Notifications note = db.getAllNotification().get(0);
        assertEquals(type, note.getNotificationType());
        assertEquals(detail, note.getDetail());
        // Looks the posted notification up by its id; a missing one gives null and the title check
        // fails.
        Notification shown = posted.getNotification(notificationId);
        assertEquals(title, shadowOf(shown).getContentTitle());
    }

    private void setPrefs(String rule, boolean notify) {
        // commit writes synchronously, so the values are in place before the broadcast that reads
        // them.
        new Preferences(app).getSharedPreferences().edit()
                .putString(Preferences.BLOCKING_RULES, rule)
                .putBoolean(Preferences.ENABLE_NOTIFICATION, notify).commit();
    }

    /** As BlackListFragment stores a typed number: the number is also its name. */
    private void blacklist(String number) {
        BlackList entry = new BlackList();
        entry.setNumber(number);
        // The name is set to the number too, as the blacklist screen does for a number typed by
        // hand.
        entry.setName(number);
        db.createBlackList(entry);
    }

    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
        // Idle broadcasts carry no number, so the extra is only added when one is given.
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        app.sendBroadcast(intent);
        // Idles the main looper so the receiver's work has run before the caller asserts.
        TestDevice.idleMainLooper();
    }

    private void receiveSms() {
        // Two hex digits make one byte, so the byte count is half the string length.
        byte[] pdu = new byte[PDU.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            // Radix 16 gives 0 to 255 for a pair, and the cast wraps values over 127: "FF" parses
            // to 255 and is stored as -1.
            pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
        }
        // The extras an SMS_RECEIVED broadcast carries: an array of raw PDUs, here one, and the
        // 3GPP (GSM) format name.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        TestDevice.idleMainLooper();
    }
}
