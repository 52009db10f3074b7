/*
 * Robolectric tests for the launcher activity, run against the seeded device that TestDevice.setUp
 * registers without granting permissions. With every permission granted, the first start runs the
 * import service, stores contacts and photos, then opens MainActivity, while a second start
 * finishes at once without starting a service. When READ_CONTACTS is refused, the toast depends on
 * whether a rationale would be shown, and the main screen opens either way.
 */
package com.jalvonix.contactpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;

import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.ui.ActivitySplashScreen;
import com.jalvonix.contactpro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launcher's first-start import, later starts, and a refused permission. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Only seeds providers and mounts storage; each test decides whether permissions are
        // granted.
        app = TestDevice.setUp();
    }

    @Test
    public void firstStartImportsContactsThenLaterStartsGoStraightToMain() throws Exception {
        TestDevice.grantAll();
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        TestDevice.runStartedServices();
        // The splash finishes only after the started import service has done its work.
        TestDevice.waitFor(splash::isFinishing);
        assertOpensMain(shadowOf(splash).getNextStartedActivity());
        List<String> names = new ArrayList<>();
        List<Boolean> photos = new ArrayList<>();
        for (Contacts contact : TestDevice.database().getAllContactsList()) {
            names.add(contact.getNickName());
            // A contact photo is stored in the app's files as "<contact_id>.png". It counts here
            // only if it exists and decodes to width 24.
            File photo = app.getFileStreamPath(contact.getContact_id() + ".png");
            photos.add(photo.exists() && BitmapFactory.decodeFile(photo.getPath()).getWidth() == 24);
        }
        assertEquals(Arrays.asList("Alice Baker", "Bob Chen", "Carla Diaz"), names);
        // Only Carla Diaz has a photo on the device.
        assertEquals(Arrays.asList(false, false, true), photos);

        ActivitySplashScreen again = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        // A later start finishes during setup and starts no service, so the first import is
        // remembered.
        assertTrue(again.isFinishing());
        assertOpensMain(shadowOf(again).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedPermissionShowsItsToastAndStillOpensMain() throws Exception {
        // Refused with a rationale to show: the plain denial. Refused for good: never ask again.
        for (boolean rationale : new boolean[]{true, false}) {
            // True leads to the plain denied toast; false, the never-ask-again case, leads to the
            // other string.
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                    Manifest.permission.READ_CONTACTS, rationale);
            ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
            PermissionsRequest prompt = shadowOf(splash).getLastRequestedPermission();
            assertTrue(Arrays.asList(prompt.requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
            // The prompt is all that opens until it is answered.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
            assertFalse(splash.isFinishing());

            // Every permission in the prompt is answered as denied, as the dialog would report.
            int[] denied = new int[prompt.requestedPermissions.length];
            Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
            splash.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, denied);
            assertEquals(app.getString(rationale ? R.string.permission_sync_contacts_denied
                    : R.string.permission_sync_contacts_never_ask), ShadowToast.getTextOfLatestToast());
            assertOpensMain(shadowOf(splash).getNextStartedActivity());
            assertTrue(splash.isFinishing());
        }
        // Neither refusal started the import service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static void assertOpensMain(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
    }
}
