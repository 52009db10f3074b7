/*
 * Shows all stored contacts with a name search. onResume, and any RESULT_OK from the detail or
 * delete screens, call loadContacts. That method refetches contactsList from DatabaseHandler and
 * reads the list/grid choice from Preferences. It then attaches a new adapter to whichever view is
 * visible and calls filterContacts. filterContacts refills the adapter with the contacts whose
 * nickname contains searchText. The SearchView updates searchText and refilters as the user types.
 * Taps open the detail screen, and the delete item opens the bulk delete screen.
 */
package com.jalvonix.contactpro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.Config;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.GraphicsUtil;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.Contacts;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The Contacts page of TabContactsFragment: every contact, in the "Order by" order, as a list or
 * a grid (Preferences.getViewByGrid), with a name search. Laid out like FavoriteFragment.
 */
public class ContactsFragment extends BaseFragment {

	/**
	 * Request codes for the two screens. onActivityResult never compares them: any RESULT_OK
	 * triggers a reload.
	 */
	final static int DETAIL_SCREEN = 5;

	final static int DELETE_SCREEN = 7;

	Context mContext;

	GraphicsUtil graphicUtil;

	ListView contactListView;

	GridView contactGrid;

	TextView noRecordMsg;

	/**
	 * Full, unfiltered data from the database. The adapter only holds the subset chosen by
	 * filterContacts, which is always rebuilt from here.
	 */
	ArrayList<Contacts> contactsList = new ArrayList<Contacts>();

	/**
	 * Null until the first loadContacts. The search code checks for null before filtering.
	 */
	ContactListAdapter mContactListAdapter;

	SearchView search;

	/**
	 * Kept across reloads, so the reload in onResume keeps the current filter.
	 */
	String searchText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		graphicUtil = new GraphicsUtil(mContext);
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
		sendGoogleAnalytics();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_favourite_contact, container, false);
		contactListView = (ListView) rootView.findViewById(R.id.contactList);
		contactGrid = (GridView) rootView.findViewById(R.id.contactGrid);
		noRecordMsg = (TextView) rootView.findViewById(R.id.noRecordMsg);
		noRecordMsg.setText(getString(R.string.no_contacts));

		AdapterView.OnItemClickListener openDetail = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// The index points into the adapter's filtered items, not contactsList, so the
				// tapped contact is correct even while a search is active.
				Contacts contact = mContactListAdapter.getItem(index);
				Intent intent = new Intent(mContext, ActivityContactDetailScreen.class);
				intent.putExtra("contact_id", contact.getContact_id());
				intent.putExtra("_id", contact.getId());
				startActivityForResult(intent, DETAIL_SCREEN);
			}
		};
		// Both views share one listener. Only one is visible, and both read from
		// mContactListAdapter.
		contactListView.setOnItemClickListener(openDetail);
		contactGrid.setOnItemClickListener(openDetail);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads every time, so edits made on the detail or add screens show up.
		loadContacts();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The detail screen answers RESULT_OK (with "DELETE") only after deleting the contact,
		// and the delete screen RESULT_OK after deleting.
		if (resultCode == Activity.RESULT_OK) {
			loadContacts();
		}
	}

	void loadContacts() {
		// A null result from the database is treated the same as an empty list.
		contactsList = new DatabaseHandler(mContext).getAllContactsList();
		if (contactsList == null) {
			contactsList = new ArrayList<Contacts>();
		}
		// Read on every load, so a changed list/grid setting takes effect when the screen resumes.
		boolean grid = new Preferences(mContext).getViewByGrid();
		contactListView.setVisibility(grid ? View.GONE : View.VISIBLE);
		contactGrid.setVisibility(grid ? View.VISIBLE : View.GONE);
		// A new adapter is made each time because the row layout, which is fixed at construction,
		// depends on the view mode.
		mContactListAdapter = new ContactListAdapter(grid ? R.layout.layout_contact_gridview
				: R.layout.layout_contact_listview);
		if (grid) {
			contactGrid.setAdapter(mContactListAdapter);
		} else {
			contactListView.setAdapter(mContactListAdapter);
		}
		filterContacts();
	}

	/**
	 * Shows the contacts whose nickname contains searchText, ignoring case.
	 */
	void filterContacts() {
		// An empty searchText matches every contact, since contains("") is true. For example, "an"
		// matches both "Dan" and "ANNA".
		String query = searchText.toLowerCase(Locale.getDefault());
		// Notification is turned off, so the clear and the adds do not each redraw. The single
		// notifyDataSetChanged below redraws once.
		mContactListAdapter.setNotifyOnChange(false);
		mContactListAdapter.clear();
		for (Contacts contact : contactsList) {
			if (contact.getNickName().toLowerCase(Locale.getDefault()).contains(query)) {
				mContactListAdapter.add(contact);
			}
		}
		mContactListAdapter.notifyDataSetChanged();
		// The message depends on the filtered set. A search with no match shows it even when
		// contacts exist.
		noRecordMsg.setVisibility(mContactListAdapter.isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_search_and_delete, menu);
		search = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
		// Sets the keyboard action to Done. Submitting only hides the keyboard, because filtering
		// already happens on each change.
		search.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// A rebuilt menu has an empty search box, so the list drops any earlier filter too.
		if (!searchText.isEmpty() && mContactListAdapter != null) {
			searchText = "";
			filterContacts();
		}
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String newText) {
				searchText = newText;
				if (mContactListAdapter != null) {
					filterContacts();
				}
				return true;
			}

			public boolean onQueryTextSubmit(String query) {
				// The list is already filtered as the user types. Clearing focus just closes the
				// keyboard.
				search.clearFocus();
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opens the bulk delete screen for contacts. Its RESULT_OK reloads the list through
		// onActivityResult.
		if (item.getItemId() == R.id.notification_delete) {
			Intent intent = new Intent(mContext, ActivityDeleteScreen.class);
			intent.putExtra("TYPE", "CONTACTS");
			startActivityForResult(intent, DELETE_SCREEN);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class ContactListAdapter extends ArrayAdapter<Contacts> {

		int rowLayout;

		ContactListAdapter(int rowLayout) {
			// Starts empty. filterContacts fills it after every load.
			super(mContext, rowLayout, new ArrayList<Contacts>());
			this.rowLayout = rowLayout;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(rowLayout, parent, false);
			}
			Contacts contact = getItem(position);
			((TextView) convertView.findViewById(R.id.ContactName)).setText(contact.getNickName());
			ImageView imageView = (ImageView) convertView.findViewById(R.id.contactImage);
			// Photos are kept in the app's files as "<contact_id>.png".
			String fileName = contact.getContact_id() + ".png";
			// A failure while reading or converting the photo falls back to the ic_home icon, just
			// like a missing file.
			try {
				if (Config.isFileExists(mContext, fileName)) {
					imageView.setImageBitmap(graphicUtil.getCircleBitmap(graphicUtil.drawableToBitmap(
							Drawable.createFromPath(Config.getFilePath(mContext, fileName))), 16));
				} else {
					// The icon is set in every case, because a recycled row would otherwise keep
					// the previous contact's photo.
					imageView.setImageResource(R.drawable.ic_home);
				}
			} catch (Exception e) {
				e.printStackTrace();
				imageView.setImageResource(R.drawable.ic_home);
			}
			return convertView;
		}
	}
}
