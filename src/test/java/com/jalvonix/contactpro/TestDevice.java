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
import com.jalvonix.contactpro.model.GroupMap;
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

/** The device under the tests: its providers seeded, storage mounted, permissions, services, the app's data. */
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
     * The launcher's first start on the seeded device (setUp), with the permissions granted: it
     * imports the device's contacts, then the main screen it opens is built and resumed.
     */
    public static ActivityController<MainActivity> startApp() throws Exception {
        setUp();
        grantAll();
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        runStartedServices();
        waitFor(splash::isFinishing);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        idleMainLooper();
        return main;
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

    /** Runs the main looper's due tasks. */
    public static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background threads work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idleMainLooper();
            Thread.sleep(20);
        }
        idleMainLooper();
    }

    public static DatabaseHandler database() {
        return new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    /**
     * Stores a contact as ActivityAddContactScreen saves one: its numbers and emails encrypted with
     * the MD5 of the rows' created text. The birthday is "" for none.
     */
    public static Contacts storeContact(String id, String nickName, String birthday, boolean favourite,
            String[] numbers, String... emails) {
        DatabaseHandler db = database();
        Contacts contact = new Contacts();
        contact.setContact_id(id);
        contact.setNickName(nickName);
        contact.setBirthDate(birthday);
        contact.setIsFavorite(favourite ? 1 : 0);
        db.createContact(contact);
        String created = new Date().toString();
        String key = AESCryptography.getMd5(created);
        for (String number : numbers) {
            Phones phone = new Phones();
            phone.setContact_id(id);
            phone.setNumber(AESCryptography.encrypt(key, number));
            phone.setIsCreated(created);
            db.createPhone(phone);
        }
        for (String email : emails) {
            Emails mail = new Emails();
            mail.setContact_id(id);
            mail.setEmailId(AESCryptography.encrypt(key, email));
            mail.setIsCreated(created);
            db.createEmail(mail);
        }
        return contact;
    }

    /** Stores a group and its members, each "nick:number", as ActivityGroupMapScreen adds them. */
    public static void storeGroup(String name, String... members) {
        DatabaseHandler db = database();
        db.createGroup(name);
        for (String member : members) {
            GroupMap map = new GroupMap();
            map.setGroupName(name);
            map.setNickName(member.substring(0, member.indexOf(':')));
            map.setNumber(member.substring(member.indexOf(':') + 1));
            db.createGroupMap(map);
        }
    }
}
