/*
 * Launcher that syncs the phone's contacts into the app once and then hands over to MainActivity.
 * onCreate schedules the Config alarm task and checks SKIP_SPLASH_SCREEN. If the flag is set, it
 * opens the main screen at once. Otherwise the PermissionsDispatcher class generated from the
 * annotations asks for the five permissions. When they are granted, importContacts registers a
 * receiver and starts ContactSyncService. The broadcast then stores the flag and opens the main
 * screen. A denial only shows a toast and moves on, so the next launch goes through the splash
 * again.
 */
package com.jalvonix.contactpro.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.Config;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.service.ContactSyncService;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * Launcher. On the first run it syncs the phone's contacts and waits for ContactSyncService's
 * "finish_when_sync_completed" broadcast; afterwards SKIP_SPLASH_SCREEN sends it straight on to
 * MainActivity.
 */
@RuntimePermissions
public class ActivitySplashScreen extends BaseActivity {

    /**
     * Created only by importContacts, and only once, so the receiver is never registered twice.
     * onDestroy unregisters it only when it is non-null.
     */
    BroadcastReceiver syncCompletedReceiver;
    Preferences mPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        mPreferences = new Preferences(this);
        // Runs on every launch, including those that skip the splash.
        Config.ScheduledTaskUsingAlarmManager(this);

        // Only the sync-completed receiver writes this flag as true. Denied permissions leave it
        // false.
        if (mPreferences.getSharedPreferences().getBoolean(Preferences.SKIP_SPLASH_SCREEN, false)) {
            openMainScreen();
        } else {
            // If all five permissions are already held, this calls importContacts directly.
            // Otherwise it requests them, and the answer comes back through
            // onRequestPermissionsResult.
            ActivitySplashScreenPermissionsDispatcher.importContactsWithCheck(this);
        }
    }

    @NeedsPermission({
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    })
    void importContacts() {
        if (syncCompletedReceiver == null) {
            syncCompletedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // commit writes synchronously, so the flag is stored before openMainScreen
                    // finishes this activity.
                    mPreferences.getSharedPreferences().edit()
                            .putBoolean(Preferences.SKIP_SPLASH_SCREEN, true).commit();
                    openMainScreen();
                }
            };
            // ContactSyncService sends it with Context.sendBroadcast, not as a local broadcast.
            registerReceiver(syncCompletedReceiver, new IntentFilter("finish_when_sync_completed"));
        }
        // A sync still running (e.g. after a rotation) is only waited for, not started twice.
        if (!Config.isMyServiceRunning(this, ContactSyncService.class)) {
            Intent syncIntent = new Intent(this, ContactSyncService.class);
            syncIntent.setAction(Config.STARTFOREGROUND_SYNC_ACTION);
            startService(syncIntent);
        }
    }

    void openMainScreen() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Still null when the splash was skipped or permissions were refused, since only
        // importContacts creates it.
        if (syncCompletedReceiver != null) {
            unregisterReceiver(syncCompletedReceiver);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The generated dispatcher then calls importContacts, onPermissionDenied or
        // onNeverAskAgain, depending on the grant results.
        ActivitySplashScreenPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied({
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    })
    void onPermissionDenied() {
        Config.displayToast(this, getString(R.string.permission_sync_contacts_denied));
        // SKIP_SPLASH_SCREEN is not stored here, so the permissions are asked for again on the
        // next launch.
        openMainScreen();
    }

    @OnNeverAskAgain({
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    })
    void onNeverAskAgain() {
        Config.displayToast(this, getString(R.string.permission_sync_contacts_never_ask));
        openMainScreen();
    }
}
