/*
 * Runs the app's main screen: a toolbar with a navigation drawer whose items swap fragments in the
 * content frame, a banner ad loaded after a delay, and a list of decrypted phone numbers that
 * other code can read back from the activity. onCreate builds the views, picks the first fragment
 * from the launch intent and asks for phone-state and storage permissions; onResume reloads the
 * phone list each time the screen returns. Drawer selections queue their fragment swap on
 * SmoothActionBarDrawerToggle so it runs once the drawer has settled. Screens needing SMS or call
 * permissions go through MainActivityPermissionsDispatcher, which calls back into the annotated
 * methods below once access is granted or refused.
 */
package com.jalvonix.contactpro.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.AESCryptography;
import com.jalvonix.contactpro.api.Config;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.api.UserEmailFetcher;
import com.jalvonix.contactpro.model.Phones;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Drawer menu; this activity is registered as its item listener in onCreate.
     */
    public NavigationView navigationView;
    public Preferences mPreferences;
    /**
     * Drawer toggle that also holds the single pending fragment swap queued by
     * onNavigationItemSelected.
     */
    private SmoothActionBarDrawerToggle toggle;
    /**
     * Rebuilt from the database on each onResume and null until the first one; the Phones objects
     * still carry their numbers encrypted.
     */
    private ArrayList<Phones> phoneList;
    /**
     * Decrypted numbers from phoneList in the same order, each cut to at most its last ten
     * characters.
     */
    private ArrayList<String> phoneNumberList;
    private DrawerLayout drawer;
    private Context mContext;
    private FragmentManager mFragmentManager;
    private AdView mAdView;
    /**
     * Holds the delayed ad request so onDestroy can remove it.
     */
    private Handler handler;
    /**
     * Back first closes an open drawer and leaves the screen only when the drawer is already
     * closed.
     */
    @Override
    public void onBackPressed() {

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;

        sendDataToGoogleAnalytics();

        mPreferences = new Preferences(mContext);

        // Look up the AdView and show or hide it depending on the ad load result.

        mAdView = (AdView) findViewById(R.id.adView);
        // Visibility follows each load result: shown once an ad arrives, GONE on failure so the
        // banner takes no layout space.
        if (mAdView != null) {
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    mAdView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    mAdView.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Loading Ads after a short delay
         */
        handler = new Handler();
        // Runs on the main thread 2000 ms after onCreate; bringToFront raises the banner above its
        // sibling views so the fragment content does not cover it.
        handler.postDelayed(new Runnable() {
            public void run() {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
                mAdView.bringToFront();
            }
        }, 2000);

        /**
         * Tool bar
         */
        Toolbar toolbar = (Toolbar) findViewById(R.id.appToolbar);
        setSupportActionBar(toolbar);


        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer, and syncState sets the icon to
        // match the drawer's current open or closed state.
        toggle = new SmoothActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        /**
         * Setting email id on side drawer
         */
        View headerView = navigationView.getHeaderView(0);
        // Header view 0 is the drawer header; its email label is filled once per creation from
        // UserEmailFetcher.
        TextView emailID = (TextView) headerView.findViewById(R.id.emailID);
        emailID.setText(UserEmailFetcher.getEmail(mContext));


        // The content frame starts on the notification list when the launching intent carries the
        // showNotificationFragment extra, whose value is never read; otherwise it starts on the
        // contacts tabs.
        mFragmentManager = getSupportFragmentManager();
        /**
         * Check the intent for Notification
         */

        if (getIntent().hasExtra("showNotificationFragment")) {
            // Differentiate Notification List view
            getSupportActionBar().setTitle(getString(R.string.drawer_notifications));
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.content_frame, new NotificationListFragment()).commit();
        } else {
            /**
             * Inflate contacts tab by default.
             */
            FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
            mFragmentTransaction.replace(R.id.content_frame, new TabContactsFragment()).commit();
        }


        // Each check calls the matching empty method if the permissions are already held,
        // otherwise shows the system request; answers come back through
        // onRequestPermissionsResult, which toasts on refusal.
        MainActivityPermissionsDispatcher.handlePhoneStatePermissionWithCheck(this);
        MainActivityPermissionsDispatcher.handleStoragePermissionWithCheck(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("MainActivity", "onResume called");

        // get Phone list from database
        phoneList = new ArrayList<>();
        phoneNumberList = new ArrayList<>();
        // Each stored number is decrypted with the MD5 of its isCreated value as the key. Example:
        // a decrypted +919876543210 (13 characters) is stored as 9876543210, while a value shorter
        // than ten characters, such as 12345, is kept whole.
        phoneList = new DatabaseHandler(mContext).getAllPhone();
        // iterate in single phone
        for (Phones data : phoneList) {
            // getting exact phone number
            String rawPhoneNumber = AESCryptography.decrypt(AESCryptography.getMd5(data.getIsCreated()),
                    data.getNumber());

            // adding last 10 digits of number
            phoneNumberList
                    .add(rawPhoneNumber.length() >= 10 ? rawPhoneNumber.substring(rawPhoneNumber.length() - 10)
                            : rawPhoneNumber);
        }


    }

    /**
     * gets Phone numbers
     *
     * @return arraylist - Array of phone numbers from database.
     */
    public ArrayList<String> getPhoneNumbersList() {
        // Returns the field itself, not a copy; onResume replaces it with a new list, so a
        // reference taken before a resume keeps the older numbers. When the list is null or empty
        // a fresh empty list is returned, so callers never get null.
        return phoneNumberList != null && phoneNumberList.size() != 0
                ? phoneNumberList :
                new ArrayList<String>();
    }

    /**
     * gets Phone List
     *
     * @return arraylist - Array of Phone object.
     */
    public ArrayList<Phones> getPhonesList() {
        // Same contract as getPhoneNumbersList, for the Phones objects whose numbers are still
        // encrypted.
        return phoneList != null && phoneList.size() != 0
                ? phoneList :
                new ArrayList<Phones>();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A destroyed screen loads no ad: the delayed request is dropped if it has not run yet.
        handler.removeCallbacksAndMessages(null);
        // Releases the banner's resources; guarded the same way as in onCreate.
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    /**
     * The title changes at once, while each fragment swap is handed to toggle.runWhenIdle and runs
     * only after closeDrawers has finished, not during the slide. Settings, feedback and share
     * start another activity and queue nothing. Always returns true, so the tapped item is shown
     * as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        /**
         * On Selecting navigation options
         */
        int id = item.getItemId();

        // A plain if, not part of the else-if chain: for the contacts id the blacklist test and
        // every later test are still made and all fail, so only the contacts swap is queued.
        if (id == R.id.contacts) {

            getSupportActionBar().setTitle(getString(R.string.app_name));
            // runWhenIdle keeps one Runnable; a second selection before the drawer goes idle
            // replaces this swap instead of adding another.
            toggle.runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    // Differentiate Normal view
                    FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.content_frame, new TabContactsFragment()).commit();
                }
            });


            drawer.closeDrawers();
        }
        if (id == R.id.blacklist) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
            toggle.runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    // Differentiate Normal view
                    FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.content_frame, new TabBlackListFragment()).commit();
                }
            });


            drawer.closeDrawers();
        } else if (id == R.id.call_logs) {

            getSupportActionBar().setTitle(getString(R.string.app_name));
            toggle.runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    // The permission check is deferred too: the call-log tabs open after the
                    // drawer settles only if all four call permissions are held, otherwise the
                    // system request appears and onRequestPermissionsResult completes the swap or
                    // shows a toast.
                    MainActivityPermissionsDispatcher.displayCallLogScreenWithCheck(MainActivity.this);
                }
            });


            drawer.closeDrawers();

        } else if (id == R.id.messages) {

            getSupportActionBar().setTitle(getString(R.string.app_name));
            toggle.runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    MainActivityPermissionsDispatcher.displaySMSScreenWithCheck(MainActivity.this);
                }
            });

            drawer.closeDrawers();


        } else if (id == R.id.notifications) {

            getSupportActionBar().setTitle(getString(R.string.drawer_notifications));
            toggle.runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    // Differentiate Notification List view
                    FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.content_frame, new NotificationListFragment()).commit();
                }
            });

            drawer.closeDrawers();

        } else if (id == R.id.settings) {
            // Settings opens as its own activity with no title change or queued swap; the drawer
            // is still closed at the end of the method.
            Intent intent = new Intent(mContext, ActivitySettingsScreen.class);
            startActivity(intent);

        } else if (id == R.id.disclaimer) {

            getSupportActionBar().setTitle(getString(R.string.drawer_disclaimer));
            toggle.runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    // Differentiate Normal view
                    FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                    mFragmentTransaction.replace(R.id.content_frame, new DisclaimerFragment()).commit();
                }
            });

            drawer.closeDrawers();
        } else if (id == R.id.feedback) {

            sendFeedbackEmail();
        } else if (id == R.id.share) {

            shareAPP();
        }

        // Closes the start drawer for every item, including settings, feedback and share, which do
        // not call closeDrawers themselves.
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    // NOTE: delegate the permission handling to generated method
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * @NeedsPermission annotation generates permission check code at compile time
     */
    @NeedsPermission(Manifest.permission.READ_SMS)
    void displaySMSScreen() {
        // commitAllowingStateLoss does not throw when the activity state has already been saved,
        // as plain commit does; this method is also reached from onRequestPermissionsResult.
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.content_frame, new TabSMSFragment());
        mFragmentTransaction.commitAllowingStateLoss();
    }

    @NeedsPermission({Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE})
    void displayCallLogScreen() {
        // Reached only when all four call permissions are held, either straight from the check or
        // after the request is granted.
        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
        mFragmentTransaction.replace(R.id.content_frame, new TabCallLogsFragment());
        mFragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Toast for a refusal where the system may still ask again; the never-ask-again handlers below
     * cover a lasting refusal.
     */
    @OnPermissionDenied(Manifest.permission.READ_SMS)
    void onSMSPermissionDenied() {
        Config.displayToast(this, getString(R.string.permission_sms_denied));
    }

    @OnPermissionDenied({Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE})
    void onCallPermissionDenied() {
        Config.displayToast(this, getString(R.string.permission_call_calllog_denied));
    }

    @OnNeverAskAgain(Manifest.permission.READ_SMS)
    void onSMSNeverAskAgain() {
        Config.displayToast(this, getString(R.string.permission_sms_never_ask));
    }

    @OnNeverAskAgain({Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.READ_PHONE_STATE})
    void onCallNeverAskAgain() {
        Config.displayToast(this, getString(R.string.permission_call_calllog_never_ask));
    }

    /**
     * Empty bodies: these two methods exist as targets for the startup requests in onCreate, so a
     * grant triggers no further action.
     */
    @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void handleStoragePermission() {
    }

    @NeedsPermission(Manifest.permission.READ_PHONE_STATE)
    void handlePhoneStatePermission() {
    }

    @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onStoragePermissionDenied() {
        Config.displayToast(this, getString(R.string.permission_storage_denied));
    }

    @OnPermissionDenied(Manifest.permission.READ_PHONE_STATE)
    void onPhoneStatePermissionDenied() {
        Config.displayToast(this, getString(R.string.permission_call_state_denied));
    }

    @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onStorageNeverAskAgain() {
        Config.displayToast(this, getString(R.string.permission_storage_never_ask));
    }

    @OnNeverAskAgain(Manifest.permission.READ_PHONE_STATE)
    void onPhoneStateNeverAskAgain() {
        Config.displayToast(this, getString(R.string.permission_call_state_never_ask));
    }

    /**
     * ActionBarDrawerToggle that holds at most one deferred Runnable and runs it the next time the
     * drawer reports STATE_IDLE, that is, once an open or close animation has stopped.
     */
    private class SmoothActionBarDrawerToggle extends ActionBarDrawerToggle {
        private Runnable runnable;

        public SmoothActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                                           int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            // Makes the toolbar rebuild its options menu whenever the drawer fully opens or
            // closes.
            invalidateOptionsMenu();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            invalidateOptionsMenu();

        }

        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);
            // Cleared after running so the action happens once; an idle state with nothing queued
            // does nothing.
            if (runnable != null && newState == DrawerLayout.STATE_IDLE) {
                runnable.run();
                runnable = null;
            }
        }

        /**
         * Sets a Runnable to run when the next {@link DrawerLayout.DrawerListener#onDrawerStateChanged(int)}
         * call signals that the drawer has entered the STATE_IDLE state.
         *
         * @param runnable
         */
        public void runWhenIdle(Runnable runnable) {
            // Overwrites any earlier Runnable that has not run yet.
            this.runnable = runnable;
        }
    }

    /**
     * Opens a mailto URI through ACTION_VIEW with a preset subject, handled by whichever app the
     * system resolves for it.
     */
    private void sendFeedbackEmail() {
        // this will add feedback email in application
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:apps@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback of Contact Pro");
        startActivity(intent);

    }

    /**
     * Sends a plain-text message with the store link through ACTION_SEND, so any app accepting
     * text/plain can take it.
     */
    private void shareAPP() {
        // this will add sharing intent in application
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                "Hey check out Contact Pro at: https://play.google.com/store/apps/details?id=com.jalvonix.contactpro");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

}
