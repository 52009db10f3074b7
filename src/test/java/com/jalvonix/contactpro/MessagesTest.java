package com.jalvonix.contactpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonix.contactpro.ui.ActivityAddContactScreen;
import com.jalvonix.contactpro.ui.InboxSMSFragment;
import com.jalvonix.contactpro.ui.MainActivity;
import com.jalvonix.contactpro.ui.OutboxSMSFragment;
import com.jalvonix.contactpro.ui.TabSMSFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J13: Messages from the drawer, its inbox and sent pages. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    @Test
    public void inboxAndSentListOneRowPerNumberWithDialogReplySearchAndAdd() throws Exception {
        TestDevice.setUp();
        MainActivity main = TestDevice.startApp().get();
        Fragment tabs = openFromDrawer(main, R.id.messages);
        assertTrue(tabs instanceof TabSMSFragment);

        ListView inbox = pageList(tabs, InboxSMSFragment.class);
        // Newest first: the bank, the unknown number, then Alice's two messages as one row.
        assertEquals(Arrays.asList("BANKALERT", "+16505550199", "Alice Baker"), column(inbox, R.id.senderName));
        assertEquals(Arrays.asList("BANKALERT", "16505550199", "16505550101"), column(inbox, R.id.number));

        // A tap opens every message of that number; Reply opens the SMS app for it.
        inbox.performItemClick(inbox.getAdapter().getView(2, null, inbox), 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView messages = (ListView) dialog.findViewById(R.id.lv);
        assertEquals(Arrays.asList("See you at noon.", "Are we still on for lunch?"),
                Arrays.asList(messages.getAdapter().getItem(0), messages.getAdapter().getItem(1)));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent reply = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reply.getAction());
        assertEquals("sms", reply.getData().getScheme());
        assertTrue(reply.getData().getSchemeSpecificPart().endsWith("16505550101"));

        // A long press adds an unknown number as a contact, but not a named sender.
        assertFalse(longPress(inbox, 2));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(longPress(inbox, 1));
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityAddContactScreen.class.getName(), add.getComponent().getClassName());
        assertEquals(Arrays.asList("16505550199"), add.getStringArrayListExtra("phone_number"));

        // Search by number.
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.appToolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        search.setQuery("0101", false);
        TestDevice.waitFor(() -> inbox.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Alice Baker"), column(inbox, R.id.senderName));

        // The Sent page.
        ((ViewPager) tabs.getView().findViewById(R.id.viewpager)).setCurrentItem(1);
        ListView sent = pageList(tabs, OutboxSMSFragment.class);
        List<String> names = column(sent, R.id.senderName);
        names.sort(null);
        assertEquals(Arrays.asList("Bob Chen", "Carla Diaz"), names);
    }

    /** Opens the drawer, picks an item, and lets the drawer close; returns the screen shown. */
    static Fragment openFromDrawer(MainActivity main, int itemId) throws Exception {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        shadowOf(Looper.getMainLooper()).idle();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The list of the tab page of that type, once it has loaded. */
    private static ListView pageList(Fragment tabs, Class<?> type) throws Exception {
        Fragment page = null;
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            page = type.isInstance(f) ? f : page;
        }
        ListView list = (ListView) page.getView().findViewById(R.id.contactList);
        TestDevice.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        return list;
    }

    /** The text of view id in each row of the list. */
    static List<String> column(AbsListView list, int id) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            values.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getText().toString());
        }
        return values;
    }

    private static boolean longPress(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
    }
}
