/*
 * Lists the device's SMS inbox with one row per sender, showing that sender's newest message, read
 * through the content resolver. ListLoadingTask runs getSmsList off the main thread to rebuild
 * three parallel lists (numberList, threadIdList, smsList), then puts a fresh InboxSMSListAdapter
 * over smsList into smsListView; every reload, whether from visibility, an empty search, or a
 * delete, goes through that task. Tapping a row opens a dialog with all of that sender's inbox
 * messages from getAllSmsList, offering Reply and, below KitKat, deletion of the conversation. The
 * search box narrows smsList in place by number through the adapter's Filter.
 */
package com.jalvonix.contactpro.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.format.DateUtils;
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.Config;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.model.SmsBean;

import java.util.ArrayList;
import java.util.Locale;

public class InboxSMSFragment extends BaseFragment {

    /**
     * Static, so it is shared by every instance of the fragment and points at the list from the
     * latest onCreateView.
     */
    static ListView smsListView;
    View rootView;
    InputMethodManager imm;
    TextView noRecordMsg;
    /**
     * Sender numbers with "+" removed, one entry per distinct sender, in the same order getSmsList
     * adds rows to smsList.
     */
    ArrayList<String> numberList;
    // The thread id of each listed number, at the number's place in numberList.
    ArrayList<String> threadIdList;
    /**
     * Rows the adapter shows; publishResults replaces it with filter results, so until the next
     * reload it may hold only a subset.
     */
    ArrayList<SmsBean> smsList;
    /**
     * These three flags are kept by setUserVisibleHint; fragmentVisible set while not resumed
     * tells onCreateView to start the first load itself.
     */
    private boolean fragmentResume = false;
    private boolean fragmentVisible = false;
    private boolean fragmentOnCreated = false;
    MenuItem searchItem;
    AdapterView.OnItemClickListener listItemClickListener;
    AdapterView.OnItemLongClickListener longClickListener;
    SearchView search;
    Context mContext;
    private DatabaseHandler mDatabaseHandler;
    private Handler mHandler;
    /**
     * Static and recreated by each ListLoadingTask; the search listener filters through whichever
     * instance is current.
     */
    static InboxSMSListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, which adds the search and delete items.
        setHasOptionsMenu(true);
        // The host activity; getSmsList casts it to MainActivity, so the fragment must live in
        // that activity.
        mContext = getActivity();
        mHandler = new Handler();
        mDatabaseHandler = new DatabaseHandler(mContext);
        sendGoogleAnalytics();
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        listItemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // These views were filled by getView; the hidden id view holds the sender's thread
                // id.
                TextView body = (TextView) view.findViewById(R.id.smsBody);
                final TextView number = (TextView) view.findViewById(R.id.number);
                TextView name = (TextView) view.findViewById(R.id.senderName);
                final TextView _id = (TextView) view.findViewById(R.id.id);

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
                View convertView = getActivity().getLayoutInflater().inflate(R.layout.alertdialog_listview, null);
                builder.setView(convertView);
                ListView lv = (ListView) convertView.findViewById(R.id.lv);

                // The row's body is passed as the fallback shown when the inbox query for this
                // number finds nothing.
                ArrayList<String> allMessageList = getAllSmsList(number.getText().toString(), body.getText().toString());
                ArrayAdapter<String> adapters = new ArrayAdapter<String>(mContext, R.layout.simple_list_item, allMessageList);


                lv.setAdapter(adapters);

                builder.setTitle(name.getText().toString());
                builder.setPositiveButton("Reply", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number.getText().toString(), null)));
                    }
                });

                //If SDK Build version is lower than 4.4 [KitKat] we will add delete button
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    // Deletes the whole conversation by the thread id from the row, then hides the
                    // list and reloads so the row disappears.
                    builder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Uri uriSMSURI = Uri.parse("content://sms/conversations/" + _id.getText().toString());
                            mContext.getContentResolver().delete(uriSMSURI, null, null);
                            smsListView.setVisibility(View.GONE);
                            new ListLoadingTask().execute();
                        }
                    });
                }
                builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        };

        // Returns false when the sender is not a bare number, leaving the long press unhandled.
        longClickListener = new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                TextView number = (TextView) view.findViewById(R.id.number);
                TextView name = (TextView) view.findViewById(R.id.senderName);
                // Only a name that is numeric once "+" is dropped leads to the add-contact screen,
                // with the row's number passed as a one-item list.
                if (Config.isNumeric(name.getText().toString().replaceAll("\\+", ""))) {
                    ArrayList<String> phone_number = new ArrayList<String>();
                    phone_number.add(number.getText().toString());
                    Intent intent = new Intent(mContext, ActivityAddContactScreen.class);
                    intent.putStringArrayListExtra("phone_number", phone_number);
                    intent.putExtra("TITLE", "Add Contact");
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        };

    }

    /**
     * True for anything Double.parseDouble accepts, e.g. "4412345" or "+4412" give true and "Anna"
     * gives false; a null argument throws NullPointerException, as only NumberFormatException is
     * caught.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    // Read the SMS from inbox
    public void getSmsList() {
        // Newest first, so the first row met for each number is that sender's latest message, and
        // that is the one kept.
        Cursor smsCursor = mContext.getContentResolver().query(Uri.parse("content://sms/inbox"), null, null, null, " date DESC");
        numberList = new ArrayList<>();
        threadIdList = new ArrayList<>();
        smsList = new ArrayList<>();
        if (smsCursor != null) {
            if (smsCursor.moveToFirst()) {
                do {
                    // A message with a null address keeps an empty number and name, so all such
                    // messages share one row.
                    String number = "";
                    String name = "";
                    if (smsCursor.getString(smsCursor.getColumnIndex("address")) != null) {
                        // The display name comes from mDatabaseHandler, matched against the two
                        // phone lists held by MainActivity.
                        name = (mDatabaseHandler).getNameFromNumber(smsCursor.getString(smsCursor.getColumnIndex("address")), ((MainActivity) mContext).getPhoneNumbersList(),
                                ((MainActivity) mContext).getPhonesList());
                        //Replace "+" for unique number
                        number = smsCursor.getString(smsCursor.getColumnIndex("address")).replaceAll("\\+", "");
                    }
                    // Dedupes on the "+"-less number: messages from "+4412345" and "4412345" both
                    // become "4412345", and only the newer one gets a row.
                    if (!numberList.contains(number)) {
                        String body = (smsCursor.getString(smsCursor.getColumnIndex("body")));
                        // Turns the stored millisecond date into text relative to now, such as "5
                        // minutes ago".
                        String date = "" + DateUtils.getRelativeTimeSpanString(smsCursor.getLong(smsCursor.getColumnIndex("date")));
                        smsList.add(new SmsBean(name, number, body, date));
                        numberList.add(number);
                        // Added together with the number so threadIdList stays index-aligned with
                        // numberList.
                        threadIdList.add(smsCursor.getString(smsCursor.getColumnIndex("thread_id")));
                    }
                } while (smsCursor.moveToNext());
            }
            smsCursor.close();
        }
    }

    /**
     * Returns the bodies of all inbox messages from the address, newest first; it returns just
     * defaultText when none match, and an empty list if the cursor is null or an SQLiteException
     * is thrown.
     */
    public ArrayList<String> getAllSmsList(String address, String defaultText) {
        ArrayList<String> list = new ArrayList<>();
        try {
            Uri uri = Uri.parse("content://sms/inbox");
            String[] projection = new String[]{"_id", "address", "person", "body", "date", "type"};
            Cursor cur = null;
            Log.e("", "number is numeric: " + isNumeric(address));
            // The list shows numbers without "+", so a numeric address is matched with "+" put back
            // and as shown, as the sender may be stored either way. Non-numeric senders are matched
            // as shown.
            if (isNumeric(address)) {
                cur = getActivity().getContentResolver().query(uri, projection, "address=? OR address=?", new String[]{"+" + address, address}, "date desc");
            } else {
                cur = getActivity().getContentResolver().query(uri, projection, "address=?", new String[]{address}, "date desc");
            }

            if (cur != null) {
                // An empty result falls back to the text the caller already has, so the dialog is
                // never blank.
                if (cur.getCount() == 0) //no sms messages found
                {
                    list.add(defaultText);
                } else if (cur.moveToFirst()) {
                    int index_Body = cur.getColumnIndex("body");
                    do {
                        list.add(cur.getString(index_Body));
                    } while (cur.moveToNext());
                    // Closing and nulling here keeps the later close from running on an already
                    // closed cursor.
                    if (!cur.isClosed()) {
                        cur.close();
                        cur = null;
                    }
                }
                if (cur != null) {
                    cur.close();
                }
            }
        } catch (SQLiteException ex) {
            // Whatever bodies were collected before the exception are still returned.
            Log.d("SQLiteException", ex.getMessage());
        }

        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the favourite-contact layout, which provides the contactList and noRecordMsg
        // views.
        rootView = inflater.inflate(R.layout.fragment_favourite_contact, container, false);
        smsListView = (ListView) rootView.findViewById(R.id.contactList);
        smsListView.setOnItemClickListener(listItemClickListener);
        smsListView.setOnItemLongClickListener(longClickListener);
        noRecordMsg = (TextView) rootView.findViewById(R.id.noRecordMsg);
        //Display message when inbox is empty
        noRecordMsg.setText(getString(R.string.no_incoming_sms));
        // Loads here only when the fragment became visible before it was resumed; if it becomes
        // visible while resumed, setUserVisibleHint starts the load instead.
        if (!fragmentResume && fragmentVisible) {
            smsListView.setVisibility(View.GONE);
            new ListLoadingTask().execute();
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            fragmentResume = true;
            fragmentVisible = false;
            fragmentOnCreated = true;
            // Hidden during loading so the old rows are not seen until onPostExecute shows the new
            // adapter.
            smsListView.setVisibility(View.GONE);
            new ListLoadingTask().execute();
        } else if (isVisibleToUser) {
            fragmentResume = false;
            fragmentVisible = true;
            fragmentOnCreated = true;
        } else if (!isVisibleToUser && fragmentOnCreated) {
            fragmentVisible = false;
            fragmentResume = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search_and_delete, menu);
        // Delete removes the whole inbox, unlike the per-conversation delete in the row dialog.
        MenuItem deleteMenu = menu.findItem(R.id.notification_delete);

        //From sdk 19 on only the default SMS app can delete, so hide delete icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            deleteMenu.setVisible(false);
        } else {
            deleteMenu.setVisible(true);
        }
        searchItem = menu.findItem(R.id.search);
        search = (SearchView) MenuItemCompat.getActionView(searchItem);
        // IME_ACTION_DONE makes the keyboard's action key submit, which calls onQueryTextSubmit.
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // A non-empty query filters on each keystroke; clearing the box reloads from the
                // provider, since filtering replaced smsList with a subset.
                if (!TextUtils.isEmpty(query)) {
                    Log.e("", "query: " + query);
                    adapter.getFilter().filter(query);
                } else {
                    Log.e("", "resetting adapter: " + query);
                    smsListView.setVisibility(View.GONE);
                    new ListLoadingTask().execute();
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Dropping focus closes the keyboard; the filter is then applied again with the
                // final query.
                search.clearFocus();
                if (!TextUtils.isEmpty(query)) {
                    adapter.getFilter().filter(query);
                }
                return true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.notification_delete:
                // smsList may be a filtered subset here, so the check counts only the rows
                // currently shown.
                if (smsList.size() == 0) {
                    Toast.makeText(mContext, "No message in inbox.", Toast.LENGTH_SHORT).show();
                    break;
                }
                //Confirmation dialog when user select to delete all inbox message
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);

                builder.setMessage("Remove all inbox message ?");
                builder.setTitle("Remove");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletes first, then reloads so the list reflects what the provider still
                        // holds.
                        deleteAllSMS();
                        smsListView.setVisibility(View.GONE);
                        new ListLoadingTask().execute();
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Delete all SMS when user remove all inbox message
    public void deleteAllSMS() {
        Uri inboxUri = Uri.parse("content://sms/inbox");

        Cursor c = mContext.getContentResolver().query(inboxUri, null, null, null, null);
        while (c != null && c.moveToNext()) {
            try {
                String pid = c.getString(0);
                String uri = "content://sms/" + pid;
                Log.e("", "deleting messages: " + uri);
                int count = mContext.getContentResolver().delete(Uri.parse(uri),
                        null,
                        null);
                Log.e("", "deleting mesage id: " + count);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (c != null)
            c.close();
    }

    //Custom adapter class, displays sender name, message, message date and sender number
    class InboxSMSListAdapter extends BaseAdapter implements Filterable {
        LayoutInflater mLayout = null;
        /**
         * Snapshot of smsList taken on the first filtering, so each later query searches the full
         * list and not the previous result.
         */
        ArrayList<SmsBean> orig;

        @Override
        public int getCount() {
            return smsList.size();
        }

        @Override
        public Object getItem(int position) {
            // The click listeners read row data from the row's views, not through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            if (v == null) {
                holder = new ViewHolder();
                mLayout = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated only for a new row; recycled rows reuse the ViewHolder stored in the
                // tag, skipping the findViewById lookups.
                v = mLayout.inflate(R.layout.layout_blocked_sms_listview, parent, false);
                holder.sender = (TextView) v.findViewById(R.id.senderName);
                holder.body = (TextView) v.findViewById(R.id.smsBody);
                holder.date = (TextView) v.findViewById(R.id.smsTime);
                holder.number = (TextView) v.findViewById(R.id.number);
                holder.id = (TextView) v.findViewById(R.id.id);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            try {
                Log.e("bindView", " name:" + smsList.get(position).getSms_sender_name());
                String name = smsList.get(position).getSms_sender_name();
                holder.sender.setText(name);
                holder.body.setText(smsList.get(position).getSms_detail());
                holder.date.setText(smsList.get(position).getSms_date());
                holder.number.setText(smsList.get(position).getSms_sender_number());
                // The thread id is found through the number, not the position, because after
                // filtering the positions in smsList no longer match those in threadIdList.
                holder.id.setText(threadIdList.get(numberList.indexOf(smsList.get(position).getSms_sender_number())));
            } catch (Exception e) {
                // A failed bind is printed and the view is still returned, so a recycled row may
                // keep its earlier text.
                e.printStackTrace();
            }
            return v;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final FilterResults oReturn = new FilterResults();
                    final ArrayList<SmsBean> results = new ArrayList<SmsBean>();
                    // Set only once per adapter; since each load builds a new adapter, the
                    // snapshot is refreshed by every reload.
                    if (orig == null)
                        orig = smsList;
                    if (constraint != null) {
                        if (orig != null && orig.size() > 0) {
                            for (final SmsBean g : orig) {
                                // Substring match on the "+"-less number, e.g. query "123" matches
                                // "4412345"; only the number is lowercased, not the query.
                                if (g.getSms_sender_number().toLowerCase(Locale.getDefault())
                                        .contains(constraint.toString()))
                                    results.add(g);
                            }
                        }
                        oReturn.values = results;
                        oReturn.count = results.size();
                    } else {
                        oReturn.values = smsList;
                        oReturn.count = smsList.size();
                    }
                    return oReturn;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Assigns the result to the fragment's smsList, which the adapter reads.
                    smsList = (ArrayList<SmsBean>) results.values;
                    try {
                        if (results.count > 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            // Zero matches invalidates the adapter; the empty-list message is not
                            // shown, as only onPostExecute sets it.
                            adapter.notifyDataSetInvalidated();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }

    //Holder for binding layout data to View
    class ViewHolder {
        TextView body, sender, date, number, id;
    }

    // Read the SMS from inbox and display on listview

    private class ListLoadingTask extends AsyncTask<String, String, String> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
         */
        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(mContext, R.style.ProgressDialogTheme);
            mProgressDialog.setTitle("Please wait...");
            mProgressDialog.setMessage("Loading Messages");
            // Not cancelable, so the user waits for the load to finish before touching the list.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            // Replaces all three lists on the background thread; the UI reads them only after
            // onPostExecute.
            getSmsList();
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // A new adapter each time also resets its orig snapshot, so later searches cover the
            // freshly loaded inbox.
            adapter = new InboxSMSListAdapter();
            smsListView.setVisibility(View.VISIBLE);
            smsListView.setAdapter(adapter);
            // An empty inbox shows the no-record message instead of the list.
            if (smsList.size() == 0) {
                noRecordMsg.setVisibility(View.VISIBLE);
                smsListView.setVisibility(View.GONE);
            } else {
                noRecordMsg.setVisibility(View.GONE);
                smsListView.setVisibility(View.VISIBLE);
            }
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }
    }
}
