/*
 * Lists the call log entries of one CallLog.Calls type. newInstance stores the type in the
 * arguments. Every onResume calls loadCallLogs. That method takes MainActivity's phone lists on
 * the main thread, then queries the call log in an AsyncTask. Each row becomes a CallBean with a
 * name resolved by DatabaseHandler and a relative time. onPostExecute installs a fresh adapter,
 * and each row's button dials its number.
 */
package com.jalvonix.contactpro.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.model.CallBean;
import com.jalvonix.contactpro.model.Phones;

import java.util.ArrayList;

/**
 * One page of TabCallLogsFragment: the call log entries of one CallLog.Calls type, newest first,
 * in the blocked-call row layout, with a call-back button.
 */
public class CallLogsFragment extends BaseFragment {

    /**
     * Argument key holding the CallLog.Calls type. It is read back in loadCallLogs.
     */
    static final String CALL_TYPE = "call_type";

    Context mContext;
    ListView callLogListView;
    TextView noRecordMsg;
    private DatabaseHandler mDatabaseHandler;

    /**
     * The type goes in the arguments Bundle, which is kept when the system recreates the fragment,
     * unlike a constructor field.
     */
    static CallLogsFragment newInstance(int callType) {
        Bundle args = new Bundle();
        args.putInt(CALL_TYPE, callType);
        CallLogsFragment fragment = new CallLogsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Also used from the background thread in doInBackground for the name lookups.
        mDatabaseHandler = new DatabaseHandler(mContext);
        sendGoogleAnalytics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_black_calls_or_sms_list, container, false);
        callLogListView = (ListView) rootView.findViewById(R.id.mainList);
        noRecordMsg = (TextView) rootView.findViewById(R.id.noRecordMsg);
        noRecordMsg.setText(getString(R.string.no_call_logs));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on each resume, so calls made while the user was away show up on return.
        loadCallLogs();
    }

    /**
     * Reads the log off the main thread. The name lookup lists are taken from MainActivity here,
     * on the main thread, since onResume there replaces them.
     */
    void loadCallLogs() {
        // The cast requires MainActivity as host. Any other activity throws ClassCastException
        // here.
        final ArrayList<String> phoneNumberList = ((MainActivity) getActivity()).getPhoneNumbersList();
        final ArrayList<Phones> phoneList = ((MainActivity) getActivity()).getPhonesList();
        final ContentResolver resolver = mContext.getContentResolver();
        // Selection arguments must be strings, so the int type becomes text. For example,
        // CallLog.Calls.MISSED_TYPE, which is 3, becomes "3".
        final String callType = "" + getArguments().getInt(CALL_TYPE);

        new AsyncTask<Void, Void, ArrayList<CallBean>>() {
            @Override
            protected ArrayList<CallBean> doInBackground(Void... params) {
                ArrayList<CallBean> calls = new ArrayList<CallBean>();
                Cursor cursor = null;
                try {
                    // A null projection returns all columns. DEFAULT_SORT_ORDER sorts by date
                    // descending, which gives newest first.
                    cursor = resolver.query(CallLog.Calls.CONTENT_URI, null, CallLog.Calls.TYPE + " = ?",
                            new String[]{callType}, CallLog.Calls.DEFAULT_SORT_ORDER);
                    // query may return null. The loop then adds nothing, and an empty list is
                    // returned.
                    while (cursor != null && cursor.moveToNext()) {
                        String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
                        // A null number becomes "", so the name lookup and the later "tel:" URI
                        // never get null.
                        number = number == null ? "" : number;
                        // The date is turned into text once, relative to the load time (for
                        // example "5 minutes ago"). It does not change while the list stays open.
                        calls.add(new CallBean(cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID)),
                                mDatabaseHandler.getNameFromNumberFromCallLog(number, phoneNumberList, phoneList),
                                number,
                                "" + DateUtils.getRelativeTimeSpanString(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)))));
                    }
                } catch (SecurityException e) {
                    // Call log permission withdrawn since the screen was opened: show it empty.
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the cursor on the SecurityException path as
                    // well.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return calls;
            }

            @Override
            protected void onPostExecute(ArrayList<CallBean> calls) {
                // The task can finish after the view has been destroyed. Its results are then
                // dropped rather than set on stale views.
                if (getView() == null) {
                    return;
                }
                callLogListView.setAdapter(new CallLogAdapter(calls));
                // These two lines are exclusive: an empty result shows only the message, and any
                // rows show only the list.
                noRecordMsg.setVisibility(calls.isEmpty() ? View.VISIBLE : View.GONE);
                callLogListView.setVisibility(calls.isEmpty() ? View.GONE : View.VISIBLE);
            }
        }.execute();
    }

    /**
     * Each load builds a new adapter over the freshly read list, rather than updating the old one.
     */
    class CallLogAdapter extends ArrayAdapter<CallBean> {

        CallLogAdapter(ArrayList<CallBean> calls) {
            super(mContext, R.layout.layout_blocked_call_listview, calls);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Every text, the icon and the click listener are set again for
            // each position, so a reused row never keeps another call's data.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_blocked_call_listview, parent, false);
            }
            final CallBean call = getItem(position);
            ((TextView) convertView.findViewById(R.id.name)).setText(call.getName());
            ((TextView) convertView.findViewById(R.id.number)).setText(call.getNumber());
            ((TextView) convertView.findViewById(R.id.callTime)).setText(call.getDate());
            ImageView callButton = (ImageView) convertView.findViewById(R.id.callButton);
            // The row layout is shared with the blocked-call list, so the button icon is switched
            // to the call icon.
            callButton.setImageResource(R.drawable.to_call);
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_CALL places the call at once, without the dialer's confirmation, and
                    // needs the CALL_PHONE permission.
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + call.getNumber()));
                    startActivity(callIntent);
                }
            });
            return convertView;
        }
    }
}
