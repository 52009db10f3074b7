/*
 * Lists every stored group with its contact count, lets the user add one through a dialog from the
 * floating button, and narrows the list with a search box. showContactInList runs on resume and
 * after each successful add. It builds a new groupListAdapter, whose constructor reloads
 * groupContactList from the database, and the adapter's cached filter later replaces that list
 * with the matches. Item clicks also read groupContactList, so the tapped position and the data
 * passed on describe the visible row. Clearing the search builds a fresh adapter instead of
 * undoing the filter, so a filter publishes only while its own adapter is the current one.
 */
package com.jalvonix.contactpro.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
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
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.model.Groups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

public class GroupFragment extends BaseFragment {

	ArrayList<Groups> groupContactList;
	/**
	 * Made once in onCreate and used by the add dialog and by every adapter load.
	 */
	private DatabaseHandler mDatabaseHandler;
	Context mContext;
	InputMethodManager imm;
	ListView groupListView;
	/**
	 * Row layout the adapter inflates; set before the adapter is attached.
	 */
	int viewByLayout;

	// variable for filter
	MenuItem searchItem;
	SearchView search;
	groupListAdapter mgroupListAdapter;
	View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		mDatabaseHandler = new DatabaseHandler(mContext);
		imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		groupContactList = new ArrayList<Groups>();
		setHasOptionsMenu(true); // Tell system to show action bar button.

		sendGoogleAnalytics();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.fragment_group, container, false);
		groupListView = (ListView) rootView.findViewById(R.id.groupList);
		// Fast scroll is forced visible only on KitKat and earlier.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
			groupListView.setFastScrollAlwaysVisible(true);
		}
		FloatingActionButton addFloatButton = (FloatingActionButton) rootView
				.findViewById(R.id.addFloatButton);
		addFloatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LayoutInflater li = LayoutInflater.from(mContext);
				View promptView = li.inflate(R.layout.alertdialog_edittext,
						null);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
						R.style.AlertDialogTheme);
				builder.setTitle("Add Group");
				builder.setView(promptView);
				final EditText input = (EditText) promptView
						.findViewById(R.id.edittext);
				input.requestFocus();
				input.setHint("Enter group name");
				builder.setPositiveButton("ADD",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Trimming happens before both checks, so " Work " counts as a
								// duplicate of a stored "work", and a name of only spaces counts
								// as empty.
								String value = input.getText().toString().trim();
								// Duplicates are compared case-insensitively against every
								// stored group, whatever a search shows. This check runs before
								// the empty-name check.
								ArrayList<Groups> allGroups = mDatabaseHandler.getAllGroupsList();
								for (int i = 0; i < allGroups.size(); i++) {
									if (allGroups.get(i).getName()
											.equalsIgnoreCase(value)) {
										Toast.makeText(mContext,
												"Group already exists.",
												Toast.LENGTH_SHORT).show();
										return;
									}
								}
								if (!value.isEmpty()) {
									// showContactInList then reloads all groups, so the new one
									// appears in an unfiltered list even if search text is still
									// in the box.
									mDatabaseHandler.createGroup(value);
									showContactInList();
								} else {
									Toast.makeText(mContext,
											"Group name can't be empty.",
											Toast.LENGTH_SHORT).show();
								}
							}
						});
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.show();
			}
		});

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume so groups changed elsewhere show up; text left in the search box
		// is not applied again.
		showContactInList();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	private void showContactInList() {
		groupListView.setVisibility(View.VISIBLE);
		viewByLayout = R.layout.layout_group_listview;
		mgroupListAdapter = new groupListAdapter();
		groupListView.setAdapter(mgroupListAdapter);
		groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int index,
					long id) {
				// The name comes from the tapped row's TextView and the id from groupContactList
				// at the same index; both match because the list holds exactly what is displayed.
				TextView groupName = (TextView) v.findViewById(R.id.groupName);
				Intent intent = new Intent(mContext,
						ActivityGroupMapScreen.class);
				intent.putExtra("group_name", groupName.getText().toString());
				// Only the currently displayed groups are collected; during a search this is the
				// filtered subset.
				ArrayList<String> groupNameList = new ArrayList<String>();
				for (int i = 0; i < groupContactList.size(); i++) {
					groupNameList.add(groupContactList.get(i).getName());
				}
				intent.putExtra("group_name_list", groupNameList);
				intent.putExtra("group_id", groupContactList.get(index).getId());
				startActivity(intent);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_group_fragment, menu);
		searchItem = menu.findItem(R.id.search);
		search = (SearchView) MenuItemCompat.getActionView(searchItem);
		search.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// implement listeners
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			public boolean onQueryTextChange(String newText) {
				if (!TextUtils.isEmpty(newText)) {
					mgroupListAdapter.getFilter().filter(newText);
				} else {
					// An empty query builds a new adapter that reloads all groups; from then on
					// the old adapter's filter drops any results it was still producing.
					mgroupListAdapter = new groupListAdapter();
					groupListView.setAdapter(mgroupListAdapter);
				}
				return true;
			}

			public boolean onQueryTextSubmit(String query) {
				search.clearFocus();
				// An empty submit leaves the list as it is.
				if (!TextUtils.isEmpty(query)) {
					mgroupListAdapter.getFilter().filter(query);
				}
				return true;
			}
		});

	}

	/**
	 * Caches the two text views of a row so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView nameView;
		TextView countView;
	}

	class groupListAdapter extends BaseAdapter implements SectionIndexer,
			Filterable {
		/**
		 * Base list for searching, captured on the first filter so later queries search every
		 * loaded group, not the previous result.
		 */
		ArrayList<Groups> orig;
		Filter filter;
		HashMap<String, Integer> alphaIndexer;
		String[] sections;
		LayoutInflater mLayout = null;

		public groupListAdapter() {
			fetchContactData();
		}

		/**
		 * Builds the fast-scroll index: each upper-cased first letter of a group name maps to the
		 * first position where it appears. Example: "work", "Family", "friends" give W→0 and F→1,
		 * with sections ["F","W"]. Every name needs at least one character for substring(0, 1).
		 */
		public void fetchContactData() {
			groupContactList.clear();
			groupContactList = mDatabaseHandler.getAllGroupsList();
			alphaIndexer = new HashMap<String, Integer>();
			int size = groupContactList.size();
			String ch;
			for (int x = 0; x < size; x++) {
				ch = groupContactList.get(x).getName().substring(0, 1);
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
			return groupContactList.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows are read straight from groupContactList, so getItem is not used for them.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				mLayout = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = mLayout.inflate(viewByLayout, parent, false);
				holder = new ViewHolder();
				holder.nameView = (TextView) convertView
						.findViewById(R.id.groupName);
				holder.countView = (TextView) convertView
						.findViewById(R.id.groupCount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			try {
				holder.nameView.setText(groupContactList.get(position)
						.getName());
				// A count of 3 shows as "3 Contacts".
				holder.countView.setText(groupContactList.get(position)
						.getContactCount() + " Contacts");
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

			// One Filter per adapter, so quick queries run in turn on its thread and publish in order.
			if (filter == null) filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected FilterResults performFiltering(
						CharSequence constraint) {

					FilterResults oReturn = new FilterResults();
					ArrayList<Groups> results = new ArrayList<Groups>();
					// Captured only once, before any publish replaces groupContactList.
					if (orig == null) {
						orig = groupContactList;
					}
					if (constraint != null) {
						if (orig != null && orig.size() > 0) {
							for (Groups g : orig) {
								// Case-insensitive substring match under the default locale: "fam"
								// matches "Family".
								if (g.getName().toLowerCase(Locale.getDefault())
										.contains(constraint.toString()
												.toLowerCase(Locale.getDefault())))
									results.add(g);
							}
						}
						oReturn.values = results;
						oReturn.count = results.size();
					} else {
						// A null constraint passes the current rows through unchanged.
						oReturn.values = groupContactList;
						oReturn.count = groupContactList.size();
					}
					return oReturn;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {
					// A filter of an adapter since replaced (search cleared while it ran) publishes
					// nothing, so its stale or failed result never reaches the new list.
					if (mgroupListAdapter != groupListAdapter.this)
						return;
					// Swapping the shared list is what getCount, getView and the click listener
					// read next.
					groupContactList = (ArrayList<Groups>) results.values;

					try {
						// An empty result invalidates the views; any other result refreshes them.
						if (results.count > 0) {
							mgroupListAdapter.notifyDataSetChanged();
						} else {
							mgroupListAdapter.notifyDataSetInvalidated();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			return filter;
		}
	}
}
