/*
 * Shows one stored contact and lets the user call, text, email, edit, delete or share it.
 * `createView` reads the contact, its phone numbers and its emails from `DatabaseHandler` into
 * fields, then shows or hides each section by whether its data is empty. `createView` runs in
 * `onCreate`, in `onResume` and after a successful edit result, so the screen is rebuilt each
 * time. The two inner adapters read the `phone_number` and `email_id` fields live. A call button
 * stores its number in `callToNumber` before going through the permission dispatcher, and
 * `makeCall` later dials that field.
 */
package com.jalvonix.contactpro.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.Config;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.GraphicsUtil;
import com.jalvonix.contactpro.api.VCFUtils;
import com.jalvonix.contactpro.model.Contacts;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * The annotations on `makeCall` and the two permission handlers match the CALL_PHONE flow that
 * `ActivityContactDetailScreenPermissionsDispatcher` runs.
 */
@RuntimePermissions
public class ActivityContactDetailScreen extends BaseActivity {

    ImageView profile_image;
    ImageView favourite;
    /**
     * Set by a row's call button and read by `makeCall`, which may run only after the permission
     * prompt returns.
     */
    String callToNumber;
    DatabaseHandler mDatabaseHandler;
    Contacts contactData;
    Bundle savedInstanceState;
    /**
     * Comes from the launching intent's "contact_id" extra and keys every database lookup and
     * delete.
     */
    String contact_id = "";
    String nickName = "";
    String fname = "";
    String lname = "";
    String street = "";
    String city = "";
    String zipCode = "";
    String company = "";
    String designation = "";
    String is_created = "";
    String bdate = "";

    ArrayList<String> phone_number;
    ArrayList<String> email_id;
    /**
     * 1 marks a favourite and shows the star icon; any other value hides it.
     */
    int is_favourite;
    /**
     * Name of the contact's photo in the app's private files directory, built as the id plus
     * ".png".
     */
    String fileName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendDataToGoogleAnalytics();
        mDatabaseHandler = new DatabaseHandler(this);
        this.savedInstanceState = savedInstanceState;
        // Restores a number picked before the activity was recreated, so a pending call still
        // dials it.
        if (savedInstanceState != null) {
            callToNumber = savedInstanceState.getString("callToNumber");
        }
        setContentView(R.layout.activity_contact_detail_screen);
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The detail screen depends on this extra for every query.
        contact_id = getIntent().getStringExtra("contact_id");
        createView(contact_id);
    }

    /**
     * Rebuilds the whole screen from the database, so it can be rerun after edits without stale
     * sections.
     */
    public void createView(String contact_id)
    {
        profile_image=(ImageView) findViewById(R.id.profile_image);
        favourite=(ImageView) findViewById(R.id.favourite);
        // Without an id, `fileName` keeps its previous value.
        if(contact_id!=null) {
            fileName = contact_id + ".png";
        }
        try
        {
            // If a photo exists it is decoded from the file path and shown cropped to a circle by
            // `GraphicsUtil`; otherwise the default icon is used.
            if(isFileExists(fileName)) {

                File filePath = getFileStreamPath(fileName);
                GraphicsUtil graphicUtil = new GraphicsUtil(this);
                profile_image.setImageBitmap(graphicUtil.getCircleBitmap(graphicUtil.drawableToBitmap(Drawable.createFromPath(filePath.toString())), 16));
            }
            else
            {
                profile_image.setImageResource(R.drawable.ic_home);
            }
        }
        catch(Exception e)
        {
            // A failure while loading the photo is only logged, and the rest of the screen still
            // builds.
            e.printStackTrace();
        }

        phone_number = new ArrayList<String>();
        email_id = new ArrayList<String>();
        // All string fields read here are later dereferenced with `isEmpty` or `length`, so the
        // database must return non-null values.
        contactData=mDatabaseHandler.getContactDetails(contact_id);
        nickName = contactData.getNickName();
        fname=contactData.getFirstName();
        lname = contactData.getLastName();
        street=contactData.getStreet();
        city=contactData.getCity();
        zipCode=contactData.getZipCode();
        company=contactData.getCompany();
        designation=contactData.getDesignation();
        is_favourite=contactData.getIsFavorite();
        bdate=contactData.getBirthDate();
        if(is_favourite==1) {
            favourite.setVisibility(View.VISIBLE);
        }
        else
        {
            favourite.setVisibility(View.GONE);
        }
        // The adapters read this field when they count and build rows, so it must be assigned
        // before `setAdapter` and the height pass.
        phone_number=mDatabaseHandler.getContactNumbers(contact_id);
        // With no numbers, the heading, divider and section are hidden. The adapter is still
        // replaced so the list holds no old rows.
        if(phone_number.size()>0)
        {
            TextView nmbrview =(TextView) findViewById(R.id.tv_ph);
            nmbrview.setVisibility(View.VISIBLE);

            View phoneView = findViewById(R.id.phoneView);
            phoneView.setVisibility(View.VISIBLE);

            LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.phone_info);
            phoneLayout.setVisibility(View.VISIBLE);
            ListView phone_list = (ListView) findViewById(R.id.listview_phone_number);
            phone_list.setAdapter(new showPhoneNumberAdapter(this));
            getTotalHeightofListView(phone_list);

        }else
        {
            TextView nmbrview =(TextView) findViewById(R.id.tv_ph);
            nmbrview.setVisibility(View.GONE);

            View phoneView = findViewById(R.id.phoneView);
            phoneView.setVisibility(View.GONE);

            LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.phone_info);
            phoneLayout.setVisibility(View.GONE);
            ListView phone_list = (ListView) findViewById(R.id.listview_phone_number);
            phone_list.setAdapter(new showPhoneNumberAdapter(this));
            getTotalHeightofListView(phone_list);
        }

        // Emails follow the same show-or-hide pattern as phone numbers.
        email_id=mDatabaseHandler.getContactEmails(contact_id);
        if(email_id.size()>0)
        {
            LinearLayout emailLayout = (LinearLayout) findViewById(R.id.email_info);
            emailLayout.setVisibility(View.VISIBLE);
            TextView emailview =(TextView) findViewById(R.id.tv_em);
            emailview.setVisibility(View.VISIBLE);
            View emailView = findViewById(R.id.emailView);
            emailView.setVisibility(View.VISIBLE);
            ListView email_list = (ListView) findViewById(R.id.listview_email_id);
            email_list.setAdapter(new showEmailIdAdapter(this));
            getTotalHeightofListView(email_list);
        }else
        {
            TextView emailview =(TextView) findViewById(R.id.tv_em);
            emailview.setVisibility(View.GONE);
            View emailView = findViewById(R.id.emailView);
            emailView.setVisibility(View.GONE);
            LinearLayout emailLayout = (LinearLayout) findViewById(R.id.email_info);
            emailLayout.setVisibility(View.GONE);
            ListView email_list = (ListView) findViewById(R.id.listview_email_id);
            email_list.setAdapter(new showEmailIdAdapter(this));
            getTotalHeightofListView(email_list);
        }

        // The address section appears if at least one of street, city or zip code is non-empty.
        if(!street.isEmpty() || !city.isEmpty()|| !zipCode.isEmpty())
        {
            View addView = findViewById(R.id.addView);
            addView.setVisibility(View.VISIBLE);
            TextView adrsview =(TextView) findViewById(R.id.tv_add);
            adrsview.setVisibility(View.VISIBLE);
            LinearLayout addressLayout = (LinearLayout) findViewById(R.id.address_info);
            addressLayout.setVisibility(View.VISIBLE);
            TextView addrsInfo = (TextView) findViewById(R.id.tv_add_info);
            // Joins the present parts with " , ". For example, street "12 Main", empty city and
            // zip "5000" give "12 Main , 5000".
            String address=street;
            if(address.length()>0 && city.length()>0){
                address=address+" , ";
            }
            if(city.length()>0) {
                address=address+city;
            }
            if(address.length()>0 && zipCode.length()>0){
                address=address+" , ";
            }
            if(zipCode.length()>0) {
                address=address+zipCode;
            }
            addrsInfo.setText(address);
            addrsInfo.setVisibility(View.VISIBLE);
        }else
        {
            findViewById(R.id.addView).setVisibility(View.GONE);
            findViewById(R.id.tv_add).setVisibility(View.GONE);
            findViewById(R.id.address_info).setVisibility(View.GONE);
        }
        if(!company.isEmpty() ||!designation.isEmpty())
        {
            TextView compview =(TextView) findViewById(R.id.tv_comp);
            compview.setVisibility(View.VISIBLE);
            View compView = findViewById(R.id.orgView);
            compView.setVisibility(View.VISIBLE);
            LinearLayout organizationLayout = (LinearLayout) findViewById(R.id.organization_info);
            organizationLayout.setVisibility(View.VISIBLE);
            TextView compInfo = (TextView) findViewById(R.id.tv_org_info);
            // Designation comes first. "Manager" and "Acme" give "Manager , Acme", and a blank
            // designation leaves just the company.
            String cmpny=designation.trim();
            if(cmpny.trim().length()>0 && company.trim().length()>0){
                cmpny=cmpny+" , "+company;
            }else if(company.length()>0) {
                cmpny=company;
            }
            compInfo.setText(cmpny);
            compInfo.setVisibility(View.VISIBLE);
        }else
        {
            findViewById(R.id.tv_comp).setVisibility(View.GONE);
            findViewById(R.id.orgView).setVisibility(View.GONE);
            findViewById(R.id.organization_info).setVisibility(View.GONE);
        }
        if(!fname.isEmpty() || !lname.isEmpty())
        {
            TextView name =(TextView) findViewById(R.id.tv_fname);
            String full_name="";
            // Both names present give "first last"; otherwise whichever single name is non-empty
            // is used.
            if(fname.trim().length() > 0 && lname.trim().length() > 0){
                full_name=fname+" "+lname;
            }else if(fname.length() > 0){
                full_name=fname;
            }else if(lname.length() > 0){
                full_name=lname;
            }
            name.setText(full_name);
            name.setVisibility(View.VISIBLE);
        }
        else
        {
            TextView name =(TextView) findViewById(R.id.tv_fname);
            name.setVisibility(View.GONE);
        }
        if(!bdate.isEmpty())
        {
            TextView bdateview =(TextView) findViewById(R.id.tv_bdate);
            bdateview.setVisibility(View.VISIBLE);
            View bdayView = findViewById(R.id.bdayView);
            bdayView.setVisibility(View.VISIBLE);
            LinearLayout bdayLayout = (LinearLayout) findViewById(R.id.Bdayinfo);
            bdayLayout.setVisibility(View.VISIBLE);
            TextView bday = (TextView) findViewById(R.id.Bdateinfo);
            bday.setText(bdate);
            bday.setVisibility(View.VISIBLE);
        }else
        {
            findViewById(R.id.tv_bdate).setVisibility(View.GONE);
            findViewById(R.id.bdayView).setVisibility(View.GONE);
            findViewById(R.id.Bdayinfo).setVisibility(View.GONE);
        }
        // The toolbar title is the nickname, not the full name.
        setTitle(nickName);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // `onCreate` also builds the view, so on first start `createView` runs twice. Later
        // resumes pick up changes made elsewhere.
        createView(contact_id);


    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public boolean isFileExists(String fname){
        // Looks only in the app's private files directory, where the contact photos are stored.
        File file = getFileStreamPath(fname);
        return file.exists();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A call waiting on the permission prompt still knows its number after a recreation.
        outState.putString("callToNumber", callToNumber);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu supplies the edit, delete and share actions handled below.
        getMenuInflater().inflate(R.menu.menu_contact_detail_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;

            case R.id.action_edit:
            {
                // Passes every current field to the add screen in update mode. Request code 1 is
                // what `onActivityResult` checks before refreshing.
                Intent addEditIntent = new Intent(ActivityContactDetailScreen.this, ActivityAddContactScreen.class);
                addEditIntent.putExtra("contact_id", contact_id);
                addEditIntent.putExtra("fname", fname);
                addEditIntent.putExtra("lname", lname);
                addEditIntent.putExtra("nname", nickName);
                addEditIntent.putStringArrayListExtra("phone_number", phone_number);
                addEditIntent.putStringArrayListExtra("email_id", email_id);
                addEditIntent.putExtra("is_favourite", is_favourite);
                addEditIntent.putExtra("street", street);
                addEditIntent.putExtra("city", city);
                addEditIntent.putExtra("zipcode", zipCode);
                addEditIntent.putExtra("company", company);
                addEditIntent.putExtra("desg", designation);
                addEditIntent.putExtra("bdate", bdate);
                addEditIntent.putExtra("UPDATE", true);
                addEditIntent.putExtra("TITLE", "Update Contact");
                startActivityForResult(addEditIntent, 1);
            }
            break;

            case R.id.action_delete: {

                // Only the positive button does anything; "No" just closes the dialog.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Removes the contact row, then its phones and emails. Group
                                // mappings are removed by nickname, not by id.
                                mDatabaseHandler.deleteContactByID(contact_id);
                                mDatabaseHandler.deletePhone(contact_id);
                                mDatabaseHandler.deleteEmail(contact_id);
                                mDatabaseHandler.deleteGroupMap(nickName);

                                // Removes the contact's photo from private storage.
                                deleteFile(fileName);


                                Intent returnIntent = new Intent();
                                // Returns the deleted id with RESULT_OK so the calling screen can
                                // drop the contact from its list.
                                returnIntent.putExtra("DELETE", contact_id);
                                setResult(RESULT_OK, returnIntent);

                                finish();
                                break;
                        }
                    }
                };

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(ActivityContactDetailScreen.this, R.style.AlertDialogTheme);
                builder.setTitle("Delete");
                builder.setMessage("Are you sure to delete?");
                builder.setPositiveButton("Yes", dialogClickListener);
                builder.setNegativeButton("No", dialogClickListener);
                builder.show();
            }
            break;

            case R.id.action_share:
            {
                // Serializes the loaded contact as vCard text.
                VCFUtils vcf = new VCFUtils(ActivityContactDetailScreen.this, 1.0f);
                String data = vcf.writeVcfDataForSharing(contactData);

                try {
                    // The file goes to the external storage root, named after the nickname.
                    // `FileWriter` truncates any existing file with that name.
                    File vcfFile = new File(Environment.getExternalStorageDirectory(), contactData.getNickName() + ".vcf");
                    FileWriter fw = new FileWriter(vcfFile);
                    fw.write(data);
                    fw.close();

                    // Hands the file to any app that can view vCards. On an IOException nothing is
                    // opened and a toast says so.
                    Intent i = new Intent();
                    i.setAction(android.content.Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.fromFile(vcfFile), "text/x-vcard");
                    startActivity(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    Config.displayToast(ActivityContactDetailScreen.this, "Contact could not be shared.");
                }
            }
            break;
            default:
                // Items not handled here go to the superclass, and its return value is passed on.
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful edit (request code 1) triggers a rebuild. Other results and
        // cancellations leave the screen unchanged.
        switch(requestCode) {
            case 1:
                if(resultCode==RESULT_OK){
                    createView(contact_id);
                    Log.e("onActivityResult","GETTING CALLED IN DETAIL...");
                }
                break;
        }
    }

    /**
     * Shows one row per stored email; `getItem` returns null and item ids are row positions.
     */
    class showEmailIdAdapter extends BaseAdapter
    {
        Context mContext;
        LayoutInflater mInflater;

        public showEmailIdAdapter(Context context)
        {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }
        @Override
        public int getCount()
        {
            return email_id.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertedView, ViewGroup parent)
        {
            // Each call inflates a fresh row and ignores `convertedView`. That also suits the
            // height pass, which passes null.
            mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
            View view = mInflater.inflate(R.layout.layout_contact_detail_emaillist, parent, false);
            TextView tv_email = (TextView) view.findViewById(R.id.tv_email);
            tv_email.setText(email_id.get(position));

            ImageView emailbtn = (ImageView) view.findViewById(R.id.btn_send_email);

            emailbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Opens a send chooser with the row's address in `EXTRA_EMAIL`, which takes an
                    // array.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/email");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email_id.get(position)});
                    startActivity(emailIntent);
                }
            });

            return view;
        }
    }

    /**
     * Shows one row per stored number, with call and SMS buttons.
     */
    class showPhoneNumberAdapter extends BaseAdapter
    {
        Context mContext;
        LayoutInflater mInflater;

        public showPhoneNumberAdapter(Context context)
        {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }
        @Override
        public int getCount()
        {
            return phone_number.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(final int position, View convertedView, ViewGroup parent)
        {
            mInflater = (LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE);
            View view = mInflater.inflate(R.layout.layout_contact_detail_phonelist, parent, false);
            final TextView tv_number = (TextView) view.findViewById(R.id.phone_number);
            tv_number.setText(phone_number.get(position));

            ImageView callbtn=(ImageView)view.findViewById(R.id.btn_make_call);

            callbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The number must be stored before the dispatcher, because `makeCall` may run
                    // only after the permission result arrives.
                    callToNumber = phone_number.get(position);
                    ActivityContactDetailScreenPermissionsDispatcher.makeCallWithCheck(ActivityContactDetailScreen.this);
                }
            });

            ImageView msgbtn = (ImageView) view.findViewById(R.id.btn_send_sms);

            msgbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Opens the messaging app on an "sms:" URI with the number shown in this row.
                    String phoneNo = tv_number.getText().toString();
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.fromParts("sms", phoneNo, null)));
                }
            });

            return view;
        }
    }

    // Sizes the list view to the total height of all its rows
    public static void getTotalHeightofListView(ListView listView) {

        // Measures each row with no size limit and sums the heights, then adds one divider between
        // each pair of rows. For example, three 48 px rows with a 1 px divider give 144 + 2 = 146
        // px, so the list shows all rows at its own height.
        ListAdapter mAdapter = listView.getAdapter();
        int totalHeight = 0;

        for (int i = 0; i < mAdapter.getCount(); i++) {
            View mView = mAdapter.getView(i, null, listView);
            mView.measure(
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0,
                            View.MeasureSpec.UNSPECIFIED));

            totalHeight += mView.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();

    }

    @NeedsPermission(Manifest.permission.CALL_PHONE)
    void makeCall() {
        // The permission is checked again here because `makeCall` can be reached from the
        // dispatcher's result path as well as directly.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // Dials the number stored by the last call button tapped.
            callIntent.setData(Uri.parse("tel:" + callToNumber));
            startActivity(callIntent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to the dispatcher is what turns the prompt's outcome into a call or one of
        // the toast handlers.
        ActivityContactDetailScreenPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied(Manifest.permission.CALL_PHONE)
    void onCallPermissionDenied() {
        // Runs on a plain denial; a later tap will ask again.
        Config.displayToast(this, getString(R.string.permission_call_denied));
    }

    @OnNeverAskAgain(Manifest.permission.CALL_PHONE)
    void onCallNeverAskAgain() {
        // Runs once the user has blocked the prompt, and only explains by toast.
        Config.displayToast(this, getString(R.string.permission_call_never_ask));
    }
}
