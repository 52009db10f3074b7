/*
 * Shows the app's stored notifications as a list and marks them as seen. When the view is created,
 * it clears the posted SMS, call and birthday system notifications and resets the stored
 * notification count to 0. Then it attaches a NotificationAdapter, whose constructor reads every
 * notification from DatabaseHandler once and splits each into three parallel lists indexed by
 * position. The same constructor switches between the list and the empty-state message. onResume
 * checks the fifth navigation drawer item so the drawer shows this screen as current.
 */
package com.jalvonix.contactpro.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.MyApplication;
import com.jalvonix.contactpro.api.NotificationBuilder;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.Notifications;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

public class NotificationListFragment extends BaseFragment {
    /**
     * Filled by the adapter constructor from the database; its size is the row count.
     */
    ArrayList<Notifications> note_list;
    /**
     * note_detail, note_day and note_type run parallel to note_list: index i in each holds a field
     * of note_list.get(i).
     */
    ArrayList<String> note_detail;
    ArrayList<String> note_day, note_type;
    ListView noteList;
    TextView noRecordMsg;
    private Context mContext;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // mContext is taken from the hosting activity here, so the cast to MainActivity below and
        // in onResume needs MainActivity as host.
        View rootView = inflater.inflate(R.layout.notification_screen_listview, null);
        mContext = getActivity();

        setHasOptionsMenu(true);

        sendGoogleAnalytics();

        // Each builder exists only to clear whatever is posted under its id. The birthday id is
        // cleared a second time further down.
        NotificationBuilder nb1 = new NotificationBuilder(mContext, NotificationBuilder.SMS_ID);
        NotificationBuilder nb2 = new NotificationBuilder(mContext, NotificationBuilder.CALL_ID);
        NotificationBuilder nb3 = new NotificationBuilder(mContext, NotificationBuilder.BIRTHDAY_ID);
        nb1.clearNotification();
        nb2.clearNotification();
        nb3.clearNotification();

        // The count is written as 0 with commit(), which writes synchronously, so whatever reads
        // Preferences.NOTIFICATION_COUNT afterwards sees the reset.
        SharedPreferences.Editor edit = ((MainActivity) mContext).mPreferences.getSharedPreferences().edit();

        edit.putInt(Preferences.NOTIFICATION_COUNT, 0);
        edit.commit();

        // Both views must be looked up before the adapter is built, because its constructor sets
        // their visibility.
        noteList = (ListView) rootView.findViewById(R.id.notification_list);
        noRecordMsg = (TextView) rootView.findViewById(R.id.noRecordMsg);

        NotificationBuilder nb4 = new NotificationBuilder(mContext,
                NotificationBuilder.BIRTHDAY_ID);
        nb4.clearNotification();

        // Placeholder only; the adapter constructor replaces note_list with the database rows.
        note_list = new ArrayList<>();

        noteList.setAdapter(new NotificationAdapter(mContext));

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) mContext).navigationView.getMenu().getItem(4).setChecked(true);
    }

    @Override
    public void sendGoogleAnalytics() {
        Tracker t = ((MyApplication) getActivity().getApplication())
                .getTracker(MyApplication.TrackerName.GLOBAL_TRACKER);
        // The class name is reported as the screen name, so every visit to this list counts as a
        // view of the same screen.
        t.setScreenName(getClass().getName());
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The empty menu keeps the toolbar free of actions on this screen while options-menu
        // handling stays on.
        inflater.inflate(R.menu.menu_empty, menu);
    }

    /**
     * Caches the three child views of a row and is stored as the row's tag, so recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        TextView noteDetail;
        TextView noteDay;
        ImageView noteIcon;
    }

    class NotificationAdapter extends BaseAdapter {
        Context mContext;

        /**
         * The data is loaded once, here; the list does not change until a new adapter is built.
         */
        public NotificationAdapter(Context ctx) {
            mContext = ctx;

            Notifications mNotification = new Notifications();
            DatabaseHandler mDatabaseHandler = new DatabaseHandler(mContext);

            note_list = mDatabaseHandler.getAllNotification();

            note_detail = new ArrayList<>();
            note_day = new ArrayList<>();
            note_type = new ArrayList<>();

            // For two rows (detail "Blocked call", day "Mon", type "call") and ("Blocked SMS",
            // "Tue", "Sms"), note_type becomes ["call", "Sms"], and position 1 later gets the SMS
            // icon.
            for (int i = 0; i < note_list.size(); i++) {
                mNotification = note_list.get(i);
                note_detail.add(mNotification.getDetail());
                note_day.add(mNotification.getDay());
                note_type.add(mNotification.getNotificationType());
            }
            // With no rows, the empty message replaces the list; otherwise the list is shown and
            // the message hidden.
            if (note_list.size() == 0) {
                noRecordMsg.setVisibility(View.VISIBLE);
                noteList.setVisibility(View.GONE);
            } else {
                noRecordMsg.setVisibility(View.GONE);
                noteList.setVisibility(View.VISIBLE);

            }

        }

        @Override
        public int getCount() {
            // The three parallel lists share this size, so any position below it is valid in each.
            return note_list.size();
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
            ViewHolder holder;
            // A null convertView means a new row must be inflated; otherwise the holder already in
            // its tag is reused.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.layout_notification_listview, parent, false);
                holder = new ViewHolder();

                holder.noteDetail = (TextView) convertView
                        .findViewById(R.id.note_detail);
                holder.noteDay = (TextView) convertView
                        .findViewById(R.id.note_day);
                holder.noteIcon = (ImageView) convertView
                        .findViewById(R.id.note_icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.noteDetail.setText(note_detail.get(position));
            holder.noteDay.setText(note_day.get(position));

            // Type matching ignores case: "call" or "CALL" gives the blocked-call icon, "sms"
            // gives the SMS icon, and any other type falls through to the birthday icon.
            if (note_type.get(position).equalsIgnoreCase("call")) {
                holder.noteIcon.setImageResource(R.drawable.ic_notify_blocked_calls_unread);
            } else if (note_type.get(position).equalsIgnoreCase("Sms")) {
                holder.noteIcon.setImageResource(R.drawable.ic_notify_blocked_sms_unread);
            } else {
                holder.noteIcon.setImageResource(R.drawable.ic_notify_birthday_unread);
            }


            return convertView;
        }
    }

}
