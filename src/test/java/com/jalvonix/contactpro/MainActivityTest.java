/*
 * Checks that a plain start of the main screen has its toolbar and drawer and shows the contacts
 * tabs in the content frame.
 */
package com.jalvonix.contactpro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.jalvonix.contactpro.ui.MainActivity;
import com.jalvonix.contactpro.ui.TabContactsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithToolbarDrawerAndFirstTab() {
        // Built directly with Robolectric rather than through TestDevice.startApp.
        MainActivity activity = Screens.openMainScreen();
        assertNotNull(activity.findViewById(R.id.appToolbar));
        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertTrue(Screens.content(activity) instanceof TabContactsFragment);
    }
}
