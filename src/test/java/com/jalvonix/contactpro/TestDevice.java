package com.jalvonix.contactpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.jalvonix.contactpro.api.AESCryptography;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.model.Emails;
import com.jalvonix.contactpro.model.Phones;
import com.jalvonix.contactpro.stubs.CallLogStandInProvider;
import com.jalvonix.contactpro.stubs.ContactsStandInProvider;
import com.jalvonix.contactpro.stubs.DeviceSeed;
import com.jalvonix.contactpro.stubs.SmsStandInProvider;
import com.jalvonix.contactpro.ui.ActivitySplashScreen;
import com.jalvonix.contactpro.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Date;
import java.util.concurrent.Callable;

/** The device under the tests: its providers seeded, storage mounted, permissions, services. */
public final class TestDevice {

    private TestDevice() {
    }

    /** Registers the contacts, SMS and call-log stand-ins, seeded from stubs/device-seed.json. */
    public static Application setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsStandInProvider.AUTHORITY);
        Robolectric.setupContentProvider(SmsStandInProvider.class, SmsStandInProvider.AUTHORITY);
        Robolectric.setupContentProvider(CallLogStandInProvider.class, CallLogStandInProvider.AUTHORITY);
        DeviceSeed.seed(app.getContentResolver(), new File("stubs/device-seed.json"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return app;
    }

    /** Grants every permission the manifest asks for, as a user answering yes would. */
    public static void grantAll() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
    }

    /**
     * Runs each service the app asked to start, as the system would. Services of libraries (the
     * analytics library starts its own, absent from this build) are passed over.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!intent.getComponent().getClassName().startsWith(app.getPackageName() + ".")) {
                continue;
            }
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a contact as ActivityAddContactScreen saves one: number and email (if any) encrypted
     * with the MD5 of the rows' created text. */
    public static void storeContact(String id, String name, String birthday, String number, String email) {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        Contacts contact = new Contacts();
        contact.setContact_id(id);
        contact.setNickName(name);
        contact.setBirthDate(birthday);
        db.createContact(contact);
        String created = new Date().toString();
        String key = AESCryptography.getMd5(created);
        Phones phone = new Phones();
        phone.setContact_id(id);
        phone.setNumber(AESCryptography.encrypt(key, number));
        phone.setIsCreated(created);
        db.createPhone(phone);
        if (email != null) {
            Emails mail = new Emails();
            mail.setContact_id(id);
            mail.setEmailId(AESCryptography.encrypt(key, email));
            mail.setIsCreated(created);
            db.createEmail(mail);
        }
    }

    /**
     * A first start with the permissions granted: the launcher imports the device's contacts,
     * then the main screen it opens is built and resumed.
     */
    public static ActivityController<MainActivity> startApp() throws Exception {
        grantAll();
        final ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        runStartedServices();
        waitFor(splash::isFinishing);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
