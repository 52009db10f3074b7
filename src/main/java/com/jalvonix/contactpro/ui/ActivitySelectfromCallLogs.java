/*
 * Shows the device call log as a checkable list of unique "name:number" entries and returns the
 * ticked ones to the caller in the "RESULT" extra. showAllCallLogs works on a worker thread: it
 * decrypts the numbers stored in DatabaseHandler, then calls fetchCallLogs to read the call log
 * and resolve names, then posts back to the main thread to build the adapter. The lists result,
 * callLogList and checkBoxStateList are shared by the click handlers, the adapter and its filter.
 * Entries listed in the caller's "selectedList" extra are left out. Without READ_CALL_LOG the
 * dispatcher asks for it, and once it is granted the activity restarts itself.
 */
package com.jalvonix.contactpro.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.AESCryptography;
import com.jalvonix.contactpro.api.Config;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.model.Phones;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * Pairs with ActivitySelectfromCallLogsPermissionsDispatcher, which calls the annotated permission
 * methods below.
 */
@RuntimePermissions
public class ActivitySelectfromCallLogs extends BaseActivity {

    ListView selContactList;
    Button c2bBTN;

    /**
     * Entries the user has ticked, in the order they were ticked; this list is what goes back in
     * "RESULT".
     */
    ArrayList<String> result;
    /**
     * Entries the caller already holds; fetchCallLogs skips any call-log entry found here.
     */
    ArrayList<String> duplicateList;
    /**
     * Entries the list currently shows. The filter replaces it with its matches, so positions
     * always refer to this list as it stands now.
     */
    ArrayList<String> callLogList;
    /**
     * Parallel to phoneNumberList: index i of one matches index i of the other. Both are handed to
     * getNameFromNumberFromCallLog.
     */
    ArrayList<Phones> phoneList;
    ArrayList<String> phoneNumberList;

    EditText searchBox;
    InputMethodManager imm;
    getCallLogAdapter adapter;
    ImageButton refreshButton;

    String searchText = "";
    static String contactId;
    static String tempNumber;
    DatabaseHandler mDatabaseHandler;
    Handler mHandler;

    ProgressDialog mProgressDialog;

    TextWatcher mTextWatcher;

    /**
     * Tick state per entry string. Because it is keyed by text rather than position, a tick
     * survives filtering; every entry in callLogList has a key here.
     */
    LinkedHashMap<String, Boolean> checkBoxStateList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact_to_balacklist);
        mDatabaseHandler = new DatabaseHandler(this);
        // Created on the main thread, so runnables posted to it from the loader thread run on the
        // UI thread.
        mHandler = new Handler();
        sendDataToGoogleAnalytics();
        Log.e("Activty", "OnCreate Called");
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        result = new ArrayList<>();
        selContactList = (ListView) findViewById(R.id.blacklist);
        c2bBTN = (Button) findViewById(R.id.addblacklist);
        duplicateList = new ArrayList<>();
        Intent intent = getIntent();
        // When the extra is absent, getStringArrayListExtra yields null and replaces the empty
        // list made above.
        if (intent != null) {
            duplicateList = intent.getStringArrayListExtra("selectedList");
        }
        if (!TextUtils.isEmpty(intent.getStringExtra("button_text"))) {
            c2bBTN.setText(intent.getStringExtra("button_text"));
        }

        // Runs before the search watcher is attached, so the first load is not triggered by text
        // changes.
        showAllCallLogs();

        // The position indexes the current, possibly filtered, callLogList. setChecked also fires
        // the row's checkbox listener from getView. Both handlers guard with contains, so result
        // never gets a duplicate.
        selContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String data = callLogList.get(position);
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.c2bcheckbox);
                if (checkbox.isChecked()) {
                    if (result.contains(data)) {
                        result.remove(result.indexOf(data));
                    }
                    checkbox.setChecked(false);
                } else {
                    if (!result.contains(data)) {
                        result.add(data);
                    }
                    checkbox.setChecked(true);
                }
            }
        });
        // Hands back every ticked entry, including ones hidden by the current search.
        c2bBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putStringArrayListExtra("RESULT", result);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
        searchBox = (EditText) findViewById(R.id.contactSearchBox);

        mTextWatcher = new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                searchText = s.toString();
                if (!TextUtils.isEmpty(searchText)) {
                    // With the call-log permission refused no adapter was built: nothing to filter.
                    if (adapter != null) {
                        adapter.getFilter().filter(searchText);
                    }
                } else {
                    // Clearing the search reloads the call log from scratch rather than undoing
                    // the filter. This also rebuilds the adapter and the checkbox states, which
                    // keep the entries already picked ticked.
                    showAllCallLogs();
                }
            }
        };

        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Hides the keyboard on Enter or on the IME search action. Returning false lets
                // the default editor handling still run.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
                }
                return false;
            }
        });

        searchBox.addTextChangedListener(mTextWatcher);
        refreshButton = (ImageButton) findViewById(R.id.refresh_search);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the box sends the watcher down its empty branch, which reloads the full
                // call log.
                searchBox.setText("");
                Config.hideKeyboard(imm, searchBox);
            }
        });
    }

    private void showAllCallLogs() {
        // With the permission held, the data is loaded here. Otherwise the dispatcher requests it,
        // and a grant restarts the activity through handleCallLogPermission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            selContactList.setVisibility(View.GONE);
            mProgressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
            mProgressDialog.setTitle("Please wait...");
            mProgressDialog.setMessage("Loading Call Logs");
            mProgressDialog.setCancelable(false);
            // The dialog cannot be cancelled, so the user waits until the posted runnable
            // dismisses it.
            mProgressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Rebuilt on every load, so the numbers reflect the database as it is now.
                    phoneNumberList = new ArrayList<String>();
                    phoneList = mDatabaseHandler.getAllPhone();
                    for (Phones data : phoneList) {
                        // Each stored number is decrypted with a key built by getMd5 from that
                        // record's isCreated value.
                        String phone = AESCryptography.decrypt(AESCryptography.getMd5(data.getIsCreated()), data.getNumber());
                        // keep only the last 10 digits so numbers match regardless of country prefix
                        phoneNumberList.add(phone.length() >= 10 ? phone.substring(phone.length() - 10) : phone);
                    }
                    // This must follow the loop, because name lookup needs phoneNumberList and
                    // phoneList filled.
                    fetchCallLogs();
                    // Building the adapter and showing the list touch views, so they are posted to
                    // the UI thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callLogList != null) {
                                // A fresh adapter has orig unset, so the next search filters this
                                // newly loaded list rather than an older snapshot.
                                adapter = new getCallLogAdapter(getApplicationContext());
                                selContactList.setAdapter(adapter);
                                selContactList.setVisibility(View.VISIBLE);
                                if (ActivityCompat.checkSelfPermission(ActivitySelectfromCallLogs.this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
                                    if (mProgressDialog.isShowing()) {
                                        mProgressDialog.dismiss();
                                    }
                                }
                            }
                        }
                    });
                }
            }).start();


        } else {
            ActivitySelectfromCallLogsPermissionsDispatcher.handleCallLogPermissionWithCheck(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the watcher so no further text changes reach showAllCallLogs after the activity
        // is gone.
        searchBox.removeTextChangedListener(mTextWatcher);
    }

    @Override
    public void onBackPressed() {
        // Back returns the same result as the add button, so ticks are kept either way.
        Intent returnIntent = new Intent();
        returnIntent.putStringArrayListExtra("RESULT", result);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Restarts the activity with the same intent so onCreate loads the call log now that the
     * permission is held; the caller's result goes on to the new instance.
     */
    @NeedsPermission(Manifest.permission.READ_CALL_LOG)
    void handleCallLogPermission() {
        finish();
        startActivity(getIntent().addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
    }

    /**
     * Runs on the worker thread. It builds unique "name:number" entries in the call log's default
     * order (newest first) and marks each checked only if it is already in result. Numbers with no
     * stored contact get the name "Unknown"; null numbers are skipped.
     */
    public void fetchCallLogs() {
        callLogList = new ArrayList<>();
        checkBoxStateList = new LinkedHashMap<String, Boolean>();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            // With null projection and selection, every column of every call is read, newest
            // first.
            Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
            while (cursor.moveToNext()) {
                String phNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                // The name is resolved against the prepared number lists. An empty or null answer
                // falls back to "Unknown" below.
                String name = mDatabaseHandler.getNameFromNumberFromCallLog(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)), phoneNumberList, phoneList);
                try {
                    if (name == null || name.isEmpty()) {
                        name = "Unknown";
                    }
                    // Example: two calls from 5551234 with no stored contact both give
                    // "Unknown:5551234". Only the first, newest, one is added; the second fails
                    // the callLogList check.
                    if (phNumber != null && !duplicateList.contains(name + ":" + phNumber) && !callLogList.contains(name + ":" + phNumber)) {
                        callLogList.add(name + ":" + phNumber);
                        // The initial tick comes from result, so ticks made before a reload
                        // survive it.
                        checkBoxStateList.put(name + ":" + phNumber, result.contains(name + ":" + phNumber));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the dispatcher map the answer onto handleCallLogPermission or one of the two denial
        // callbacks.
        ActivitySelectfromCallLogsPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);

    }

    @OnPermissionDenied(Manifest.permission.READ_CALL_LOG)
    void onCallPermissionDenied() {
        Config.displayToast(this, getString(R.string.permission_call_calllog_denied));

    }

    @OnNeverAskAgain(Manifest.permission.READ_CALL_LOG)
    void onCallNeverAskAgain() {
        Config.displayToast(this, getString(R.string.permission_call_calllog_never_ask));
    }

    /**
     * Binds callLogList rows to checkbox views. Its filter narrows callLogList to the entries that
     * contain the search text.
     */
    class getCallLogAdapter extends BaseAdapter implements Filterable {
        Context mcontext;
        CheckBox c2bcheck;
        ViewHolder holder;
        LayoutInflater mInflater;
        TextView logName, number;

        public getCallLogAdapter(Context applicationContext) {
            mcontext = applicationContext;
            mInflater = LayoutInflater.from(mcontext);
        }

        @Override
        public int getCount() {
            return callLogList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each position reports its own view type, so ListView hands back a recycled row only for
         * the same position. The count is one more than the highest position, 0 to size-1.
         */
        @Override
        public int getViewTypeCount() {
            return callLogList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                mInflater = (LayoutInflater) mcontext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view = mInflater.inflate(R.layout.layout_add_contact_to_balacklist, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView) view.findViewById(R.id.first_name);
                holder.number = (TextView) view.findViewById(R.id.Contact_ID);
                holder.selectBox = (CheckBox) view.findViewById(R.id.c2bcheckbox);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            // Unboxing is only valid because every shown entry has a key in checkBoxStateList.
            if (checkBoxStateList.get(callLogList.get(position))) {
                holder.selectBox.setChecked(true);
            } else {
                holder.selectBox.setChecked(false);
            }

            // A new listener is set on each bind. It looks up the entry when it fires, so a stale
            // listener firing on setChecked above writes back the state just read for this
            // position.
            holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    String data = callLogList.get(position);
                    if (isChecked) {
                        if (!result.contains(data)) {
                            result.add(data);
                        }
                        checkBoxStateList.put(callLogList.get(position), true);
                    } else {
                        if (result.contains(data)) {
                            result.remove(result.indexOf(data));
                        }
                        checkBoxStateList.put(callLogList.get(position), false);
                    }
                }
            });
            // The text is split at the first colon. For example, "Unknown:5551234" shows the name
            // "Unknown" and the number "5551234".
            String values = callLogList.get(position);
            if (values.contains(":")) {
                holder.name.setText(values.substring(0, values.indexOf(':')));
                holder.number.setText(values.substring(values.indexOf(':') + 1, values.length()));
            } else {
                holder.number.setText(values);
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            // performFiltering runs off the UI thread and publishResults runs on it. The matching
            // is a case-insensitive substring test over the whole "name:number" text, so typing
            // "555" matches by number and "unk" matches by name.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults oReturn = new FilterResults();
                    ArrayList<String> results = new ArrayList<String>();
                    // On the first search, orig captures the full list. Later searches filter that
                    // snapshot, so deleting letters can widen the matches again.
                    if (orig == null)
                        orig = callLogList;
                    if (constraint != null) {
                        if (orig != null && orig.size() > 0) {
                            for (String name : orig) {
                                if (name.toLowerCase(Locale.getDefault()).contains(constraint.toString().toLowerCase(Locale.getDefault())))
                                    results.add(name);
                            }
                        }
                        oReturn.values = results;
                        oReturn.count = results.size();
                    } else {
                        // A null constraint returns the current list with count left at 0, which
                        // makes publishResults invalidate rather than refresh.
                        oReturn.values = callLogList;
                    }
                    return oReturn;
                }

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // The shared list is swapped, so getCount, getView and the row-click handler
                    // all see only the matches.
                    callLogList = (ArrayList<String>) results.values;
                    try {
                        if (results.count > 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyDataSetInvalidated();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        /**
         * The unfiltered snapshot for this adapter's lifetime; showAllCallLogs discards it by
         * creating a new adapter.
         */
        ArrayList<String> orig;
    }

    /**
     * Holds a row's views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        TextView name, number;
        CheckBox selectBox;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow closes the screen without setting a result, unlike back and the add
            // button.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sizes a ListView to show every row at once. It measures each row with no height limit, sums
     * the heights and adds one divider between each pair. For example, 3 rows of 100px with 2px
     * dividers give 304px.
     */
    public static void getTotalHeightofListView(ListView listView) {

        ListAdapter mAdapter = listView.getAdapter();

        int totalHeight = 0;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);

            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            totalHeight += mView.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }


}
