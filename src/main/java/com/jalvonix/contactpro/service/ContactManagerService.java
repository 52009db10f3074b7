/*
 * Dispatches on the start intent's action to one of three jobs. It can write every stored contact
 * to a vCard 4.0 file, read cards from the file named by the "VcfFilePath" extra, or merge
 * contacts that share a nickname. onCreate prepares the DatabaseHandler and a VCFUtils sized by a
 * screen density factor. Each job first goes foreground with an ongoing notification, then works
 * on a new thread while updating that notification's progress. When the job ends it posts a result
 * notification and calls stopForeground and stopSelf. A stop action ends the service at once.
 */
package com.jalvonix.contactpro.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.AESCryptography;
import com.jalvonix.contactpro.api.Config;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.NotificationBuilder;
import com.jalvonix.contactpro.api.VCFUtils;
import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.model.Emails;
import com.jalvonix.contactpro.model.Phones;
import com.jalvonix.contactpro.ui.MainActivity;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

/**
 * Foreground service that exports, imports and merges contacts.
 */

public class ContactManagerService extends Service {

    private static final String LOG_TAG = "ContactManagerService";
    private DatabaseHandler mDatabaseHandler;
    /**
     * Turns each Contacts into a VCard for export and is handed each VCard read during import.
     */
    VCFUtils vcfUtils;

    /**
     * Assigned by the worker threads, not on the main thread.
     */
    File exportFile, importFile;
    NotificationBuilder notification;
    Context mContext;
    /**
     * Result text written by the export and import threads and shown in their final notification.
     */
    String msg = "";
    NotificationManager mNotificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        mDatabaseHandler = new DatabaseHandler(mContext);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        // Maps the density bucket to a factor: low and medium give 1.0, high 1.5, xhigh 2.0 and
        // xxhigh 3.0, and any other bucket keeps the default 1.0.
        float mDensity = 1.0f;
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                mDensity = 1.0f;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                mDensity = 1.0f;
                break;
            case DisplayMetrics.DENSITY_HIGH:
                mDensity = 1.5f;
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                mDensity = 2.0f;
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                mDensity = 3.0f;
                break;
        }
        vcfUtils = new VCFUtils(mContext, mDensity);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service, and then no branch
        // runs.
        if (intent != null && intent.getAction().equals(Config.STARTFOREGROUND_EXPORT_ACTION)) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Config.MAIN_ACTION);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Tapping the ongoing notification opens MainActivity with MAIN_ACTION in a fresh
            // task.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle("Contact manager").setTicker("Exporting contacts").setContentText("Exporting contacts")
                    .setSmallIcon(R.drawable.ic_export).setContentIntent(pendingIntent).setOngoing(true);
            // Goes foreground before the thread starts. Progress updates reuse
            // FOREGROUND_EXPORT_SERVICE as their id, so they update this same notification.
            startForeground(Config.FOREGROUND_EXPORT_SERVICE, builder.build());
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Runnable r = new Runnable() {
                // Counter kept inside the runnable so that it belongs to this export run.
                int progress = 0;
                @Override
                public void run() {
                    try {
                        Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
                        if (isSDPresent) {
                            // Uses the external storage root when it is mounted. An existing file
                            // is kept and written over later.
                            exportFile = new File(android.os.Environment.getExternalStorageDirectory(), "ContactPro.vcf");
                            if (!exportFile.exists()) {
                                exportFile.createNewFile();
                            }
                        } else {
                            // without external storage the file is written to the app's own files
                            exportFile = new File(mContext.getFilesDir(), "ContactPro.vcf");
                            if (!exportFile.exists()) {
                                exportFile.createNewFile();
                            }
                        }
                        ArrayList<VCard> vcardList = new ArrayList<>();
                        ArrayList<Contacts> contact = mDatabaseHandler.getAllContacts();
                        // The bar is set before the increment and the text after it, so with 4
                        // contacts the bar shows 0 to 3 of 4 while the text reads "Exported 1 of
                        // 4" up to "Exported 4 of 4".
                        for (int index = 0; index < contact.size(); index++) {
                            Log.e("", "writing vcf data " + index);
                            vcardList.add(vcfUtils.writeVcard(contact.get(index)));
                            builder.setProgress(contact.size(), progress++, false);
                            builder.setContentText("Exported " + (progress) + " of " + contact.size() + " Contacts.");
                            mNotificationManager.notify(Config.FOREGROUND_EXPORT_SERVICE, builder.build());
                        }
                        Log.e("", "vcardList size: " + vcardList.size());
                        // Every card is written in one call after the loop, so a failure here
                        // gives the "could not be exported" message even though all cards were
                        // built.
                        Ezvcard.write(vcardList).version(VCardVersion.V4_0).go(exportFile);
                        msg = "Contacts exported to " + exportFile.getName();
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg = "Contacts could not be exported.";
                    }finally {
                        // Runs after both success and failure, so the result is always shown and
                        // the service always leaves the foreground and stops. Export results use
                        // IMPORT_ID as their id.
                        notification = new NotificationBuilder(mContext, MainActivity.class,
                                R.drawable.notification_icon, "Export Contacts", msg, NotificationBuilder.IMPORT_ID);
                        notification.showNotification();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            };
            Thread t = new Thread(r);
            t.start();
        } else if (intent != null && intent.getAction().equals(Config.STARTFOREGROUND_IMPORT_ACTION)) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Config.MAIN_ACTION);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle("Contact manager").setTicker("Importing contacts").setContentText("Importing contacts")
                    .setSmallIcon(R.drawable.ic_import).setContentIntent(pendingIntent).setOngoing(true);
            startForeground(Config.FOREGROUND_IMPORT_SERVICE, builder.build());
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Read on the main thread and made final so the worker runnable can use it.
            final String filePath = intent.getStringExtra("VcfFilePath");
            Runnable r = new Runnable() {
                int progress = 0;
                @Override
                public void run() {
                    try {
                        // Import only goes ahead when external storage is mounted; otherwise only
                        // the message is set.
                        Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
                        if (isSDPresent) {
                            importFile = new File(filePath);
                            Log.e("importFile", importFile.toString());
                            // A path that does not exist produces the "haven't exported" message
                            // instead of an error.
                            if (importFile.exists()) {
                                VCardReader reader = new VCardReader(importFile);
                                VCard vcard = null;
                                try {
                                    // readNext returns null at the end of the file. The inner
                                    // finally closes the reader even if readVcard throws, and that
                                    // exception then reaches the outer catch.
                                    while ((vcard = reader.readNext()) != null) {
                                        vcfUtils.readVcard(vcard);
                                        // The card count is not known in advance, so the maximum
                                        // is fixed at 1000 and the text shows the running count.
                                        builder.setProgress(1000, progress++, false);
                                        builder.setContentText("Imported " + (progress) + " Contacts.");
                                        mNotificationManager.notify(Config.FOREGROUND_IMPORT_SERVICE, builder.build());
                                    }
                                } finally {
                                    reader.close();
                                }
                                // Keeps only the part after the last "/", e.g.
                                // "/storage/backup/book.vcf" gives "book.vcf". A path with no "/"
                                // gives the whole path, since lastIndexOf returns -1.
                                msg = "Contacts Imported from " + filePath.substring(filePath.lastIndexOf("/") + 1, filePath.length());
                            } else {
                                msg = "You haven't exported your contacts.";
                            }
                        } else {
                            msg = "External storage is not available.";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg = "Contacts could not be imported.";
                    }finally {
                        notification = new NotificationBuilder(mContext, MainActivity.class,
                                R.drawable.notification_icon, "Import contacts", msg, NotificationBuilder.IMPORT_ID);
                        notification.showNotification();
                        stopForeground(true);
                        stopSelf();
                    }
                }
            };
            Thread t = new Thread(r);
            t.start();
        } else if (intent != null && intent.getAction().equals(Config.STARTFOREGROUND_MERGE_ACTION)) {
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setAction(Config.MAIN_ACTION);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle("Contact manager").setTicker("Merging duplicates").setContentText("Merging duplicates")
                    .setSmallIcon(R.drawable.ic_merge_duplicates).setContentIntent(pendingIntent).setOngoing(true);
            startForeground(Config.FOREGROUND_MERGE_SERVICE, builder.build());
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Runnable r = new Runnable() {
                int progress = 0;
                @Override
                public void run() {
                    try {
                            /*Get Duplicate Contacts*/
                        ArrayList<String> duplicateNameList = mDatabaseHandler.getDuplicateContactList();
                        // With no duplicates, only a "No duplicate found." notice is shown. The
                        // finally block still stops the service.
                        if (duplicateNameList.size() == 0) {
                            notification = new NotificationBuilder(mContext, MainActivity.class,
                                    R.drawable.notification_icon, "Merge duplicates", "No duplicate found.", NotificationBuilder.IMPORT_ID);
                            notification.showNotification();
                        } else {
                            for (int j = 0; j < duplicateNameList.size(); j++) {
                                // Uses the same pattern as export: the bar lags the text by one,
                                // e.g. bar 0 of 3 while the text reads "Merged 1 of 3".
                                builder.setProgress(duplicateNameList.size(), progress++, false);
                                builder.setContentText("Merged " + (progress) + " of " + duplicateNameList.size() + " Contacts.");
                                mNotificationManager.notify(Config.FOREGROUND_MERGE_SERVICE, builder.build());
                                // Each entry from getDuplicateContactList is treated as a nickname
                                // shared by several contacts.
                                String nickName = duplicateNameList.get(j);
                                ArrayList<Contacts> sameNameContacts = mDatabaseHandler.getAllContactDetailsFromNickName(nickName);
                                // Insertion-ordered sets drop values repeated across the group
                                // while keeping the order in which they were first seen.
                                LinkedHashSet<String> phones = new LinkedHashSet<>();
                                LinkedHashSet<String> emails = new LinkedHashSet<>();
                                // Every contact in the group has its numbers and emails collected,
                                // then its phone rows, email rows and contact row deleted. Only
                                // the last contact is created again, keeping its own id and
                                // carrying the union. For contacts A, B and C, A and B are gone
                                // and C holds all three sets.
                                for (int i = 0; i < sameNameContacts.size(); i++) {
                                    String c_id = sameNameContacts.get(i).getContact_id();
                                    phones.addAll(mDatabaseHandler.getContactNumbers(c_id));
                                    emails.addAll(mDatabaseHandler.getContactEmails(c_id));
                                    if (i < (sameNameContacts.size() - 1)) {
                                        mDatabaseHandler.deletePhone(c_id);
                                        mDatabaseHandler.deleteEmail(c_id);
                                        mDatabaseHandler.deleteContactByID(c_id);
                                    } else {
                                        mDatabaseHandler.deletePhone(c_id);
                                        mDatabaseHandler.deleteEmail(c_id);
                                        mDatabaseHandler.deleteContactByID(c_id);
                                        sameNameContacts.get(i).setContact_id(c_id);
                                        // Inserting Contact
                                        mDatabaseHandler.createContact(sameNameContacts.get(i));
                                        // The current date string serves both as the isCreated
                                        // value of every new row and, through getMd5, as the key
                                        // used to encrypt each phone and email in this group.
                                        String is_created = new Date().toString();
                                        String key = AESCryptography.getMd5(is_created);

                                        for (String phone : phones) {
                                            Phones phoneData = new Phones();
                                            phoneData.setContact_id(c_id);
                                            phoneData.setNumber(AESCryptography.encrypt(key, phone));
                                            phoneData.setIsCreated(is_created);
                                            mDatabaseHandler.createPhone(phoneData);
                                        }
                                        for (String email : emails) {
                                            Emails emailData = new Emails();
                                            emailData.setContact_id(c_id);
                                            emailData.setEmailId(AESCryptography.encrypt(key, email));
                                            emailData.setIsCreated(is_created);
                                            mDatabaseHandler.createEmail(emailData);
                                        }
                                    }
                                }
                            }
                            // Posted once, after every nickname group has been processed.
                            notification = new NotificationBuilder(mContext, MainActivity.class,
                                    R.drawable.notification_icon, "Merging duplicates", "Duplicates contact Merging completed", NotificationBuilder.IMPORT_ID);
                            notification.showNotification();
                        }
                    } catch (Exception e) {
                        // A failure stops the remaining groups without a failure notice. Groups
                        // already merged stay merged.
                        e.printStackTrace();
                    }finally {
                        stopForeground(true);
                        stopSelf();
                    }
                }
            };
            Thread t = new Thread(r);
            t.start();
        } else if (intent != null && intent.getAction().equals(Config.STOPFOREGROUND_ACTION)) {
            // Ends the service directly; no thread is started.
            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            stopForeground(true);
            stopSelf();
        }
        // Every branch, including the stop action and a null intent, returns START_STICKY.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(LOG_TAG, "In onDestroy");
    }
}
