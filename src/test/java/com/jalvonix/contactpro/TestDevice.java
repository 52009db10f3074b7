package com.jalvonix.contactpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.jalvonix.contactpro.stubs.CallLogStandInProvider;
import com.jalvonix.contactpro.stubs.ContactsStandInProvider;
import com.jalvonix.contactpro.stubs.DeviceSeed;
import com.jalvonix.contactpro.stubs.SmsStandInProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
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
}
