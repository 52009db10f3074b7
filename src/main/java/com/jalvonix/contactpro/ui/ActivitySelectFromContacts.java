/*
 * Loads the contacts from the database on a background thread, expands each into one "name:number"
 * entry per number, skips entries the caller passed in the "selectedList" extra, and shows the
 * rest as a checkable list. Picks are tracked twice: `result` holds the entries to return, and
 * `checkBoxStateList` maps the same strings to their tick state so the adapter can restore ticks
 * when rows are redrawn. Typing runs the adapter's filter over the loaded entries, and clearing
 * the search calls `displayAllContacts` again. The confirm button and the back key both return
 * `result` under "RESULT" with RESULT_OK.
 */
package com.jalvonix.contactpro.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.jalvonix.contactpro.api.Config;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.Contacts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Lets the user pick contact numbers ("name:number") from the contact list
 * and returns the selection to the caller.
 */

public class ActivitySelectFromContacts extends BaseActivity {

    //================ Widgets ======================//
    Button c2bBTN;
    ListView selContactList;
    /**
     * Replaced by a new adapter every time `displayAllContacts` finishes loading, so its filter
     * snapshot `orig` never outlives a reload.
     */
    C2BAdapter blacklistAdapter;
    ImageButton refreshButton;
    EditText searchBox;
    //================ LinkedHashMap ======================//
    LinkedHashMap<String, Boolean> checkBoxStateList;
    //================ Others ======================//
    private DatabaseHandler mDatabaseHandler;
    InputMethodManager imm;
    /**
     * Created in onCreate on the main thread, so runnables the loader thread posts to it touch the
     * views on the main thread.
     */
    private Handler mHandler;
    //================ ArrayList ======================//
    ArrayList<String> contactNameList;
    /**
     * Picked entries in the order they were ticked. `displayAllContacts` never clears it, so picks
     * survive a reload and are re-ticked from it.
     */
    ArrayList<String> result;
    /**
     * Entries the caller already has. They are passed to the database query and left out of the
     * list.
     */
    ArrayList<String> duplicateList;

    //================ String ======================//
    String searchText = "";
    //================ Others ======================//
    TextWatcher mTextWatcher;
    Preferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendDataToGoogleAnalytics();
        mHandler = new Handler();
        mDatabaseHandler = new DatabaseHandler(this);
        setContentView(R.layout.activity_add_contact_to_balacklist);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        selContactList = (ListView) this.findViewById(R.id.blacklist);
        c2bBTN = (Button) this.findViewById(R.id.addblacklist);

        Intent intent = getIntent();
        if (intent != null) {
            duplicateList = new ArrayList<>();
            // The list created on the line above is replaced here by the caller's "selectedList"
            // extra.
            duplicateList = intent.getStringArrayListExtra("selectedList");
        }

        if (!TextUtils.isEmpty(intent.getStringExtra("button_text"))) {
            c2bBTN.setText(intent.getStringExtra("button_text"));
        }

        // Must exist before `displayAllContacts`, because the loader thread reads
        // `result.contains` to seed each checkbox state.
        result = new ArrayList<>();

        displayAllContacts();
        selContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // `position` indexes the current `contactNameList`, which is the filtered list
                // while a search is active, so it matches the row that was tapped.
                String data = contactNameList.get(position);
                CheckBox checkbox = (CheckBox) view.findViewById(R.id.c2bcheckbox);
                if (checkbox.isChecked()) {
                    if (result.contains(data)) {
                        result.remove(result.indexOf(data));
                    }
                    // `setChecked` also fires the listener that `getView` attached to this
                    // checkbox. That listener updates `checkBoxStateList` and `result` again, and
                    // the `contains` checks keep `result` free of duplicates.
                    checkbox.setChecked(false);
                } else {
                    if (!result.contains(data))
                        result.add(data);
                    checkbox.setChecked(true);
                }
                // Redraws the rows, and `getView` re-reads each tick from `checkBoxStateList`.
                blacklistAdapter.notifyDataSetChanged();
            }
        });

        c2bBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                // Returns the live `result` list, including picks made under earlier searches.
                returnIntent.putStringArrayListExtra("RESULT", result);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }

        });

        searchBox = (EditText) this.findViewById(R.id.contactSearchBox);
        mTextWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit and keeps the latest query in `searchText`.
                searchText = s.toString();

                if (!TextUtils.isEmpty(searchText)) {
                    // `Filter.filter` works off the main thread and delivers its results through
                    // `publishResults` on the main thread.
                    blacklistAdapter.getFilter().filter(searchText);
                } else if (TextUtils.isEmpty(searchText)) {
                    // An empty search reloads from the database and builds fresh lists, a fresh
                    // adapter and a fresh checkbox map, in which the entries already picked stay
                    // ticked.
                    displayAllContacts();
                }
            }
        };

        // hide the keyboard when enter or search is pressed in the search box
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // `event` is null for IME actions, so it is checked before `getKeyCode`. Both
                // branches return false, so the editor's default action handling still runs.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))

                        || (actionId == EditorInfo.IME_ACTION_SEARCH)) {
                    Config.hideKeyboard(imm, searchBox);
                    return false;
                }
                return false;
            }
        });
        // Attached only after `searchBox` is set up; `onDestroy` detaches it again.
        searchBox.addTextChangedListener(mTextWatcher);

        refreshButton = (ImageButton) findViewById(R.id.refresh_search);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear the search filter
                searchBox.setText("");
                // Setting the text to empty above has already fired the watcher, which reloads the
                // full list.
                Config.hideKeyboard(imm, searchBox);
            }
        });
        prefs = new Preferences(this);
    }

    /**
     * Hides the list, starts fresh `contactNameList` and `checkBoxStateList`, and shows a
     * non-cancelable dialog. A worker thread then queries the contacts, and a handler post builds
     * the adapter and dismisses the dialog on the main thread.
     */
    private void displayAllContacts() {
        selContactList.setVisibility(View.GONE);

        contactNameList = new ArrayList<>();
        checkBoxStateList = new LinkedHashMap<String, Boolean>();

        final ProgressDialog mProgressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
        mProgressDialog.setTitle("Please wait...");
        mProgressDialog.setMessage("Loading Contacts");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        Thread th = new Thread(new Runnable() {
            public void run() {
                // The empty string is passed as the first argument together with the exclusion
                // list. Both lists are filled on this worker thread before the adapter is built.
                final ArrayList<Contacts> contactList = mDatabaseHandler.getContactListForSelectionScreen("", duplicateList);

                for (int i = 0; i < contactList.size(); i++) {
                    ArrayList<String> numberList = mDatabaseHandler.getContactNumbers(contactList.get(i).getContact_id());
                    String nickName = contactList.get(i).getNickName();

                    for (int j = 0; j < numberList.size(); j++) {

                        // Example: nickname "Ann" with numbers "111" and "222", where
                        // `duplicateList` holds "Ann:222". Only "Ann:111" is added, mapped to true
                        // only if `result` already contains it.
                        if (!duplicateList.contains(nickName + ":" + numberList.get(j))) {
                            contactNameList.add(nickName + ":" + numberList.get(j));
                            checkBoxStateList.put(nickName + ":" + numberList.get(j), result.contains(nickName + ":" + numberList.get(j)));
                        }
                    }
                }

                mHandler.post(new Runnable() {
                    public void run() {
                        // A new adapter is made on each load, so its `orig` is null again and the
                        // next search snapshots the new list.
                        blacklistAdapter = new C2BAdapter(ActivitySelectFromContacts.this);
                        selContactList.setAdapter(blacklistAdapter);

                        // The no-records message depends on how many contacts the query returned,
                        // not on how many entries were built from them.
                        if (contactList.size() == 0) {
                            findViewById(R.id.noRecordMsg).setVisibility(View.VISIBLE);
                            selContactList.setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.noRecordMsg).setVisibility(View.GONE);
                            selContactList.setVisibility(View.VISIBLE);
                        }

                        // Guarded because the dialog may already be gone by the time this posted
                        // runnable runs.
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                });
            }
        });
        th.start();
    }

    @Override
    public void onBackPressed() {
        // Sets the same result as the confirm button before finishing, so the back key also
        // delivers the picks.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes without setting a result in this method, so the caller receives
                // whatever result was last set.
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Measures every row with unconstrained specs, adds their heights, and adds one divider
     * between each pair of rows. Example: three rows of 48 px with a 1 px divider give 48*3 + 1*2
     * = 146 px.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the watcher added in onCreate.
        searchBox.removeTextChangedListener(mTextWatcher);
    }

    //================================ V I E W   H O L D E R ===============================================================

    static class ViewHolder {
        TextView name;

        TextView number;

        CheckBox selectBox;
    }

    //================================ C 2 B   A D A P T E R ===============================================================

    class C2BAdapter extends BaseAdapter implements Filterable {
        Context mContext;
        LayoutInflater mInflater;
        /**
         * One holder field shared across rows and reassigned on every `getView` call, so it only
         * describes the row currently being bound.
         */
        ViewHolder holder;
        /**
         * Snapshot of the unfiltered entries, taken on the first filter pass. Later queries search
         * this snapshot rather than the already-filtered `contactNameList`.
         */
        ArrayList<String> orig;

        //================================ C O N S T R U C T O R ===============================================================

        public C2BAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);

        }

        @Override
        public int getCount() {
            // Reads the current `contactNameList`, which `publishResults` swaps for the filtered
            // list.
            return contactNameList.size();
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
            // Together with `getItemViewType` this gives every position its own view type, so a
            // recycled `convertView` is always the one last used for the same position. The extra
            // one keeps the count at least one for an empty list.
            return contactNameList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {

                mInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = mInflater.inflate(
                        R.layout.layout_add_contact_to_balacklist, parent,
                        false);
                holder = new ViewHolder();

                holder.name = (TextView) view.findViewById(R.id.first_name);
                holder.number = (TextView) view.findViewById(R.id.Contact_ID);

                holder.selectBox = (CheckBox) view.findViewById(R.id.c2bcheckbox);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }
            try {
                // The tick is restored before the new listener is attached. If this fires the
                // recycled view's old listener, that listener belongs to the same position and
                // writes back the same state.
                if (checkBoxStateList.get(contactNameList.get(position))) {
                    holder.selectBox.setChecked(true);
                } else {
                    holder.selectBox.setChecked(false);
                }

                holder.selectBox
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                // Reads `contactNameList` at the moment of the change, so it
                                // resolves against the list that is current then, filtered or not.
                                String data = contactNameList.get(position);
                                if (isChecked) {
                                    if (!result.contains(data))
                                        result.add(data);

                                    checkBoxStateList.put(
                                            contactNameList.get(position), true);
                                } else {
                                    if (result.contains(data)) {
                                        result.remove(result.indexOf(data));
                                    }
                                    checkBoxStateList
                                            .put(contactNameList.get(position), false);
                                }
                            }
                        });

                // entries are stored as "name:number"
                String values = contactNameList.get(position);
                // Splits at the first colon. Example: "Ann:111" shows name "Ann" and number "111",
                // and "Ann:B:111" shows "Ann" and "B:111".
                if (values.contains(":")) {
                    holder.name.setText(values.substring(0, values.indexOf(':')));
                    holder.number.setText(values.substring(values.indexOf(':') + 1, values.length()));
                } else {
                    holder.name.setText(values);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults oReturn = new FilterResults();
                    ArrayList<String> results = new ArrayList<String>();
                    if (orig == null) {
                        // Snapshotted once per adapter. Reloads replace the adapter, so a new
                        // snapshot follows each reload.
                        orig = contactNameList;
                    }
                    if (constraint != null) {
                        if (orig != null && orig.size() > 0) {
                            // Matching is a case-insensitive substring test on the whole
                            // "name:number" string, so digits match numbers too. Example: query
                            // "b" over ["Ann:111", "Bob:222"] yields ["Bob:222"].
                            String query = constraint.toString().toLowerCase(Locale.getDefault());
                            for (final String name : orig) {
                                if (name.toLowerCase(Locale.getDefault()).contains(query))
                                    results.add(name);
                            }
                        }
                        oReturn.values = results;
                        oReturn.count = results.size();
                    } else {
                        // `count` is left at zero on this path, so `publishResults` invalidates
                        // the list.
                        oReturn.values = contactNameList;
                    }
                    return oReturn;
                }

                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // From here on, `getCount`, `getView` and row clicks all index into the
                    // filtered list.
                    contactNameList = (ArrayList<String>) results.values;
                    try {
                        if (results.count > 0) {
                            blacklistAdapter.notifyDataSetChanged();
                        } else {
                            // Used when nothing matches.
                            blacklistAdapter.notifyDataSetInvalidated();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

        }

    }
}
