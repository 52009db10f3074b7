/*
 * Covers the navigation drawer's extra entries in one test. A Google account is added to the
 * shadow AccountManager before start and must appear in the drawer header. The ad banner must hide
 * itself after three seconds of main-looper time. The disclaimer, feedback and share entries must
 * show a fragment or start the matching intents.
 */
package com.jalvonix.contactpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalvonix.contactpro.ui.DisclaimerFragment;
import com.jalvonix.contactpro.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The drawer's header, disclaimer, feedback and share entries, and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class DrawerExtrasTest {

    @Test
    public void headerEmailDisclaimerFeedbackShareAndBannerHiddenWithoutAd() throws Exception {
        // Added before the app starts, so the header can read the account while the activity is
        // being set up.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("me@example.com", "com.google"));
        MainActivity main = TestDevice.startApp().get();
        TextView email = (TextView) main.navigationView.getHeaderView(0).findViewById(R.id.emailID);
        assertEquals("me@example.com", email.getText().toString());

        View banner = main.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Moves the paused main looper on by three seconds, and the banner then goes from visible
        // to gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, banner.getVisibility());

        Screens.openFromDrawer(main, R.id.disclaimer);
        DisclaimerFragment disclaimer = Screens.shown(main, DisclaimerFragment.class);
        // The action bar title changes to the disclaimer's drawer label.
        assertEquals(main.getString(R.string.drawer_disclaimer), main.getSupportActionBar().getTitle());
        assertEquals(main.getString(R.string.disclaimer_text),
                ((TextView) ((android.view.ViewGroup) disclaimer.getView()).getChildAt(0)).getText().toString());

        Screens.openFromDrawer(main, R.id.feedback);
        // Feedback requests a mailto VIEW intent with the subject already filled in.
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:apps@mail.example", mail.getDataString());
        assertEquals("Feedback of Contact Pro", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Screens.openFromDrawer(main, R.id.share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // Only the end of the share text is checked: a path carrying this app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.jalvonix.contactpro"));
    }
}
