package com.jalvonix.contactpro;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonix.contactpro.ui.ActivitySettingsScreen;
import com.jalvonix.contactpro.ui.ActivitySplashScreen;
import com.jalvonix.contactpro.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a user does to reach a screen: start the app, pick a drawer entry, tap rows and buttons. */
final class FromDrawer {

    private FromDrawer() {
    }

    /** The launcher's first start on the seeded device (its contacts imported), up to the main screen. */
    static MainActivity start() throws Exception {
        TestDevice.setUp();
        TestDevice.grantAll();
        ActivitySplashScreen splash = Robolectric.buildActivity(ActivitySplashScreen.class).setup().get();
        TestDevice.runStartedServices();
        TestDevice.waitFor(splash::isFinishing);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Opens the drawer and picks the entry, letting the drawer settle so deferred swaps run. */
    static void select(MainActivity main, int itemId) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        shadowOf(getMainLooper()).idle();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(itemId));
        shadowOf(getMainLooper()).idle();
    }

    /** The fragment of that type on screen: the content frame's, or one of its tab pages. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (type.isInstance(content)) {
            return (T) content;
        }
        for (Fragment page : content.getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return (T) page;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    /** The text of the view with that id in each row the list's adapter makes. */
    static List<String> texts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(textId);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** Taps the row whose text view with that id shows the text. */
    static void tapRow(ListView list, int textId, String text) {
        int position = texts(list, textId).indexOf(text);
        if (position < 0) {
            throw new AssertionError(text + " not listed");
        }
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(getMainLooper()).idle();
    }

    static AlertDialog lastDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /** Picks an item of the last (items) dialog. */
    static void pickItem(int which) {
        lastDialog().getListView().performItemClick(null, which, which);
        shadowOf(getMainLooper()).idle();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE ...) of the last dialog. */
    static void press(int button) {
        lastDialog().getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Picks "Settings" and shows the screen it starts; returns its preference page. */
    static PreferenceFragment settings(MainActivity main) {
        select(main, R.id.settings);
        ActivitySettingsScreen screen = Robolectric.buildActivity(ActivitySettingsScreen.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static void click(PreferenceFragment prefs, String key) {
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference(key));
        shadowOf(getMainLooper()).idle();
    }

    /** Types a query into the search action of the screen's toolbar. */
    static void search(MainActivity main, String query) {
        Toolbar bar = (Toolbar) main.findViewById(R.id.appToolbar);
        ((SearchView) bar.getMenu().findItem(R.id.search).getActionView()).setQuery(query, false);
    }
}
