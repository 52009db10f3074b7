package com.jalvonix.contactpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jalvonix.contactpro.api.AESCryptography;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.model.Emails;
import com.jalvonix.contactpro.model.GroupMap;
import com.jalvonix.contactpro.model.Phones;
import com.jalvonix.contactpro.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Test data stored as the app stores it, and the ways a user reaches the Contacts tabs. */
final class Store {

    private Store() {
    }

    static DatabaseHandler db() {
        return new DatabaseHandler(RuntimeEnvironment.getApplication());
    }

    /** A contact saved as ActivityAddContactScreen saves it: numbers and emails encrypted by the rows' created text. */
    static Contacts contact(String id, String nick, int favourite, String[] numbers, String... emails) {
        Contacts c = new Contacts();
        c.setContact_id(id);
        c.setNickName(nick);
        c.setIsFavorite(favourite);
        db().createContact(c);
        String created = new Date().toString();
        String key = AESCryptography.getMd5(created);
        for (String n : numbers) {
            Phones p = new Phones();
            p.setContact_id(id);
            p.setNumber(AESCryptography.encrypt(key, n));
            p.setIsCreated(created);
            db().createPhone(p);
        }
        for (String e : emails) {
            Emails m = new Emails();
            m.setContact_id(id);
            m.setEmailId(AESCryptography.encrypt(key, e));
            m.setIsCreated(created);
            db().createEmail(m);
        }
        return c;
    }

    /** A group and its members, each "nick:number", as ActivityGroupMapScreen adds them. */
    static void group(String name, String... members) {
        db().createGroup(name);
        for (String m : members) {
            GroupMap map = new GroupMap();
            map.setGroupName(name);
            map.setNickName(m.substring(0, m.indexOf(':')));
            map.setNumber(m.substring(m.indexOf(':') + 1));
            db().createGroupMap(map);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** MainActivity with the Contacts tabs turned to the given page. */
    static <T extends Fragment> T page(MainActivity main, int position, Class<T> type) {
        Fragment tabs = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ((ViewPager) tabs.getView().findViewById(R.id.viewpager)).setCurrentItem(position, false);
        idle();
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type);
    }

    static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The search box of the toolbar menu shown for the page on screen. */
    static SearchView search(Activity activity) {
        idle();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.appToolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
    }

    /** Taps a row as the user would: on its view on screen, or the adapter's view of it. */
    static void tap(AdapterView<?> list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        if (row == null) {
            row = list.getAdapter().getView(position, null, list);
        }
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    /** The texts of one view of each row the adapter view shows. */
    static List<String> rows(AdapterView<?> list, int textId) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }
}
