/*
 * Shows the phone numbers stored in the blacklist table and lets the user add numbers from the
 * contacts picker, the call log picker or a typed entry, remove one by tapping its row, and filter
 * rows from a search box in the options menu. The list lives in blockedNumberList, and the
 * BlackListAdapter constructor reloads it from the database, so showContactInList builds a new
 * adapter after every insert or delete and on each resume. Entries are either "name:number" or a
 * bare number, and both the add and remove paths split them on the first colon. The shared field
 * blocked_number carries the number between each handler and the database call it makes. A search
 * filter replaces blockedNumberList with the matching entries, and clearing the query rebuilds the
 * adapter to bring back the full list.
 */
package com.jalvonix.contactpro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.InputType;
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
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.model.BlackList;

import java.util.ArrayList;
import java.util.Locale;

public class BlackListFragment extends BaseFragment {

    View rootView;
    Context mContext;
    /**
     * Rows shown by the adapter; reloaded from the database each time a BlackListAdapter is
     * constructed and replaced by the match list when a filter publishes.
     */
    ArrayList<String> blockedNumberList;
    BlackListAdapter mBlackListAdapter;
    ListView blackList;
    /**
     * Scroll state of the list, captured in onPause and reapplied in onResume after the adapter
     * has been rebuilt.
     */
    Parcelable listViewState;
    /**
     * Row layout that getView inflates; it is set in showContactInList before the adapter is
     * attached.
     */
    int viewByLayout;
    InputMethodManager imm;
    ArrayList<String> addMemberList;
    SearchView search;
    MenuItem searchItem;
    /**
     * Number being added or removed; the remove dialog's Yes button reads whatever value the last
     * tapped row wrote here.
     */
    String blocked_number = "";
    private DatabaseHandler mDatabaseHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        sendGoogleAnalytics();

        // Every insert, duplicate check and list reload goes through this handler, so it must
        // exist before onCreateView's buttons or onResume run.
        mDatabaseHandler = new DatabaseHandler(mContext);
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Without this onCreateOptionsMenu is not called and the search view is never installed.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_black_list, container, false);

        FloatingActionButton addFloatButton = (FloatingActionButton) rootView.findViewById(R.id.addFloatButton);
        addFloatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The which checks below (0 contacts picker, 1 call log picker, 2 typed number)
                // depend on the order of this string array.
                CharSequence[] items = getResources().getStringArray(R.array.add_to_blacklist);
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
                builder.setTitle("Add to blacklist");
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(mContext, ActivitySelectFromContacts.class);
                            intent.putExtra("button_text", "ADD TO BLACKLIST");
                            // Both pickers get the current list under "selectedList" and use
                            // request code 1, which onActivityResult checks before reading the
                            // "RESULT" extra.
                            intent.putStringArrayListExtra("selectedList", blockedNumberList);
                            startActivityForResult(intent, 1);
                        } else if (which == 1) {
                            Intent intent = new Intent(mContext, ActivitySelectfromCallLogs.class);
                            intent.putStringArrayListExtra("selectedList", blockedNumberList);
                            intent.putExtra("button_text", "ADD TO BLACKLIST");
                            startActivityForResult(intent, 1);
                        } else if (which == 2) {
                            final LayoutInflater layoutInflaterAndroid = LayoutInflater.from(mContext);
                            final View promptView = layoutInflaterAndroid.inflate(R.layout.alertdialog_edittext, null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
                                    R.style.AlertDialogTheme);
                            builder.setTitle("Add Number");
                            builder.setView(promptView);
                            final EditText input = (EditText) promptView.findViewById(R.id.edittext);
                            input.requestFocus();
                            input.setInputType(InputType.TYPE_CLASS_NUMBER);

                            input.setHint("Enter phone number");
                            builder.setPositiveButton("ADD", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    blocked_number = input.getText().toString();
                                    // All whitespace is stripped, e.g. "98 76 54" becomes
                                    // "987654", so spaced and unspaced entries compare equal in
                                    // the duplicate check.
                                    blocked_number = blocked_number.replaceAll("\\s+", "");
                                    if (blocked_number.isEmpty()) {
                                        Toast.makeText(mContext, "Number can't be empty.", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Checks the blk_number column; a match shows a toast and
                                        // inserts nothing.
                                        boolean isNumAlreadyExist = mDatabaseHandler.isAlreadyExists("blacklist", "blk_number", blocked_number);
                                        if (isNumAlreadyExist)
                                            Toast.makeText(mContext, blocked_number + " is already blocked", Toast.LENGTH_SHORT).show();
                                        else {
                                            BlackList blacklist = new BlackList();
                                            blacklist.setNumber(blocked_number);
                                            // A typed number has no contact name, so the number is
                                            // stored as its name too.
                                            blacklist.setName(blocked_number);
                                            mDatabaseHandler.createBlackList(blacklist);
                                            dialog.cancel();
                                            // Rebuilding the adapter reloads blockedNumberList so
                                            // the new row appears.
                                            showContactInList();
                                        }
                                    }
                                }
                            });
                            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.show();
                        }
                    }
                });
                builder.show();
            }
        });

        blackList = (ListView) rootView.findViewById(R.id.mainList);
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the pickers started with request code 1 that finished with RESULT_OK
        // are handled; any other result is ignored.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            addMemberList = new ArrayList<String>();
            addMemberList = data.getStringArrayListExtra("RESULT");
            if (addMemberList.size() > 0) {
                BlackList blacklist = new BlackList();
                for (int i = 0; i < addMemberList.size(); i++) {
                    // Entries are either "name:number" or a bare number
                    String nameNumber = addMemberList.get(i);
                    String name = "";
                    if (name != null) {
                        if (nameNumber.contains(":")) {
                            // Splits on the first colon: "Ann:12345" gives name "Ann" and number
                            // "12345", while "12345" alone gives an empty name and the whole entry
                            // as the number.
                            name = nameNumber.substring(0, nameNumber.indexOf(':'));
                            blocked_number = nameNumber.substring(nameNumber.indexOf(':') + 1, nameNumber.length());
                        } else
                            blocked_number = nameNumber;
                    } else {
                        if (nameNumber.contains(":")) {
                            name = "";
                            blocked_number = nameNumber.substring(nameNumber.indexOf(':') + 1, nameNumber.length());
                        } else
                            blocked_number = nameNumber;
                    }

                    // Each entry is checked on its own, so numbers already blocked produce a toast
                    // while the rest of the same batch are still inserted.
                    boolean isNumAlreadyExist = mDatabaseHandler.isAlreadyExists("blacklist", "blk_number", blocked_number);
                    if (isNumAlreadyExist)
                        Toast.makeText(mContext, blocked_number + " is already blocked", Toast.LENGTH_SHORT).show();
                    else {
                        blacklist.setNumber(blocked_number);
                        blacklist.setName(name);
                        mDatabaseHandler.createBlackList(blacklist);
                        // The list is rebuilt after each insert inside the loop, not once after
                        // it.
                        showContactInList();
                    }
                }
            } else if (addMemberList.size() == 0)
                Toast.makeText(mContext, "None contact selected.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up database changes; the saved scroll state is applied
        // only after the new adapter is attached.
        showContactInList();
        if (listViewState != null)
            blackList.onRestoreInstanceState(listViewState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here because onResume replaces the adapter and the list would otherwise start from
        // the top.
        listViewState = blackList.onSaveInstanceState();
    }

    private void showContactInList() {
        blackList.setVisibility(View.VISIBLE);
        viewByLayout = R.layout.layout_blacklist_listview;
        // Constructing the adapter reloads blockedNumberList, so it must come before the size
        // check below reads that list.
        mBlackListAdapter = new BlackListAdapter();
        blackList.setAdapter(mBlackListAdapter);
        // An empty list hides the ListView and shows the noRecordMsg view in its place.
        if (blockedNumberList.size() == 0) {
            rootView.findViewById(R.id.noRecordMsg).setVisibility(View.VISIBLE);
            blackList.setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.noRecordMsg).setVisibility(View.GONE);
            blackList.setVisibility(View.VISIBLE);
        }

        blackList.setLongClickable(true);

        // The listener is attached again on each refresh; position indexes blockedNumberList,
        // which after filtering holds only the matches, so a tap maps to the visible row.
        blackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String values = blockedNumberList.get(position);
                TextView name = (TextView) view.findViewById(R.id.contactName);
                if (values.contains(":")) {
                    // Only the part after the first colon is kept, because deleteBlackList takes a
                    // number; the dialog text uses the name shown in the row instead.
                    blocked_number = values.substring(values.indexOf(':') + 1, values.length());
                } else
                    blocked_number = values;
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.AlertDialogTheme);
                builder.setMessage("Remove " + name.getText().toString() + " from blacklist?");
                builder.setTitle("Remove");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletes by the number in the shared field, then rebuilds the adapter so
                        // the row disappears and the empty message shows if it was the last one.
                        mDatabaseHandler.deleteBlackList(blocked_number);
                        showContactInList();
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
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_blacklist_fragment, menu);
        searchItem = menu.findItem(R.id.search);
        search = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The keyboard shows a Done action, which leads to onQueryTextSubmit.
        search.setImeOptions(EditorInfo.IME_ACTION_DONE);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Non-empty text filters the current adapter; empty text builds a new adapter,
                // which reloads the full list from the database and drops the filtered one.
                if (!TextUtils.isEmpty(newText)) {
                    mBlackListAdapter.getFilter().filter(newText);
                    Log.e("", "Query: " + newText);
                } else {
                    mBlackListAdapter = new BlackListAdapter();
                    blackList.setAdapter(mBlackListAdapter);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Clearing focus closes the keyboard before the query is applied.
                search.clearFocus();
                if (!TextUtils.isEmpty(query)) {
                    mBlackListAdapter.getFilter().filter(query);
                }
                return true;
            }
        });
    }

    /**
     * Per-row view cache kept in each row's tag so recycled rows skip findViewById; getView fills
     * nameView and imageButton.
     */
    static class ViewHolder {
        TextView nameView, ID;
        ImageView imageButton;
    }

    class BlackListAdapter extends BaseAdapter implements Filterable {
        LayoutInflater mLayout = null;
        String rowValues = "", displayName = "";
        ArrayList<String> orig;

        /**
         * Loading here is what makes creating an adapter the same as refreshing the list from the
         * database.
         */
        public BlackListAdapter() {
            blockedNumberList = mDatabaseHandler.getBlockContactList();
        }

        @Override
        public int getCount() {
            return blockedNumberList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            // A null view means no recycled row is available, so one is inflated from viewByLayout
            // and its holder is attached as the tag.
            if (view == null) {
                mLayout = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = mLayout.inflate(viewByLayout, viewGroup, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.contactName);
                holder.imageButton = (ImageView) view.findViewById(R.id.contactButton);
                view.setTag(holder);
            } else {
                holder = (BlackListFragment.ViewHolder) view.getTag();
            }

            rowValues = blockedNumberList.get(position);
            displayName = "";
            // Entries with a colon show a name looked up from the number part through
            // MainActivity's phone lists, so mContext must be a MainActivity; bare numbers are
            // shown as stored.
            if (rowValues.contains(":")) {
                displayName = mDatabaseHandler.getNameFromNumber(rowValues.substring(rowValues.indexOf(':') + 1, rowValues.length()), ((MainActivity) mContext).getPhoneNumbersList(), ((MainActivity) mContext).getPhonesList());
                holder.nameView.setText(displayName);
            } else
                holder.nameView.setText(rowValues);
            return view;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @SuppressWarnings("unchecked")
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final FilterResults oReturn = new FilterResults();
                    final ArrayList<String> results = new ArrayList<String>();
                    // orig takes blockedNumberList the first time this adapter filters and keeps
                    // it, so later queries search that full list and not the previous match list.
                    if (orig == null)
                        orig = blockedNumberList;
                    if (constraint != null) {
                        if (orig != null && orig.size() > 0) {
                            for (final String g : orig) {
                                // Case-insensitive substring match in the default locale against
                                // the whole entry, so "ann" matches "Ann:12345" and "23" matches
                                // "Ann:12345" as well.
                                if (g.toLowerCase(Locale.getDefault())
                                        .contains(constraint.toString().toLowerCase(Locale.getDefault())))
                                    results.add(g);
                            }
                        }
                        oReturn.values = results;
                    } else {
                        // A null constraint publishes the current list unchanged.
                        oReturn.values = blockedNumberList;
                    }
                    return oReturn;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    // Replacing the shared list changes what getCount, getView and the row click
                    // handler see until a new adapter reloads it.
                    blockedNumberList = (ArrayList<String>) results.values;
                    try {
                        // Notifies the adapter currently held in mBlackListAdapter on the UI
                        // thread; getActivity() returns null once the fragment is detached, and
                        // the catch reports the resulting exception.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mBlackListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Notifies this adapter instance as well, since mBlackListAdapter may already
                    // point to a newer adapter if the query was cleared.
                    BlackListAdapter.this.notifyDataSetChanged();
                }
            };
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
