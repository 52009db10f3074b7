/*
 * Shows the blocked-call log stored in the local database as a searchable list. From the list the
 * user can remove the calls logged for one number, clear the whole log, dial a number back, and
 * blacklist numbers returned by another screen. showContactInList is the central refresh: it
 * builds a new BlockedCAllAdapter, whose constructor reloads the shared blockedCallsList field
 * from DatabaseHandler, then toggles the empty-list message. onResume refreshes the list and then
 * restores the scroll state saved in onPause, and every database change refreshes it again.
 * Searching goes through the adapter's Filter, which replaces blockedCallsList with the matching
 * calls.
 */
package com.jalvonix.contactpro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.model.BlackList;
import com.jalvonix.contactpro.model.BlockedCall;

import java.util.ArrayList;
import java.util.Locale;

public class BlockedCallsFragment extends BaseFragment {
	Context mContext;
	View rootView;

	ListView blockedCallListView;
	SearchView search;
	MenuItem searchItem;

	/**
	 * Shared by the adapter, its filter and the menu handler, and null until the first adapter is
	 * built, so showContactInList must have run (it does in onResume) before the delete menu item
	 * reads its size.
	 */
	ArrayList<BlockedCall> blockedCallsList;

	/**
	 * Set in showContactInList before the adapter is attached, because getView inflates each row
	 * from this layout.
	 */
	int viewByLayout;
	/**
	 * Captured in onPause and reapplied in onResume only after the list has been rebuilt, so the
	 * scroll position lands on the fresh rows.
	 */
	Parcelable listViewState;

	BlockedCAllAdapter mBlockedCAllAdapter;
	TextView noRecordMsg;

	private DatabaseHandler mDatabaseHandler;
	ArrayList<String> addMemberList;
	/**
	 * Scratch value written both by the add loop and by a row click; the confirm dialog's Yes
	 * handler deletes whatever number was written last.
	 */
	String blocked_number = "";
	InputMethodManager imm;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		sendGoogleAnalytics();
		mDatabaseHandler = new DatabaseHandler(mContext);
		imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_black_calls_or_sms_list,
				container, false);
		blockedCallListView = (ListView) rootView.findViewById(R.id.mainList);
		noRecordMsg = (TextView) rootView.findViewById(R.id.noRecordMsg);
		noRecordMsg.setText(getString(R.string.no_blocked_calls));

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 with RESULT_OK is handled; the picked entries arrive as the "RESULT"
		// string list extra.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			addMemberList = new ArrayList<String>();

			addMemberList = data.getStringArrayListExtra("RESULT");

			if (addMemberList.size() > 0) {
				BlackList blacklist;
				// One BlackList instance serves the whole loop, and its number is reset before
				// each insert.
				blacklist = new BlackList();
				for (int i = 0; i < addMemberList.size(); i++) {

					String values = addMemberList.get(i);

					// Entries with a label carry the number after the line break
					if (values.contains(":")) {
						// Labelled entries keep only the text after the first line break, e.g.
						// "Mom:\n9876543210" gives "9876543210"; with no line break, indexOf
						// returns -1, so the whole string is kept.
						blocked_number = values
								.substring(values.indexOf('\n') + 1,
										values.length());

					} else {
						blocked_number = values;
					}

					// Duplicates in the blacklist table's blk_number column produce a toast
					// instead of a second row.
					if (mDatabaseHandler.isAlreadyExists("blacklist",
							"blk_number", blocked_number)) {

						Toast.makeText(mContext, blocked_number + " is already blocked",
								Toast.LENGTH_SHORT).show();
					} else {
						blacklist.setNumber(blocked_number);
						mDatabaseHandler.createBlackList(blacklist);
						// Refreshes after every insert, so adding three new numbers rebuilds the
						// adapter three times.
						showContactInList();

					}

				}
			}
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		showContactInList();
		if (listViewState != null) {
			blockedCallListView.onRestoreInstanceState(listViewState);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		listViewState = blockedCallListView.onSaveInstanceState();
	}

	private void showContactInList() {
		blockedCallListView.setVisibility(View.VISIBLE);

		viewByLayout = R.layout.layout_blocked_call_listview;


		// Building the adapter reloads blockedCallsList from the database, which discards any
		// filtered subset.
		mBlockedCAllAdapter = new BlockedCAllAdapter();

		blockedCallListView.setAdapter(mBlockedCAllAdapter);
		if (blockedCallsList.size() == 0) {
			noRecordMsg.setVisibility(View.VISIBLE);
			blockedCallListView.setVisibility(View.GONE);
		} else {
			noRecordMsg.setVisibility(View.GONE);
			blockedCallListView.setVisibility(View.VISIBLE);

		}

		// Each refresh installs a new click listener that replaces the previous one.
		blockedCallListView.setLongClickable(true);
		blockedCallListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											final int position, long id) {

						TextView tv_number = (TextView) view
								.findViewById(R.id.number);
						TextView tv_name = (TextView) view.findViewById(R.id.name);
						// The number comes from the clicked row's text rather than from the list
						// by position, so it matches what is on screen even while a filter is
						// active.
						blocked_number = tv_number.getText().toString();

						AlertDialog.Builder builder = new AlertDialog.Builder(
								mContext, R.style.AlertDialogTheme);
						builder.setMessage("Remove all calls from "
								+ tv_name.getText().toString() + " ?");
						builder.setTitle("Remove");
						builder.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {

										// Deletes every logged call for that number and then
										// reloads, so all rows for that number disappear together.
										mDatabaseHandler.deleteBlockedCallByNumber(blocked_number);
										showContactInList();

									}
								});
						builder.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										// User cancelled the dialog
										dialog.cancel();
									}
								});

						AlertDialog alert = builder.create();
						alert.show();

					}
				});

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_search_and_delete, menu);
		searchItem = menu.findItem(R.id.search);
		search = (SearchView) MenuItemCompat.getActionView(searchItem);
		// Makes the keyboard show a Done action instead of a search action.
		search.setImeOptions(EditorInfo.IME_ACTION_DONE);
		search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String query) {
				// An empty query rebuilds the adapter, which reloads the full list from the
				// database and so undoes the filter.
				if (!TextUtils.isEmpty(query)) {
					mBlockedCAllAdapter.getFilter().filter(query);
					Log.e("", "Query: " + query);
				} else {
					mBlockedCAllAdapter = new BlockedCAllAdapter();
					blockedCallListView.setAdapter(mBlockedCAllAdapter);
				}

				return true;
			}

			public boolean onQueryTextSubmit(String query) {
				// Drops focus from the search field once the query is submitted, then applies the
				// same filter as typing does.
				search.clearFocus();
				if (!TextUtils.isEmpty(query)) {
					mBlockedCAllAdapter.getFilter().filter(query);
				}
				return true;
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		boolean result;
		switch (item.getItemId()) {
		case R.id.notification_delete:

			// Checks the current list, which may be a filtered subset; when it is empty a toast
			// replaces the confirmation dialog.
			if (blockedCallsList.size() == 0) {
				Toast.makeText(mContext,
						"No blocked call log to delete", Toast.LENGTH_SHORT).show();
			} else {

				AlertDialog.Builder builderSingle = new AlertDialog.Builder(
						mContext, R.style.AlertDialogTheme);
				builderSingle.setMessage("Remove all blocked call logs ?");
				builderSingle.setTitle("Remove");
				builderSingle.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								// After the log is cleared, the refresh finds no rows and shows
								// the no-record message.
								mDatabaseHandler.deleteAllBlockedCall();

								showContactInList();

							}
						});
				builderSingle.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// User cancelled the dialog
								dialog.cancel();
							}
						});

				AlertDialog alert = builderSingle.create();
				alert.show();
			}
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	class BlockedCAllAdapter extends BaseAdapter implements Filterable {

		LayoutInflater mLayout = null;

		public BlockedCAllAdapter() {

			// Loads into the fragment's field rather than into the adapter, so the fragment code
			// sees the same list the adapter displays.
			blockedCallsList = mDatabaseHandler.getBlockCallsList();

		}

		@Override
		public int getCount() {
			return blockedCallsList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the BlockedCall; callers read blockedCallsList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder = null;
			// Inflates and looks up child views only for new rows, caching them in a ViewHolder
			// tag that recycled rows reuse.
			if (row == null) {

				mLayout = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = mLayout.inflate(viewByLayout, parent, false);

				holder = new ViewHolder();

				holder.number = (TextView) row.findViewById(R.id.number);

				holder.name = (TextView) row.findViewById(R.id.name);

				holder.time = (TextView) row.findViewById(R.id.callTime);

				holder.call = (ImageView) row.findViewById(R.id.callButton);

				row.setTag(holder);

			} else {

				holder = (ViewHolder) row.getTag();
			}

			// A stored name is shown only when it is non-empty and does not contain "Unknown";
			// otherwise the name is looked up through the host MainActivity's phone lists. Any
			// failure here is caught and the row keeps whatever text it already had.
			try {

				// Setting all values in listview

				if (blockedCallsList.get(position).getName().length() > 0
						&& !blockedCallsList.get(position).getName().contains(
								"Unknown")) {
					holder.name.setText(blockedCallsList.get(position)
							.getName());

				} else {

					holder.name.setText(mDatabaseHandler.getNameFromNumber(
							blockedCallsList.get(position).getNumber(),
							((MainActivity) mContext)
									.getPhoneNumbersList(),
							((MainActivity) mContext)
									.getPhonesList()));
				}

				holder.number.setText(blockedCallsList.get(position)
						.getNumber());

				holder.time.setText(blockedCallsList.get(position)
						.getCalledAt());

				holder.call.setImageResource(R.drawable.to_call);

			} catch (Exception e) {
				e.printStackTrace();
			}

			// The listener is rebound on every getView so it uses this row's position; the number
			// is read from blockedCallsList when the button is tapped.
			holder.call.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// ACTION_CALL places the call directly rather than opening the dialer.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:"
							+ blockedCallsList.get(position).getNumber()));
					startActivity(callIntent);
				}
			});

			return row;
		}

		public Filter getFilter() {
			return new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {

					// Swaps the shared list for the matches, so getCount, getView and the click
					// handlers all see the filtered rows.
					blockedCallsList = (ArrayList<BlockedCall>) results.values;

					try {
						// If the fragment is detached, getActivity() returns null and the
						// exception is caught, so the direct notify below still runs.
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {

								mBlockedCAllAdapter
										.notifyDataSetChanged();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}

					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					FilterResults oReturn = new FilterResults();
					ArrayList<BlockedCall> results = new ArrayList<BlockedCall>();

					// Captures the unfiltered list on this adapter's first filter run, so each new
					// query searches the full set: with 5 calls, "98" may match 2, and "9" next
					// still scans all 5.
					if (orig == null) {
						orig = blockedCallsList;
					}

					if (constraint != null) {
						// Matching ignores case and checks the number first; the else-if stops a
						// call from being added twice when both its number and its name match.
						String query = constraint.toString().toLowerCase(Locale.getDefault());

						if (orig != null && orig.size() > 0) {
							for (BlockedCall g : orig) {
								if (g.getNumber().toLowerCase(Locale.getDefault())
										.contains(query))
									results.add(g);
								else if (g.getName()
										.toLowerCase(Locale.getDefault())
										.contains(query))
									results.add(g);
							}
						}

						oReturn.values = results;
					} else {

						// A null constraint keeps the current list unchanged.
						oReturn.values = blockedCallsList;
					}

					return oReturn;
				}
			};
		}

		/**
		 * Lives only as long as this adapter, so building a new adapter resets the search base.
		 */
		ArrayList<BlockedCall> orig;

	}

	/**
	 * Caches a row's child views so that recycled rows skip findViewById.
	 */
	static class ViewHolder {

		TextView number, name;
		TextView time;
		ImageView call;
	}

}
