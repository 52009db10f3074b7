package com.jalvonix.contactpro.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

public class OutboxSMSFragment extends BaseFragment {
    /**
     * Static fields are shared by all instances, so the filter callbacks and the loading task
     * reach the current adapter and list view through them.
     */
    static OutboxSMSListAdapter adapter;
    static ListView smsListView;
    /**
     * Only initialised here and not read in this class.
     */
    private static String searchText = "";
    InputMethodManager imm;
    AdapterView.OnItemClickListener listItemClickListener;
    AdapterView.OnItemLongClickListener longClickListener;
    Context mContext;

    /**
     * smsList is what the adapter shows and is replaced wholesale by getSmsList and by filtering;
     * numberList keeps the '+'-stripped numbers already taken, in the same order as smsList after
     * a load.
     */
    ArrayList<SmsBean> smsList;
    ArrayList<String> numberList;
    // The _id of the message kept for each listed number, at the number's place in numberList.
    ArrayList<String> idList;
    TextView noRecordMsg;
    SearchView search;
    MenuItem searchItem;
    View rootView;
    private DatabaseHandler mDatabaseHandler;
    /**
     * fragmentResume and fragmentVisible together decide whether onCreateView starts a load;
     * fragmentOnCreated records that the page has been shown at least once.
     */
    private boolean fragmentResume = false;
    private boolean fragmentVisible = false;
    private boolean fragmentOnCreated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        mContext = getActivity();

        sendGoogleAnalytics();

        mDatabaseHandler = new DatabaseHandler(mContext);

        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        listItemClickListener = new AdapterView.OnItemClickListener() {

            // Reads the tapped row's number, body, name and message id straight from its TextViews
            // rather than from smsList, so it uses what getView bound to that row.
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                TextView body = (TextView) v.findViewById(R.id.smsBody);
                TextView number = (TextView) v.findViewById(R.id.number);
                TextView name = (TextView) v.findViewById(R.id.senderName);
                TextView _id = (TextView) v.findViewById(R.id.id);
                AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);

                View convertView = getActivity().getLayoutInflater().inflate(R.layout.alertdialog_listview, null);
                mAlertBuilder.setView(convertView);
                ListView lv = (ListView) convertView.findViewById(R.id.lv);
                // getSmsList stripped '+' from the number shown in the row. getAllSmsList matches
                // numeric strings with it put back and as shown.
                ArrayList<String> allMessageList = getAllSmsList(number.getText().toString(), body.getText().toString());

                ArrayAdapter<String> adapters = new ArrayAdapter<String>(mContext, R.layout.simple_list_item, allMessageList);
                lv.setAdapter(adapters);
                mAlertBuilder.setTitle(name.getText().toString());

                mAlertBuilder.setPositiveButton("Reply", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", number.getText().toString(), null)));
                    }
                });

                // Deleting messages is only offered below API 19
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    mAlertBuilder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The id in the row is the _id of the message kept for that number, so
                            // this deletes that single message; the list is then reloaded from the
                            // provider.
                            Uri uriSMSURI = Uri.parse("content://sms/" + _id.getText().toString());
                            mContext.getContentResolver()
                                    .delete(uriSMSURI, null, null);

                            smsListView.setVisibility(View.GONE);
                            new ListLoadingTask().execute();


                        }
                    });
                }
                mAlertBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = mAlertBuilder.create();
                alert.show();
            }
        };

        longClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {

                TextView number = (TextView) v.findViewById(R.id.number);
                TextView name = (TextView) v.findViewById(R.id.senderName);
                boolean isAddedInContact = false;
                if (Config.isNumeric(name.getText().toString().replaceAll("\\+", ""))) {
                    isAddedInContact = true;

                    ArrayList<String> phone_number = new ArrayList<>();
                    phone_number.add(number.getText().toString());

                    Intent intent = new Intent(mContext, ActivityAddContactScreen.class);
                    intent.putStringArrayListExtra("phone_number", phone_number);
                    intent.putExtra("TITLE", "Add Contact");
                    startActivity(intent);
                }
                // Returning true marks the long press as handled; for named rows it returns false
                // and nothing happens.
                return isAddedInContact;

            }
        };

    }

    /**
     * Rebuilds numberList, idList and smsList from scratch on every call, which ListLoadingTask
     * runs on a background thread. Each cursor row is visited once; the first row seen for a
     * number is kept and later rows for it are skipped.
     */
    public void getSmsList() {
        Uri sentUri = Uri.parse("content://sms/sent");
        ContentResolver cr = mContext.getContentResolver();

        // No projection, selection or sort order is given, so all columns come back in the
        // provider's default order, and that order decides which message is "first" per number.
        Cursor cursorM = cr.query(sentUri, null, null, null, null);

        numberList = new ArrayList<>();
        idList = new ArrayList<>();
        smsList = new ArrayList<>();

        if (cursorM != null) {
            if (cursorM.moveToFirst()) {
                do {
                    String sender_number = "";
                    String sender_name = "";

                    // A row with a null address keeps "" as both name and number, so all such rows
                    // fold into one entry under the empty number.
                    if (cursorM.getString(cursorM.getColumnIndex("address")) != null) {
                        sender_name = mDatabaseHandler.getNameFromNumber(cursorM.getString(cursorM.getColumnIndex("address")), ((MainActivity) mContext).getPhoneNumbersList(), ((MainActivity) mContext).getPhonesList());
                        // Stripping '+' makes "+911" and "911" the same key, so they collapse into
                        // one row.
                        sender_number = cursorM.getString(cursorM.getColumnIndex("address")).replaceAll("\\+", "");
                    }

                    // Keep only the first message per number
                    if (!numberList.contains(sender_number)) {
                        String sms_body = cursorM.getString(cursorM.getColumnIndex("body"));
                        // The date becomes a relative phrase against the current time, fixed at
                        // load time until the next reload.
                        String sms_date = DateUtils.getRelativeTimeSpanString(cursorM.getLong(cursorM.getColumnIndex("date"))) + "";

                        smsList.add(new SmsBean(sender_name,
                                sender_number, sms_body, sms_date));
                        numberList.add(sender_number);
                        idList.add(cursorM.getString(cursorM.getColumnIndex("_id")));
                    }
                } while (cursorM.moveToNext());
            }
            cursorM.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_favourite_contact,
                container, false);

        smsListView = (ListView) rootView.findViewById(R.id.contactList);

        smsListView.setOnItemClickListener(listItemClickListener);
        smsListView.setOnItemLongClickListener(longClickListener);

        noRecordMsg = (TextView) rootView.findViewById(R.id.noRecordMsg);
        noRecordMsg.setText(getString(R.string.no_outgoing_sms));

        // setUserVisibleHint can run before the view exists; in that case it only sets
        // fragmentVisible, and the load is started here once the list view exists.
        if (!fragmentResume && fragmentVisible) {
            smsListView.setVisibility(View.GONE);
            new ListLoadingTask().execute();
        }
        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Visible while already resumed means the view exists, so the load starts at once if the
        // list view is set.
        if (isVisibleToUser && isResumed()) {
            fragmentResume = true;
            fragmentVisible = false;
            fragmentOnCreated = true;
            if (smsListView != null) {
                smsListView.setVisibility(View.GONE);
                new ListLoadingTask().execute();
            }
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

    /**
     * Any string Double.parseDouble accepts counts as numeric, so "911", "+911" and "1.5" pass and
     * "" or a name fails.
     */
    public static boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * Returns the bodies of all sent messages to numberStr, newest first. If the query finds
     * nothing, it returns a list holding only defaultText, so the dialog still shows the row's own
     * body. If the cursor is null or a SQLiteException is thrown, it returns an empty list.
     */
    public ArrayList<String> getAllSmsList(String numberStr, String defaultText) {

        ArrayList<String> msgList = new ArrayList<String>();
        try {
            Cursor cur = null;
            Uri mSmsQueryUri = Uri.parse("content://sms/sent");


            String[] projection = {"_id", "address", "person", "body", "date", "type"};


            Log.e("", "number is numeric: " + isNumeric(numberStr));

            // A numeric input is matched as "+" plus the number and as it is, so provider addresses
            // stored with or without a leading '+' match it.
            if (isNumeric(numberStr)) {
                // For numberStr "911" the arguments are "+911" and "911", so either stored form is
                // found.
                cur = getActivity().getContentResolver()
                        .query(mSmsQueryUri,
                                projection, "address=? OR address=?",
                                new String[]{"+" + numberStr, numberStr},
                                "date desc");
            } else {
                cur = getActivity().getContentResolver()
                        .query(mSmsQueryUri,
                                projection, "address=?",
                                new String[]{numberStr},
                                "date desc");
            }


            // The cursor is closed at most once: after reading rows it is closed and set to null,
            // and the later null check closes it only on the empty or unreadable paths.
            if (cur != null) {
                if (cur.getCount() == 0) {
                    msgList.add(defaultText);
                } else if (cur.moveToFirst()) {


                    int index_Body = cur.getColumnIndex("body");

                    do {
                        String body = cur.getString(index_Body);

                        Log.e("index_Body", "cursor data: " + body);

                        msgList.add(body);

                    } while (cur.moveToNext());

                    if (!cur.isClosed()) {
                        cur.close();
                        cur = null;
                    }
                }// end else for each row in database cursor..
                if (cur != null) {
                    cur.close();
                }
            }// end if cursor null..
        } catch (SQLiteException ex) {
            Log.d("SQLiteException", ex.getMessage());
        }
        return msgList;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search_and_delete, menu);

        MenuItem delete_menu = menu.findItem(R.id.notification_delete);
        // The bulk delete item, like the per-message Delete button, appears only below API 19:
        // from 19 on only the default SMS app can delete messages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            delete_menu.setVisible(false);
        } else {
            delete_menu.setVisible(true);
        }

        searchItem = menu.findItem(R.id.search);
        // The search view comes from the action view of the inflated search item, so
        // menu_search_and_delete must declare a SearchView there.
        search = (SearchView) MenuItemCompat.getActionView(searchItem);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query) {
                // Clearing the text reloads from the provider rather than restoring a cached list,
                // because filtering has replaced smsList.
                if (!TextUtils.isEmpty(query)) {
                    adapter.getFilter().filter(query);
                } else {

                    smsListView.setVisibility(View.GONE);
                    new ListLoadingTask().execute();
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Removing focus hides the keyboard on submit; the filter has usually already run
                // from onQueryTextChange.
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
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.notification_delete:
                // Reads the list as last loaded or filtered, so after a search that finds nothing
                // this shows the toast even if the outbox holds messages.
                if (smsList.size() == 0) {
                    Toast.makeText(mContext, "No message in outbox.", Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);

                    builder.setMessage("Remove all outbox message ?").setTitle("Remove");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Deleting the whole sent-messages URI removes every sent message, not
                            // just the rows shown; the list is then reloaded.
                            Uri uriSMSURI = Uri.parse("content://sms/sent");
                            mContext.getContentResolver()
                                    .delete(uriSMSURI, null, null);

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

                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Holds the row's child views; id is a hidden-purpose text view that carries the message _id
     * for the click listener.
     */
    class ViewHolder {
        TextView sender;
        TextView body, date, number, id;

    }

    class OutboxSMSListAdapter extends BaseAdapter implements Filterable {

        LayoutInflater mLayout = null;
        /**
         * Set to the current smsList the first time a filter runs, so later searches scan that
         * full list rather than the already-filtered one. A new adapter is built on every reload,
         * which resets it.
         */
        ArrayList<SmsBean> orig;

        public OutboxSMSListAdapter() {

        }

        @Override
        public int getCount() {
            // smsList is read live, so the count follows whatever list loading or filtering last
            // assigned.
            return smsList.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                mLayout = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mLayout.inflate(R.layout.layout_blocked_sms_listview, parent, false);

                holder.sender = (TextView) convertView.findViewById(R.id.senderName);
                holder.body = (TextView) convertView.findViewById(R.id.smsBody);
                holder.date = (TextView) convertView.findViewById(R.id.smsTime);
                holder.number = (TextView) convertView.findViewById(R.id.number);
                holder.id = (TextView) convertView.findViewById(R.id.id);

                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();

            try {
                holder.sender.setText(smsList.get(position).getSms_sender_name());
                holder.body.setText(smsList.get(position).getSms_detail());
                holder.date.setText(smsList.get(position).getSms_date());
                holder.number.setText(smsList.get(position).getSms_sender_number());
                // The id is looked up by number: with numberList ["911", "922"] and idList ["5",
                // "8"], a row for "922" gets id "8". This stays correct after filtering, which
                // changes smsList but not the two lookup lists.
                holder.id.setText(idList.get(numberList.indexOf(smsList.get(position).getSms_sender_number())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final FilterResults oReturn = new FilterResults();
                    final ArrayList<SmsBean> results = new ArrayList<SmsBean>();
                    if (orig == null)
                        orig = smsList;
                    if (constraint != null) {
                        if (orig != null && orig.size() > 0) {
                            for (final SmsBean g : orig) {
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
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // Replacing smsList is what narrows the list: getCount and getView read it
                    // directly.
                    smsList = (ArrayList<SmsBean>) results.values;
                    try {
                        if (results.count > 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyDataSetInvalidated();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    notifyDataSetChanged();
                }


            };

        }

    }

    private class ListLoadingTask extends AsyncTask<String, String, String> {
        ProgressDialog mProgressDialog;

        @Override
        protected void onPreExecute() {

            // create new progress dialog
            // and set some of it parameteres
            mProgressDialog = new ProgressDialog(mContext, R.style.ProgressDialogTheme);
            mProgressDialog.setTitle("Please wait...");

            mProgressDialog.setMessage("Loading Messages");
            mProgressDialog.setCancelable(false);

            // and show the progress dialog
            mProgressDialog.show();

        }

        protected String doInBackground(final String... args) {

            getSmsList();

            return "";
        }

        @Override
        protected void onPostExecute(final String result) {

            // A new adapter is built on each load, so any earlier filter snapshot is dropped and
            // the list shows the freshly loaded smsList.
            adapter = new OutboxSMSListAdapter();
            smsListView.setVisibility(View.VISIBLE);

            smsListView.setAdapter(adapter);

            // After binding, the empty message replaces the list when no sent messages were found.
            if (smsList.size() == 0) {
                noRecordMsg.setVisibility(View.VISIBLE);
                smsListView.setVisibility(View.GONE);
            } else {
                noRecordMsg.setVisibility(View.GONE);
                smsListView.setVisibility(View.VISIBLE);
            }

            // hide the dialog once the messages are loaded
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();

        }

    }
}
