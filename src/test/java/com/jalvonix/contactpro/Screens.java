package com.jalvonix.contactpro;

import static com.jalvonix.contactpro.TestDevice.idleMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonix.contactpro.ui.ActivitySettingsScreen;
import com.jalvonix.contactpro.ui.ContactsFragment;
import com.jalvonix.contactpro.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What a user does on the screens: pick a drawer entry or tab, read and tap rows, answer dialogs. */
final class Screens {

    private Screens() {
    }

    /** The main screen as a later start opens it, without the first start's import. */
    static MainActivity openMainScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The fragment in the main screen's content frame. */
    static Fragment content(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Opens the drawer and picks the entry, letting the drawer settle so deferred swaps run; returns the screen shown. */
    static Fragment openFromDrawer(MainActivity main, int itemId) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        idleMainLooper();
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(itemId));
        idleMainLooper();
        return content(main);
    }

    /** The fragment of that type on screen: the content frame's, or one of its tab pages. */
    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        Fragment content = content(main);
        if (type.isInstance(content)) {
            return type.cast(content);
        }
        for (Fragment page : content.getChildFragmentManager().getFragments()) {
            if (type.isInstance(page)) {
                return type.cast(page);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    /** Turns the tabs on screen to the page at that position and returns that page, which must be of that type. */
    static <T extends Fragment> T turnToTab(MainActivity main, int position, Class<T> type) {
        Fragment tabs = content(main);
        ((ViewPager) tabs.getView().findViewById(R.id.viewpager)).setCurrentItem(position, false);
        idleMainLooper();
        Fragment page = tabs.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
        if (!type.isInstance(page)) {
            throw new AssertionError("no " + type.getSimpleName() + " on tab " + position);
        }
        return type.cast(page);
    }

    /** The list of the Contacts page, its tab turned to. */
    static ListView contactsPageList(MainActivity main) {
        return (ListView) turnToTab(main, 0, ContactsFragment.class).getView().findViewById(R.id.contactList);
    }

    /** The list once its background load has shown it with an adapter. */
    static <T extends AdapterView<?>> T loadedList(T list) throws Exception {
        TestDevice.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        return list;
    }

    /** The text of the view with that id in each row the list's adapter makes. */
    static List<String> rowTexts(AdapterView<?> list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(textId);
            texts.add(text.getText().toString());
        }
        return texts;
    }

    /** Taps a row as the user would: on its view on screen, or the adapter's view of it. */
    static void tapRow(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(position, null, list);
        }
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idleMainLooper();
    }

    /** Taps the row whose text view with that id shows the text. */
    static void tapRow(AdapterView<?> list, int textId, String text) {
        int position = rowTexts(list, textId).indexOf(text);
        if (position < 0) {
            throw new AssertionError(text + " not listed");
        }
        tapRow(list, position);
    }

    static AlertDialog lastDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an item of the last (items) dialog. */
    static void pickDialogItem(int which) {
        lastDialog().getListView().performItemClick(null, which, which);
        idleMainLooper();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE ...) of the last dialog. */
    static void pressDialogButton(int button) {
        lastDialog().getButton(button).performClick();
        idleMainLooper();
    }

    /** Types the text into the last dialog's field and presses its positive button. */
    static void typeIntoDialogAndConfirm(String text) {
        ((EditText) lastDialog().findViewById(R.id.edittext)).setText(text);
        pressDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /** Picks "Settings" in the drawer and shows the screen it starts; returns its preference page. */
    static PreferenceFragment openSettings(MainActivity main) {
        openFromDrawer(main, R.id.settings);
        ActivitySettingsScreen screen = Robolectric.buildActivity(ActivitySettingsScreen.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        return (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
    }

    static void clickPreference(PreferenceFragment prefs, String key) {
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference(key));
        idleMainLooper();
    }

    /** Types a query into the search action of the screen's toolbar (its menu settled first). */
    static void search(Activity activity, String query) {
        idleMainLooper();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.appToolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(query, false);
    }
}
