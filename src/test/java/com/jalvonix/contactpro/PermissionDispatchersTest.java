/*
 * Checks the permission flows of three places: the main screen's Messages and Call logs entries,
 * the settings' sync, import and export preferences, and the call-log picker opened from the
 * blacklist. Each case denies permissions on the app shadow, triggers the action, reads the last
 * request recorded on the activity's shadow and answers it through answer. With no rationale set,
 * a denial shows the never-ask toast; after rationale sets it, the denied toast. A grant runs the
 * action: the SMS tabs open, the sync service starts, or the picker restarts itself.
 */
package com.jalvonix.contactpro;

import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.READ_SMS;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.EditText;

import com.jalvonix.contactpro.service.ContactSyncService;
import com.jalvonix.contactpro.ui.ActivitySelectfromCallLogs;
import com.jalvonix.contactpro.ui.BlackListFragment;
import com.jalvonix.contactpro.ui.MainActivity;
import com.jalvonix.contactpro.ui.TabContactsFragment;
import com.jalvonix.contactpro.ui.TabSMSFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The rules the permission dispatchers keep: act once granted, else the denial or never-ask toast. */
@RunWith(RobolectricTestRunner.class)
public class PermissionDispatchersTest {

    private MainActivity main;
    private Application app;

    @Before
    public void startApp() throws Exception {
        // A fresh main screen and application for each test, so permission grants and denials do
        // not carry over.
        main = TestDevice.startApp().get();
        app = main.getApplication();
    }

    @Test
    public void mainScreenAsksForSmsAndCallLogs() {
        shadowOf(app).denyPermissions(READ_SMS, READ_CALL_LOG);

        Screens.openFromDrawer(main, R.id.messages);
        // Both are denied, yet Messages asks only for READ_SMS.
        PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(asList(READ_SMS), asList(asked.requestedPermissions));
        // Until the answer comes the content frame keeps the contacts tabs.
        assertTrue(Screens.content(main) instanceof TabContactsFragment);
        // The grant is recorded on the app before the answer arrives, so the permission is held
        // when the result is handled.
        shadowOf(app).grantPermissions(READ_SMS);
        answer(main, asked, PERMISSION_GRANTED);
        assertTrue(Screens.content(main) instanceof TabSMSFragment);

        shadowOf(app).denyPermissions(READ_SMS);
        Screens.openFromDrawer(main, R.id.messages);
        // No rationale is set here, so the denial reads as never ask again.
        answer(main, shadowOf(main).getLastRequestedPermission(), PERMISSION_DENIED);
        assertEquals(main.getString(R.string.permission_sms_never_ask), ShadowToast.getTextOfLatestToast());
        rationale(READ_SMS);
        // With the rationale flag set, the same denial gives the plain denied toast.
        answer(main, shadowOf(main).getLastRequestedPermission(), PERMISSION_DENIED);
        assertEquals(main.getString(R.string.permission_sms_denied), ShadowToast.getTextOfLatestToast());

        Screens.openFromDrawer(main, R.id.call_logs);
        asked = shadowOf(main).getLastRequestedPermission();
        // Call logs asks for four permissions at once; answer denies all of them.
        assertEquals(4, asked.requestedPermissions.length);
        rationale(READ_CALL_LOG);
        answer(main, asked, PERMISSION_DENIED);
        assertEquals(main.getString(R.string.permission_call_calllog_denied), ShadowToast.getTextOfLatestToast());
        // Denied, the screen stays on the SMS tabs opened earlier.
        assertTrue(Screens.content(main) instanceof TabSMSFragment);
    }

    @Test
    public void settingsAskForSyncImportAndExport() {
        PreferenceFragment prefs = Screens.openSettings(main);
        Activity settings = prefs.getActivity();

        shadowOf(app).denyPermissions(READ_CONTACTS);
        Screens.clickPreference(prefs, "pref_sync_contacts");
        PermissionsRequest asked = shadowOf(settings).getLastRequestedPermission();
        // Sync asks for five permissions, though only READ_CONTACTS is denied.
        assertEquals(5, asked.requestedPermissions.length);
        shadowOf(app).grantPermissions(READ_CONTACTS);
        answer(settings, asked, PERMISSION_GRANTED);
        // Granted, sync starts the contact sync service; this call also takes it off the
        // started-service queue.
        assertEquals(ContactSyncService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Screens.clickPreference(prefs, "pref_import");
        asked = shadowOf(settings).getLastRequestedPermission();
        // Import asks for read storage only, export below for write storage only.
        assertEquals(asList(READ_EXTERNAL_STORAGE), asList(asked.requestedPermissions));
        rationale(READ_EXTERNAL_STORAGE);
        answer(settings, asked, PERMISSION_DENIED);
        assertEquals(settings.getString(R.string.permission_read_storage_denied), ShadowToast.getTextOfLatestToast());

        Screens.clickPreference(prefs, "pref_export");
        asked = shadowOf(settings).getLastRequestedPermission();
        assertEquals(asList(WRITE_EXTERNAL_STORAGE), asList(asked.requestedPermissions));
        answer(settings, asked, PERMISSION_DENIED);
        // No rationale was set for write storage, so its denial gives the never-ask toast.
        assertEquals(settings.getString(R.string.permission_write_storage_never_ask), ShadowToast.getTextOfLatestToast());
        // Null because the sync start was taken off the queue above and import and export, both
        // denied, started none.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void callLogPickerAsksForTheCallLogThenReopens() {
        shadowOf(app).denyPermissions(READ_CALL_LOG);
        Screens.openFromDrawer(main, R.id.blacklist);
        Screens.shown(main, BlackListFragment.class).getView().findViewById(R.id.addFloatButton).performClick();
        // Item 1 of the add dialog opens the call-log picker for a result.
        Screens.pickDialogItem(1);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivitySelectfromCallLogs picker = Robolectric.buildActivity(ActivitySelectfromCallLogs.class, opened).setup().get();
        PermissionsRequest asked = shadowOf(picker).getLastRequestedPermission();
        assertEquals(asList(READ_CALL_LOG), asList(asked.requestedPermissions));

        answer(picker, asked, PERMISSION_DENIED);
        // No rationale set yet, so the first denial reads as never ask.
        assertEquals(picker.getString(R.string.permission_call_calllog_never_ask), ShadowToast.getTextOfLatestToast());
        ((EditText) picker.findViewById(R.id.contactSearchBox)).setText("0199");
        rationale(READ_CALL_LOG);
        answer(picker, asked, PERMISSION_DENIED);
        assertEquals(picker.getString(R.string.permission_call_calllog_denied), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(READ_CALL_LOG);
        // A grant makes the picker finish and start itself again with the same selection.
        answer(picker, asked, PERMISSION_GRANTED);
        assertTrue(picker.isFinishing());
        Intent reopened = shadowOf(picker).getNextStartedActivity();
        assertEquals(ActivitySelectfromCallLogs.class.getName(), reopened.getComponent().getClassName());
        assertEquals(opened.getStringArrayListExtra("selectedList"), reopened.getStringArrayListExtra("selectedList"));
        // FORWARD_RESULT hands the new picker's result to the activity that started the first one.
        assertTrue((reopened.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
    }

    private void rationale(String permission) {
        // Makes the shadowed package manager report that a rationale should be shown for this
        // permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
    }

    /** The user's answer to the prompt, the same for each permission asked. */
    private static void answer(Activity activity, PermissionsRequest asked, int result) {
        // One result per permission asked, all the same value.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        // Lets any work the permission handler posted to the main looper run before the checks.
        TestDevice.idleMainLooper();
    }
}
