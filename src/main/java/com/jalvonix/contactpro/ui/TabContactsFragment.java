/*
 * Supplies the three pages of the main tab screen and wires the shared add button. The base class
 * builds the pager and looks up floatButton; this subclass then shows the button, makes it open
 * the add-contact screen, and hides it whenever a page other than the first is selected.
 */
package com.jalvonix.contactpro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Contacts, Favourites and Groups. The add button opens ActivityAddContactScreen and shows only
 * on the Contacts page (the Groups page has its own button).
 */
public class TabContactsFragment extends TabsFragment {

    @Override
    String[] getTabTitles() {
        return new String[]{"Contacts", "Favourites", "Groups"};
    }

    @Override
    Fragment getTabFragment(int position) {
        // Position 0 maps to contacts, 1 to favourites and any other value to groups; the pager
        // only asks for 0 to 2, since getCount is the length of the titles array.
        return position == 0 ? new ContactsFragment() : position == 1 ? new FavoriteFragment() : new GroupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run first: the base class inflates the layout and assigns floatButton and
        // viewPager, which are still null before this call.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Set here as well as in the listener, because ViewPager does not call onPageSelected for
        // the page shown at start.
        floatButton.setVisibility(View.VISIBLE);
        floatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ActivityAddContactScreen.class);
                intent.putExtra("TITLE", "Add Contact");
                startActivity(intent);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Example: selecting Favourites (1) or Groups (2) gives GONE, and returning to
                // Contacts (0) gives VISIBLE again.
                floatButton.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
            }
        });
        return rootView;
    }
}
