/*
 * Shows the members of one contact group and lets the user text them, add or remove members,
 * rename the group or delete it, all through DatabaseHandler. The group name, its id and the list
 * of all group names arrive as intent extras. Each time the adapter is built (in onCreate,
 * onResume, after a rename and after adding), its constructor reloads the "name:number" member
 * strings and their row ids into activity fields and sets hideDelete, which onPrepareOptionsMenu
 * then reads. Adding and deleting members open other screens with request codes 1 and 3, and
 * onActivityResult acts on code 1 by writing new map rows.
 */
package com.jalvonix.contactpro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.model.GroupMap;
import com.jalvonix.contactpro.model.Groups;

import java.util.ArrayList;
import java.util.Map;

public class ActivityGroupMapScreen extends BaseActivity
{

	getGroupMemberAdapter mgetGroupMemberAdapter;
	ViewHolder holder;
	/**
	 * contactNameList holds "nickname:number" strings and idList the matching row ids in the same
	 * order; the adapter constructor replaces both.
	 */
	ArrayList<String> groupNameList, contactNameList, addMemberList, idList;
	String groupName = "";
	ListView memberList;
	Bundle savedInstanceState;
	long group_id;
	/**
	 * Saved in onPause and applied in onResume after the adapter is rebuilt, so the scroll
	 * position survives the reload.
	 */
	Parcelable listViewState;
	Intent intent;
	private DatabaseHandler mDatabaseHandler;
	/**
	 * True when the group has no members; it hides menu items 0 and 4.
	 */
	boolean hideDelete = false;
	int member_id;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sendDataToGoogleAnalytics();
		mDatabaseHandler = new DatabaseHandler(this);
		this.savedInstanceState = savedInstanceState;
		setContentView(R.layout.activity_group_map_screen);
		Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		intent = getIntent();
		groupName = intent.getStringExtra("group_name");
		groupNameList = intent.getStringArrayListExtra("group_name_list");
		// The default is the field's own starting value, 0.
		group_id = intent.getLongExtra("group_id", group_id);
		Log.e("before update:", group_id + "");
		setTitle(groupName);
		setListAdapter();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	/**
	 * Resets idList, then the adapter constructor refills idList and contactNameList and
	 * recomputes hideDelete, so menu actions read what was last loaded.
	 */
	public void setListAdapter()
	{
		idList = new ArrayList<>();
		memberList = (ListView) findViewById(R.id.groupList);
		mgetGroupMemberAdapter = new getGroupMemberAdapter(this);
		memberList.setAdapter(mgetGroupMemberAdapter);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		setListAdapter();
		// Runs after the reload so that onPrepareOptionsMenu sees the new hideDelete.
		invalidateOptionsMenu();
		if (listViewState != null)
			memberList.onRestoreInstanceState(listViewState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		listViewState = memberList.onSaveInstanceState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_group_map_activity, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Items are picked by position, so reordering menu_group_map_activity changes which
		// entries are hidden.
		menu.getItem(4).setVisible(!hideDelete);
		menu.getItem(0).setVisible(!hideDelete);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			case R.id.send_group_msg:
				String numbers = "";
				// Each entry keeps the part after its first colon, and the separator stays after
				// the last number. For example, "Ann:555123" and "Bob:555987" give
				// "555123;555987;", or "555123, 555987, " on Samsung devices.
				for (String val : contactNameList)
				{
					if (Build.MANUFACTURER.equalsIgnoreCase("Samsung"))
					{
						String separator = ", ";
						numbers += val.substring(val.indexOf(':') + 1, val.length()) + separator;
					}
					else
						numbers += val.substring(val.indexOf(':') + 1, val.length()) + ";";
				}
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", numbers, null)));
				return true;
			case R.id.add_member:
				Intent i = new Intent(this, ActivitySelectFromContacts.class);
				i.putExtra("button_text", "ADD TO GROUP");
				// The current members are passed so that the picker shows them as already
				// selected.
				i.putStringArrayListExtra("selectedList", contactNameList);
				startActivityForResult(i, 1);
				return true;
			case R.id.group_rename:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				View promptView = layoutInflater.inflate(R.layout.alertdialog_edittext, null);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
				alertDialogBuilder.setTitle("Rename group");
				alertDialogBuilder.setView(promptView);
				final EditText input = (EditText) promptView.findViewById(R.id.edittext);
				input.requestFocus();
				input.setHint("Enter group name");
				input.setText(groupName);
				input.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						// Hides the keyboard on Enter or Done, and returns false so the default
						// editor handling still runs.
						if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))
						{
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
						}
						return false;
					}
				});
				alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						String newName = input.getText().toString().trim();
						// Case-insensitive check against the names passed in the intent, skipped
						// when only the case of the current name changes. For example, renaming
						// "Work" to "work" passes, while "Family" against an existing "family"
						// shows the toast and blanks the name.
						for (int i = 0; i < groupNameList.size(); i++)
						{
							if (!groupName.equalsIgnoreCase(newName) && groupNameList.get(i).equalsIgnoreCase(newName))
							{
								Toast.makeText(getApplicationContext(), "Group name already exists.", Toast.LENGTH_SHORT).show();
								newName = "";
								break;
							}
						}
						// A trimmed empty input or a rejected duplicate leaves the database
						// untouched.
						if (!newName.isEmpty())
						{
							Groups g = new Groups();
							g.setId(group_id);
							g.setName(newName);
							mDatabaseHandler.updateGroup(g);
							// Map rows are keyed by group name, so the old name is still needed
							// here, and groupName changes only after this call.
							mDatabaseHandler.updateGroupMapGroupName(newName, groupName);
							groupName = newName;
							setTitle(groupName);
							// Reloads the members under the new name.
							setListAdapter();
						}
					}
				});
				alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				});
				alertDialogBuilder.show();
				return true;
			case R.id.group_delete:
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Only the positive button acts; "No" matches no case and just closes the
						// dialog.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								mDatabaseHandler.deleteGroup(groupName);
								ArrayList<GroupMap> dataArray = new ArrayList<>();
								// The group's map rows are read by group name, and each one is
								// then removed by its _id.
								dataArray = mDatabaseHandler.getAllGroupMap(groupName);
								GroupMap map = new GroupMap();
								for (int i = 0; i < dataArray.size(); i++)
								{
									map = dataArray.get(i);
									mDatabaseHandler.deleteGroupMapById(map.getId());
								}
								// The group no longer exists, so the screen closes.
								finish();
								break;
						}
					}
				};
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Delete");
				builder.setMessage("Are you sure you want to delete this group?");
				builder.setPositiveButton("Yes", dialogClickListener);
				builder.setNegativeButton("No", dialogClickListener);
				builder.show();
				return true;
			case R.id.delete_member:
				Intent intent = new Intent(this, ActivityDeleteScreen.class);
				intent.putStringArrayListExtra("member_list", contactNameList);
				// The ids line up with member_list by position, so the delete screen can match a
				// chosen entry to its row.
				intent.putStringArrayListExtra("_id", idList);
				intent.putExtra("TYPE", "GROUP_MAP");
				intent.putExtra("group_name", groupName);
				// No case in onActivityResult handles request code 3; the list is refreshed by
				// onResume when this screen returns.
				startActivityForResult(intent, 3);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 1:
				if (resultCode == RESULT_OK)
				{

					addMemberList = new ArrayList<>();
					addMemberList = data.getStringArrayListExtra("RESULT");

					if (addMemberList.size() > 0)
					{
						// One GroupMap object is reused, and all three of its fields are
						// overwritten before each createGroupMap call.
						GroupMap map = new GroupMap();
						String Values;
						String number;
						for (int i = 0; i < addMemberList.size(); i++)
						{
							Values = addMemberList.get(i);
							// Each entry must contain a colon: "Bob:555987" gives the nickname
							// "Bob" and the number "555987".
							number = Values.substring(Values.indexOf(':') + 1, Values.length());
							map.setGroupName(groupName);
							map.setNickName(Values.substring(0, Values.indexOf(':')));
							map.setNumber(number);
							mDatabaseHandler.createGroupMap(map);
						}
						// Building a new adapter reads the rows back from the database, so the new
						// members appear and hideDelete is recomputed.
						mgetGroupMemberAdapter = new getGroupMemberAdapter(this);
						memberList.setAdapter(mgetGroupMemberAdapter);
					}
					else
					{
						Toast.makeText(this, "None contact selected.", Toast.LENGTH_SHORT).show();
					}

				}
				break;
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Caches the two row TextViews on each row view through its tag.
	 */
	class ViewHolder
	{
		public TextView name = null;
		public TextView number = null;
	}

	public class getGroupMemberAdapter extends BaseAdapter
	{
		Context mContext;

		/**
		 * The constructor loads the data for the adapter and the activity, and toggles the
		 * empty-state message.
		 */
		public getGroupMemberAdapter(Context ctx)
		{
			mContext = ctx;
			contactNameList = new ArrayList<>();
			// The returned map holds two lists, under the keys "contactNameList" and "idList".
			Map<String, ArrayList<String>> groupContacts = mDatabaseHandler.getGroupContactList(groupName);
			contactNameList = groupContacts.get("contactNameList");
			idList = groupContacts.get("idList");
			// An empty group shows noRecordMsg and sets hideDelete so the member-based menu items
			// hide.
			if (contactNameList.size() == 0)
			{
				findViewById(R.id.noRecordMsg).setVisibility(View.VISIBLE);
				hideDelete = true;
			}
			else
			{
				findViewById(R.id.noRecordMsg).setVisibility(View.GONE);
				hideDelete = false;
			}
		}

		@Override
		public int getCount()
		{
			return contactNameList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getViewTypeCount()
		{
			// Each position gets its own view type, so the ListView never recycles a row into a
			// different position. That lets getView fill in text only when it inflates a row.
			return contactNameList.size() + 1;
		}

		public int getItemViewType(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// Text is set only on first inflation; a recycled view already shows its own
			// position's member.
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.layout_groupmap_list, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.member_name);
				holder.number = (TextView) convertView.findViewById(R.id.member_number);
				convertView.setTag(holder);
				String Values = contactNameList.get(position);
				// An entry without a colon is shown as the number only, and the name view keeps
				// whatever text the layout gives it.
				if (Values.contains(":"))
				{
					holder.name.setText(Values.substring(0, Values.indexOf(':')));
					holder.number.setText(Values.substring(Values.indexOf(':') + 1, Values.length()));
				}
				else
				{
					holder.number.setText(Values);
				}
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			return convertView;
		}
	}

}
