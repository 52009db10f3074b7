/*
 * Lets the user pick entries and delete them: either one group's memberships or all contacts,
 * chosen by the "TYPE" intent extra. displayAllContacts loads display texts and ids from
 * DatabaseHandler into the parallel lists deleteMemberList and idList, and the inner adapter reads
 * those outer fields directly. Row taps, row check boxes and the select-all box add or remove ids
 * in deleteList. Typing filters the rows through the adapter's Filter, which keeps both lists
 * aligned, while clearing the search reloads the list and drops the selection. The delete menu
 * item removes every selected id on a background task, then returns RESULT_OK and closes.
 */
package com.jalvonix.contactpro.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.Config;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.model.GroupMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

public class ActivityDeleteScreen extends BaseActivity {
	
	 /**
	  * Display texts of the shown rows; index i matches idList index i, and both are replaced
	  * together whenever the rows change.
	  */
	 ArrayList<String> deleteMemberList;
	
	/**
	 * Ids picked for deletion. It survives filtering, but displayAllContacts replaces it with an
	 * empty set.
	 */
	HashSet<Long> deleteList;
	ArrayList<Long> idList;
	
	
	
	EditText searchBox;
	CheckBox deleteAllBox;
	ListView contactList;
	DeleteMemberAdapter mDeleteMemberAdapter;
	private DatabaseHandler mDatabaseHandler;
	/**
	 * Keyed by display text, so two rows with identical text share one entry; the boxes show
	 * deleteList, which holds ids.
	 */
	LinkedHashMap<String,Boolean> checkBoxStateList;
	/**
	 * Read from the "group_name" extra; only the GROUP_MAP branch uses it, to load that group's
	 * members.
	 */
	String group_name;
	TextWatcher mTextWatcher;
	InputMethodManager imm;
	ImageButton refreshButton;
	String searchText = "";
	/**
	 * Either "GROUP_MAP" or "CONTACTS". It picks the data source, the row layout and the delete
	 * steps, and any other value leaves the list empty.
	 */
	String type = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_delete_screen);
		sendDataToGoogleAnalytics();
		
		mDatabaseHandler = new DatabaseHandler(this);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		searchBox = (EditText)findViewById(R.id.contactSearchBox);
		
		refreshButton = (ImageButton) findViewById(R.id.refresh_search);
		
		// Non-empty text narrows the rows through the adapter filter. Empty text reloads
		// everything, which also builds a new adapter and clears the selection.
		mTextWatcher = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {	}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				searchText = s.toString();
				if (!TextUtils.isEmpty(searchText)) {
					mDeleteMemberAdapter.getFilter().filter(searchText);
				} else {
					displayAllContacts();
				}
			}
		};
		
		// Clearing the box goes through the watcher, so this reloads the full list rather than
		// just hiding the keyboard.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				searchBox.setText("");
				Config.hideKeyboard(imm, searchBox);
			}
		});
		
		searchBox = (EditText)findViewById(R.id.contactSearchBox);
		searchBox.addTextChangedListener(mTextWatcher);
		
		deleteAllBox = (CheckBox)findViewById(R.id.deleteAllBox);
		
		contactList = (ListView) findViewById(R.id.deleteList);
		
		// Keeps the fast-scroll thumb always visible only on KitKat and older.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			contactList.setFastScrollAlwaysVisible(true);
		} 
		
		// Runs before the select-all listener is attached, so its setChecked(false) triggers
		// nothing on the first load. On later reloads it fires that listener if the box was
		// checked.
		displayAllContacts();
		
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				// position indexes the shown, possibly filtered, rows, so idList gives the real
				// id; the id argument is only the position (see getItemId).
				long ID = idList.get(position);
				
				CheckBox checkbox = (CheckBox)view.findViewById(R.id.checkDelSingle);
					
					if (checkbox.isChecked()) {
						deleteList.remove(ID);
					} else {
						deleteList.add(ID);
					}
					// Flipping the box also fires the row's own listener, which repeats the same
					// add or remove (no change to the set) and records the state in
					// checkBoxStateList.
					checkbox.setChecked(!checkbox.isChecked());
					mDeleteMemberAdapter.notifyDataSetChanged();
			}
		});
		
		deleteAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				
				// Checking selects only the rows currently shown. Unchecking empties the whole
				// selection, including rows hidden by the filter.
				if (isChecked) {
					for(int i=0;	i<deleteMemberList.size();	i++) {
						checkBoxStateList.put(deleteMemberList.get(i),true);
					}
					// Copies idList so that every shown id is selected at once.
					deleteList = new HashSet<Long>(idList);
					
					mDeleteMemberAdapter.notifyDataSetChanged();
				} else {
					for (int i=0; i< deleteMemberList.size(); i++) {
						checkBoxStateList.put(deleteMemberList.get(i),false);
					}
					
					deleteList.removeAll(deleteList);
					mDeleteMemberAdapter.notifyDataSetChanged();
				}
			}
		});		
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
	    setSupportActionBar(toolbar);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
	}
	
	/**
	 * Rebuilds both lists from the database and resets the selection. Because deleteList is new
	 * and empty here, every entry starts unchecked.
	 */
	void displayAllContacts(){
		deleteList = new HashSet<Long>();
		idList = new ArrayList<Long>();
		checkBoxStateList = new LinkedHashMap<String, Boolean>();
		deleteAllBox.setChecked(false);
		
		Intent intent = getIntent();
		
		group_name = intent.getStringExtra("group_name");
		type = intent.getStringExtra("TYPE");
		
		deleteMemberList = new ArrayList<String>();
		idList = new ArrayList<Long>();	
		
		if (type.equalsIgnoreCase("GROUP_MAP")) {
			ArrayList<GroupMap> dataArray = new ArrayList<GroupMap>();
			dataArray = mDatabaseHandler.getAllGroupMap(group_name);
			GroupMap fields = new GroupMap();
			for(int index=0;index<dataArray.size();index++) {
				fields = dataArray.get(index);
				// Stored as "nickname:number"; getView splits the text back at the first colon.
				String contactName = fields.getNickName()+":"+fields.getNumber();
				deleteMemberList.add(contactName);
				idList.add(fields.getId());
				if (deleteList.contains(fields.getId())) {
					checkBoxStateList.put(contactName, true);
				} else {
					checkBoxStateList.put(contactName, false);
				}
				
			}
		} else if (type.equalsIgnoreCase("CONTACTS")) {
			ArrayList<Contacts> contactArray = new ArrayList<Contacts>();
			contactArray = mDatabaseHandler.getAllContacts();
			Contacts fields = new Contacts();
			for (int index=0; index<contactArray.size(); index++) {
				fields = contactArray.get(index);
				// Contact ids are kept as strings; a non-numeric one makes parseLong throw here.
				long id = Long.parseLong(fields.getContact_id());
				if (deleteList.contains(id)) {
					checkBoxStateList.put(fields.getNickName(), true);
				} else {
					checkBoxStateList.put(fields.getNickName(), false);
				}
				deleteMemberList.add(fields.getNickName());
				idList.add(id);
			}
		}
		// A fresh adapter starts with no filter snapshot, so the next search takes the newly
		// loaded lists as its base.
		mDeleteMemberAdapter = new DeleteMemberAdapter(ActivityDeleteScreen.this);
		contactList.setAdapter(mDeleteMemberAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Returns false after handling delete or home; other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete:
			
			try {
				// With nothing selected, it only shows a toast and starts no task.
				if (deleteList.size() > 0) {
					
					AsyncTask<String,String,Boolean> deleleTask = new AsyncTask<String,String,Boolean>() {
						ProgressDialog progressDialog;
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							progressDialog = ProgressDialog.show(ActivityDeleteScreen.this, "Deleting Contacts", "Please wait...");
							progressDialog.show();
						}
						@Override
						protected Boolean doInBackground(String... params) {
							
							// Walks deleteList on a background thread. The surrounding try only
							// guards building and starting the task, not this later work.
							Iterator<Long> i = deleteList.iterator();
							Long id;
							
							
							while(i.hasNext()) {
								id = i.next();
											// Group mode removes only the membership row. Contact
											// mode removes the contact together with its phones and
											// emails (by its id) and its group memberships (by nickname).
											if (type.equalsIgnoreCase("GROUP_MAP")) {
												mDatabaseHandler.deleteGroupMapById(id);
											} else if (type.equalsIgnoreCase("CONTACTS")) {
												// The nickname is read before deleteContactByID
												// removes the contact row it comes from, so this
												// call must stay first.
												mDatabaseHandler.deleteGroupMap(mDatabaseHandler.getContactDetails(""+id).getNickName());
												mDatabaseHandler.deleteContactByID(""+id);
												mDatabaseHandler.deletePhone(""+id);
												mDatabaseHandler.deleteEmail(""+id);
											}
							}
							
							// Always true, so onPostExecute always dismisses the dialog and
							// finishes.
							return true;
						}
						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							
							if (result) {
							
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
								// Reports success to the starting activity with an empty result
								// intent, then closes this screen.
								Intent returnIntent = new Intent();
								setResult(Activity.RESULT_OK, returnIntent);
								Toast.makeText(ActivityDeleteScreen.this, "Contact deleted.", Toast.LENGTH_SHORT).show();
								
								finish();
							}
						}
					};
					deleleTask.execute();
				
				} else {
					Toast.makeText(ActivityDeleteScreen.this, "Select Contacts First", Toast.LENGTH_SHORT).show();
				
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			break;
			
		case android.R.id.home:
			
			finish();
			
			break;
			
		default:
			return super.onOptionsItemSelected(item);
		}
		return false;
	}
	
	
	
	/**
	 * Holds one row's views in that row's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView name;
		TextView id;
		TextView number;
		CheckBox deleteCheck;
	}
	
	/**
	 * Has no list of its own: count and rows come from the outer deleteMemberList and idList, so
	 * replacing them and notifying changes what is shown.
	 */
	class DeleteMemberAdapter extends BaseAdapter implements Filterable {
		
		/**
		 * Unfiltered texts and ids, captured on the first search. Every later search filters this
		 * snapshot, not the previous result.
		 */
		ArrayList<String> orig;
		ArrayList<Long> origIds;
		Context mContext;
		ViewHolder holder;
		LayoutInflater mInflater = null;
		
		
		DeleteMemberAdapter(Context cntxt) {
			mContext = cntxt;
		}
				
		@Override
		public int getCount() {
			return deleteMemberList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// Every position gets its own view type, so ListView hands a recycled row back only to
			// the same position.
			return deleteMemberList.size()+1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return position;
		}
		
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View vi = convertView;
			// Group rows use a layout with a number field; contact rows use the other layout.
			if (convertView == null) {
				mInflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (type.equalsIgnoreCase("GROUP_MAP")) {
					vi = mInflater.inflate(R.layout.layout_group_delete_contact_to_list, parent, false);
				} else {
					vi = mInflater.inflate(R.layout.layout_delete_contact_to_list, parent, false);
				}
						
				holder = new ViewHolder();
				holder.name = (TextView) vi.findViewById(R.id.cName);
				holder.number = (TextView) vi.findViewById(R.id.cNumber);
				holder.deleteCheck = (CheckBox) vi.findViewById(R.id.checkDelSingle);
				vi.setTag(holder);
			} else {
				holder = (ViewHolder) vi.getTag();
			}
			try {
				if (deleteMemberList.size() <= 0) {
							holder.name.setText("No Data");
				} else {
							
							// The box shows whether this row's id is selected. The listener of the
							// row's previous binding is detached first, so restoring the state
							// does not change the selection.
							holder.deleteCheck.setOnCheckedChangeListener(null);
							if(deleteList.contains(idList.get(position))){
								holder.deleteCheck.setChecked(true);
							}else{
								holder.deleteCheck.setChecked(false);
							}
							
							
							holder.deleteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
										
										@Override
										public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
											
											long ID = idList.get(position);
											if (isChecked) {
												deleteList.add(ID);
												checkBoxStateList.put(deleteMemberList.get(position), true);
											} else {
												deleteList.remove(ID);
												checkBoxStateList.put(deleteMemberList.get(position),false);
											}
											mDeleteMemberAdapter.notifyDataSetChanged();
										}
							});
							String values = deleteMemberList.get(position);
							// group entries are stored as "name:number"
							if (values.contains(":")) {
								// For example, "Ann:555" shows "Ann" as the name and "555" as the
								// number.
								holder.name.setText(values.substring(0,values.indexOf(':')));
								holder.number.setText(values.substring(values.indexOf(':')+1,values.length()));
							} else {
								holder.name.setText(values);
							}
						}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return vi;
		}
		
		@Override
		public Filter getFilter() {
			// A new Filter is built on each call, but orig and origIds live on the adapter, so
			// every filter shares one snapshot.
			return new Filter() {

				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint,
						FilterResults results) {

					// Both lists are replaced rather than cleared because orig and origIds still
					// point to the unfiltered lists.
					deleteMemberList = (ArrayList<String>) results.values; // has
																// the
																// filtered
																// values
					// The shown rows are an in-order subset of orig, so idList follows them.
					idList = new ArrayList<Long>();
					// Matches the filtered texts in order against orig. For example, orig
					// ["Ann","Bob","Anna"] with ids [5,7,9] filtered by "ann" gives
					// ["Ann","Anna"]; j=0 matches (5), j=1 skips Bob, and j=2 matches (9), so
					// idList becomes [5,9]. Duplicate texts pair up in order.
					for (int k = 0, j = 0; k < deleteMemberList.size(); j++) {
						if (orig.get(j).equals(deleteMemberList.get(k))) { idList.add(origIds.get(j)); k++; }
					}
					try {
						// With no matches the list is invalidated, so it shows empty.
						if (results.count > 0) {
							mDeleteMemberAdapter.notifyDataSetChanged(); // notify
																	// adapter
																	// that
																	// data
																	// has
																	// been
																	// changed
																	// as
																	// per
																	// filtered
						} else {

							mDeleteMemberAdapter.notifyDataSetInvalidated();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {

					FilterResults oReturn = new FilterResults();
					ArrayList<String> results = new ArrayList<String>();

					// Runs once per adapter: deleteMemberList is narrowed after each publish, so
					// the first full list is kept as the base.
					if (orig == null) {
						orig = deleteMemberList;
						origIds = idList;
					}

					if (constraint != null) {

						if (orig != null && orig.size() > 0) {

							for (String item : orig) {
								
								// Case-insensitive substring match in the default locale; for
								// group rows the number part of "nickname:number" can match too.
								if (item.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
									
									results.add(item);
								}
							}
						}
						oReturn.values = results;
						oReturn.count = results.size();
					} else {

						// A null constraint keeps the current rows, and count stays 0, so
						// publishResults invalidates the list.
						oReturn.values = deleteMemberList;
					}

					return oReturn;
				}
			};
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Supplies the delete item that onOptionsItemSelected handles.
		getMenuInflater().inflate(R.menu.menu_delete, menu);
		return true;
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the watcher added in onCreate.
        searchBox.removeTextChangedListener(mTextWatcher);
    }
	
}
