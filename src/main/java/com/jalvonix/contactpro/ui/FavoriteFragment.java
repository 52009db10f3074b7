/*
 * Shows the favourite contacts read from DatabaseHandler as a list or a grid, chosen by the
 * CONTACT_VIEW_BY_GRID preference, and narrows them with a search box in the action bar. Each
 * display switch builds a fresh ContactListAdapter, and its constructor reloads contactsList from
 * the database. The adapter's filter then swaps contactsList for the matches. Item clicks,
 * getCount and getView all read the shared contactsList, so a tapped position maps to the contact
 * shown in that row. searchText keeps the active query across pauses, so onResume can reapply it
 * instead of reloading.
 */
package com.jalvonix.contactpro.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.Config;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.GraphicsUtil;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.Contacts;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class FavoriteFragment extends BaseFragment {

	Context mContext;

	/**
	 * Shared by the adapter and both click listeners; fetchContactData and each filter publish
	 * assign a new list to this field.
	 */
	ArrayList<Contacts> contactsList;

	InputMethodManager imm;

	/**
	 * Request codes for startActivityForResult that tell whether the detail screen was opened from
	 * the list (5) or the grid (6).
	 */
	final static int DETAIL_SCREEN = 5;

	final static int DETAIL_SCREEN_GRID = 6;

	ListView contactListView;

	GridView contactGrid;

	SharedPreferences preferences;
	/**
	 * Set by displayViewForFragment: 1 for grid, 0 for list.
	 */
	int selected_view;

	/**
	 * Row layout the adapter inflates; both show methods set it before attaching the adapter that
	 * reads it.
	 */
	int viewByLayout;

	GraphicsUtil graphicUtil;

	// variable for filter
	MenuItem searchItem;
	SearchView search;
	View rootView;
	/**
	 * Last non-empty query, or "" or null when there is none; onResume reads it.
	 */
	String searchText;

	ContactListAdapter mContactListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		graphicUtil = new GraphicsUtil(mContext);
		contactsList = new ArrayList<Contacts>();
		setHasOptionsMenu(true); // Tell system to show action bar button.

		sendGoogleAnalytics();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_favourite_contact,
				container, false);
		contactListView = (ListView) rootView.findViewById(R.id.contactList);
		contactGrid = (GridView) rootView.findViewById(R.id.contactGrid);
		// Fast scroll is forced visible here only on KitKat and earlier; the adapter constructor
		// later sets it again depending on whether there are any rows.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
			contactListView.setFastScrollAlwaysVisible(true);
		}
		return rootView;
	}

	public void displayViewForFragment() {
		// Falls back to the list when the preference was never stored.
		if (preferences.getBoolean(Preferences.CONTACT_VIEW_BY_GRID, false)) {
			selected_view = 1;
			showContactInGrid();
		} else {
			selected_view = 0;
			showContactInList();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// With a remembered query, the existing adapter is refiltered rather than rebuilt, so the
		// user comes back to the same narrowed rows; this expects an adapter made by an earlier
		// display call.
		if (searchText != null && !TextUtils.isEmpty(searchText)) {
			mContactListAdapter.getFilter().filter(searchText);
			Log.e("Query", "Query: " + searchText);
		} else {
			displayViewForFragment();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void showContactInList() {
		contactGrid.setVisibility(View.GONE);
		contactListView.setVisibility(View.VISIBLE);
		viewByLayout = R.layout.layout_contact_listview;
		// The adapter constructor queries the database, so every switch reloads favourites from
		// storage.
		mContactListAdapter = new ContactListAdapter();
		contactListView.setAdapter(mContactListAdapter);
		contactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				Intent intent = new Intent(mContext,
						ActivityContactDetailScreen.class);
				// index is the visible position, and contactsList holds exactly the displayed
				// rows, filtered or not, so this reads the tapped contact.
				intent.putExtra("contact_id",
						contactsList.get(index).getContact_id());
				intent.putExtra("_id", contactsList.get(index).getId());
				startActivityForResult(intent, DETAIL_SCREEN);
			}
		});

	}

	private void showContactInGrid() {
		contactListView.setVisibility(View.GONE);
		contactGrid.setVisibility(View.VISIBLE);
		viewByLayout = R.layout.layout_contact_gridview;
		mContactListAdapter = new ContactListAdapter();
		contactGrid.setAdapter(mContactListAdapter);
		contactGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id) {
				Intent intent = new Intent(mContext,
						ActivityContactDetailScreen.class);
				intent.putExtra("contact_id",
						contactsList.get(index).getContact_id());
				intent.putExtra("_id", contactsList.get(index).getId());
				startActivityForResult(intent, DETAIL_SCREEN_GRID);
			}
		});

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_favorite_fragment, menu);
		searchItem = menu.findItem(R.id.search);
		search = (SearchView) MenuItemCompat.getActionView(searchItem);
		search.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// implement listeners
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			public boolean onQueryTextChange(String newText) {
				// Clearing the box reloads everything from the database rather than undoing the
				// filter, which also picks up changes made in the meantime.
				if (!TextUtils.isEmpty(newText)) {
					searchText = newText;
					mContactListAdapter.getFilter().filter(newText);
				} else {
					searchText = "";
					displayViewForFragment();
				}
				return true;
			}

			public boolean onQueryTextSubmit(String query) {
				// Dropping focus hides the keyboard; an empty submit only forgets the query and
				// leaves the current rows in place.
				search.clearFocus();
				searchText = query;
				if (!TextUtils.isEmpty(query)) {
					mContactListAdapter.getFilter().filter(query);
				} else {
					searchText = "";
				}
				return true;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class ContactListAdapter extends BaseAdapter implements SectionIndexer,
			Filterable {
		ArrayList<Contacts> orig;
		HashMap<String, Integer> alphaIndexer;
		String[] sections;
		LayoutInflater mLayout = null;
		String fileName;

		/**
		 * Loads the data and then shows or hides the empty message; fast-scroll visibility is set
		 * on the list view even while the grid is shown.
		 */
		public ContactListAdapter() {
			fetchContactData();
			if (contactsList.size() == 0) {
				rootView.findViewById(R.id.noRecordMsg).setVisibility(
						View.VISIBLE);
				contactListView.setFastScrollAlwaysVisible(false);
			} else {
				rootView.findViewById(R.id.noRecordMsg)
						.setVisibility(View.GONE);
				contactListView.setFastScrollAlwaysVisible(true);
			}
		}

		/**
		 * Builds the fast-scroll index: each upper-cased first letter of a nickname maps to the
		 * first position where it appears, and sections holds those letters sorted. Example:
		 * nicknames "amy", "Bob", "alan" give A→0 and B→1, with sections ["A","B"]. substring(0,
		 * 1) needs every nickname to have at least one character.
		 */
		public void fetchContactData() {
			contactsList.clear();
			DatabaseHandler mDatabaseHandler = new DatabaseHandler(mContext);
			contactsList = mDatabaseHandler.getFavouriteContactsList();
			alphaIndexer = new HashMap<String, Integer>();
			int size = contactsList.size();
			String ch;
			for (int x = 0; x < size; x++) {
				ch = contactsList.get(x).getNickName().substring(0, 1);
				ch = ch.toUpperCase(Locale.US);
				if (!alphaIndexer.containsKey(ch))
					alphaIndexer.put(ch, x);
			}
			Set<String> sectionLatters = alphaIndexer.keySet();
			ArrayList<String> sectionList = new ArrayList<String>(sectionLatters);
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);
		}

		@Override
		public int getCount() {
			return contactsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not a Contacts object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only new rows are inflated and have their views looked up; recycled rows reuse the
			// ViewHolder stored in their tag.
			if (convertView == null) {
				mLayout = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mLayout.inflate(viewByLayout, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.ContactName);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.contactImage);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Any exception while binding the name or photo is printed, and the row is returned as
			// far as it got.
			try {
				holder.nameView.setText(contactsList.get(position)
						.getNickName());
				// The photo is the app-private file named by the contact id plus ".png"; if it is
				// absent, ic_home is shown.
				fileName = contactsList.get(position).getContact_id() + ".png";
				if (Config.isFileExists(mContext, fileName)) {
					File filePath = mContext.getFileStreamPath(fileName);
					holder.imageView.setImageBitmap(graphicUtil
							.getCircleBitmap(graphicUtil
									.drawableToBitmap(Drawable
											.createFromPath(filePath.toString())),
									16));
				} else {
					holder.imageView.setImageResource(R.drawable.ic_home);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Section indexes past the end map to position 0.
			return sectionIndex > sections.length - 1 ? 0
					: alphaIndexer.get(sections[sectionIndex]);
		}

		@Override
		public int getSectionForPosition(int position) {
			// Reports section 0 for every position.
			return 0;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

		@Override
		public Filter getFilter() {

			// A new Filter is built on each call, but orig lives on the adapter, so every such
			// filter searches the same base list.
			return new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected FilterResults performFiltering(
						CharSequence constraint) {

					FilterResults oReturn = new FilterResults();
					ArrayList<Contacts> results = new ArrayList<Contacts>();

					// orig is captured on the first filter, before any publish replaces
					// contactsList, so later queries search all loaded favourites, not the last
					// result. Example: after "jo" narrows to "John", typing "a" still searches
					// every favourite.
					if (orig == null)
						orig = contactsList;
					if (constraint != null) {

						if (orig != null && orig.size() > 0) {
							for (Contacts g : orig) {

								// Case-insensitive substring match under the default locale: "ann"
								// matches "Joanne".
								if (g.getNickName()
										.toLowerCase(Locale.getDefault())
										.contains(constraint.toString()
												.toLowerCase(Locale.getDefault())))
									results.add(g);
							}
						}
						oReturn.values = results;
						oReturn.count = results.size();
					}

					else {
						// A null constraint passes the current rows through unchanged.
						oReturn.values = contactsList;
						oReturn.count = contactsList.size();
					}
					return oReturn;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// Swapping the shared list is what getCount, getView and the click listeners
					// see next; an empty result invalidates the views instead of just refreshing
					// them.
					contactsList = (ArrayList<Contacts>) results.values;

					try {
						if (results.count > 0) {
							mContactListAdapter.notifyDataSetChanged();
						} else {
							mContactListAdapter.notifyDataSetInvalidated();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
		}
	}

	static class ViewHolder {
		TextView nameView;
		ImageView imageView;
	}
}
