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
import android.os.Looper;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IncomingCallAndSmsTest.EndCallRecorder.class)
public class IncomingCallAndSmsTest {

    /** Robolectric's TelecomManager ignores endCall; this one counts the hang-ups. */
    @Implements(TelecomManager.class)
    public static class EndCallRecorder extends ShadowTelecomManager {
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    /** GSM deliver PDU: from +31641600986, "How are you?". */
    private static final String PDU =
            "07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07";

    private Application app;
    private DatabaseHandler db;
    private ShadowNotificationManager posted;

    @Before
    public void setUp() throws Exception {
        app = TestDevice.setUp();
        TestDevice.grantAll();
        db = new DatabaseHandler(app);
        posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        EndCallRecorder.ended = 0;
    }

    @Test
    public void blacklistedCallerIsEndedStoredListedAndNotified() throws Exception {
        setPrefs("calls_sms", true);
        blacklist("+16505550199");

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+16505550199");

        assertEquals(1, EndCallRecorder.ended);
        assertEquals("+16505550199", db.getBlockCallsList().get(0).getNumber());
        Notifications note = db.getAllNotification().get(0);
        assertEquals("call", note.getNotificationType());
        assertEquals("Blocked call from +16505550199", note.getDetail());
        Notification shown = posted.getNotification(NotificationBuilder.CALL_ID);
        assertEquals("Blocked call", shadowOf(shown).getContentTitle());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Drawer "Blacklist", second tab: Blocked calls.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main.onNavigationItemSelected(main.navigationView.getMenu().getItem(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(tabs instanceof TabBlackListFragment);
        ((ViewPager) tabs.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = tabs.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        assertTrue(page instanceof BlockedCallsFragment);
        ListView list = (ListView) page.getView().findViewById(R.id.mainList);
        assertEquals(1, list.getAdapter().getCount());
        TextView number = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.number);
        assertEquals("+16505550199", number.getText().toString());
    }

    @Test
    public void otherCallerSeesCallerIdClosedWhenCallEnds() throws Exception {
        TestDevice.storeContact("701", "Carla Diaz", "", "+16505550103", null);

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+16505550103");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CallingScreen.class.getName(), started.getComponent().getClassName());
        CallingScreen screen = Robolectric.buildActivity(CallingScreen.class, started).setup().get();
        assertEquals("Carla Diaz", ((TextView) screen.findViewById(R.id.callerID)).getText().toString());
        assertEquals(0, EndCallRecorder.ended);

        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void blacklistedSmsIsStoredAndNotified() throws Exception {
        setPrefs(null, true);
        blacklist("+31641600986");

        receiveSms();

        BlockedSms sms = db.getBlockSMSList().get(0);
        assertEquals("+31641600986", sms.getSmsSender());
        assertEquals("How are you?", sms.getSmsBody());
        Notifications note = db.getAllNotification().get(0);
        assertEquals("sms", note.getNotificationType());
        assertEquals("Blocked SMS from +31641600986", note.getDetail());
        Notification shown = posted.getNotification(NotificationBuilder.SMS_ID);
        assertEquals("Blocked SMS", shadowOf(shown).getContentTitle());
    }

    @Test
    public void ruleSmsLetsBlacklistedCallsThroughAndNotificationsOffPostsNothing() throws Exception {
        setPrefs("sms", false);
        blacklist("+31641600986");

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+31641600986");
        assertEquals(0, EndCallRecorder.ended);
        assertTrue(db.getBlockCallsList().isEmpty());
        assertEquals(CallingScreen.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        receiveSms();
        assertEquals(1, db.getBlockSMSList().size());
        assertEquals(1, db.getAllNotification().size());
        assertEquals(0, posted.size());
    }

    private void setPrefs(String rule, boolean notify) {
        new Preferences(app).getSharedPreferences().edit()
                .putString(Preferences.BLOCKING_RULES, rule)
                .putBoolean(Preferences.ENABLE_NOTIFICATION, notify).commit();
    }

    /** As BlackListFragment stores a typed number: the number is also its name. */
    private void blacklist(String number) {
        BlackList entry = new BlackList();
        entry.setNumber(number);
        entry.setName(number);
        db.createBlackList(entry);
    }

    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) {
            intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void receiveSms() {
        byte[] pdu = new byte[PDU.length() / 2];
        for (int i = 0; i < pdu.length; i++) {
            pdu[i] = (byte) Integer.parseInt(PDU.substring(2 * i, 2 * i + 2), 16);
        }
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu}).putExtra("format", "3gpp"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
