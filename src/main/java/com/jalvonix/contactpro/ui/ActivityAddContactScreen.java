/*
 * Builds an add-or-edit form from intent extras, or from saved state after a recreation, with one
 * runtime-added field per phone number and email. Taking a photo and saving both go through
 * ActivityAddContactScreenPermissionsDispatcher checks, which call showCamera or saveContact once
 * the permissions are granted and a toast handler otherwise. saveContact validates the form,
 * writes or updates the contact row, replaces its phones and emails with newly encrypted rows,
 * writes the camera picture as "<contact_id>.png" in private files and finishes with RESULT_OK.
 * contact_id and photoBitmap are the state these steps share.
 */
package com.jalvonix.contactpro.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvonix.contactpro.R;
import com.jalvonix.contactpro.api.AESCryptography;
import com.jalvonix.contactpro.api.Config;
import com.jalvonix.contactpro.api.DatabaseHandler;
import com.jalvonix.contactpro.api.Preferences;
import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.model.Emails;
import com.jalvonix.contactpro.model.Phones;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

/**
 * Adds a contact, or with the "UPDATE" extra edits the one named by "contact_id". The other
 * extras (as ActivityContactDetailScreen, InboxSMSFragment and OutboxSMSFragment pass them)
 * prefill the fields; phones and emails are stored encrypted the way ContactSyncService does.
 */
@RuntimePermissions
public class ActivityAddContactScreen extends BaseActivity {

    /**
     * Request code that onActivityResult checks to tell the camera's result apart from any other.
     */
    static final int CAMERA_REQUEST = 1;

    DatabaseHandler mDatabaseHandler;
    EditText nickName, firstName, lastName, company, designation, street, city, zipCode, birthDate;
    LinearLayout phoneList, emailList;
    CheckBox favourite;
    ImageView photo;
    /**
     * The picture from the camera, or null when none was taken, in which case saving leaves any
     * existing photo file as it is.
     */
    Bitmap photoBitmap;
    boolean isUpdate;
    /**
     * The edited contact's id from the "contact_id" extra; for a new contact saveContact sets it,
     * and it also names the photo file.
     */
    String contact_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_contact_screen);
        sendDataToGoogleAnalytics();
        mDatabaseHandler = new DatabaseHandler(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        setTitle(intent.getStringExtra("TITLE"));
        isUpdate = intent.getBooleanExtra("UPDATE", false);
        contact_id = intent.getStringExtra("contact_id");

        // A missing extra leaves the field empty, because setText treats null as empty text.
        nickName = field(R.id.addContactNickName, intent.getStringExtra("nname"));
        firstName = field(R.id.addContactFirstName, intent.getStringExtra("fname"));
        lastName = field(R.id.addContactLastName, intent.getStringExtra("lname"));
        company = field(R.id.addContactCompany, intent.getStringExtra("company"));
        designation = field(R.id.addContactDesignation, intent.getStringExtra("desg"));
        street = field(R.id.addContactStreet, intent.getStringExtra("street"));
        city = field(R.id.addContactCity, intent.getStringExtra("city"));
        zipCode = field(R.id.addContactZipCode, intent.getStringExtra("zipcode"));
        birthDate = field(R.id.addContactBirthDate, intent.getStringExtra("bdate"));
        favourite = (CheckBox) findViewById(R.id.addContactFavourite);
        // Only the value 1 checks the box; a missing extra gives 0.
        favourite.setChecked(intent.getIntExtra("is_favourite", 0) == 1);

        // The added number/email fields have no ids, so their values are carried across a
        // recreation (e.g. while the camera is open) in the saved state instead.
        Bundle source = savedInstanceState != null ? savedInstanceState : intent.getExtras();
        // On first open the number and email lists come from the intent's "phone_number" and
        // "email_id" extras, after a recreation from the values onSaveInstanceState stored.
        phoneList = (LinearLayout) findViewById(R.id.addContactPhoneList);
        emailList = (LinearLayout) findViewById(R.id.addContactEmailList);
        // addFields always leaves at least one field, so there is somewhere to type even with no
        // values.
        addFields(phoneList, source, "phone_number", InputType.TYPE_CLASS_PHONE, "Phone number");
        addFields(emailList, source, "email_id",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "Email");

        findViewById(R.id.addContactAddPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addField(phoneList, "", InputType.TYPE_CLASS_PHONE, "Phone number");
            }
        });
        findViewById(R.id.addContactAddEmail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addField(emailList, "",
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, "Email");
            }
        });

        photo = (ImageView) findViewById(R.id.addContactPhoto);
        // A picture taken before a recreation wins over the stored file, so it is not lost while
        // the camera app is in front.
        if (savedInstanceState != null) {
            photoBitmap = savedInstanceState.getParcelable("photo");
        }
        if (photoBitmap != null) {
            photo.setImageBitmap(photoBitmap);
        } else if (contact_id != null && Config.isFileExists(this, contact_id + ".png")) {
            photo.setImageBitmap(BitmapFactory.decodeFile(Config.getFilePath(this, contact_id + ".png")));
        }
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showCamera runs only once both CAMERA and WRITE_EXTERNAL_STORAGE are granted;
                // otherwise one of the camera toast handlers below runs.
                ActivityAddContactScreenPermissionsDispatcher.showCameraWithCheck(ActivityAddContactScreen.this);
            }
        });

        findViewById(R.id.addContactSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // saveContact runs only with WRITE_EXTERNAL_STORAGE granted.
                ActivityAddContactScreenPermissionsDispatcher.saveContactWithCheck(ActivityAddContactScreen.this);
            }
        });
    }

    EditText field(int id, String value) {
        EditText editText = (EditText) findViewById(id);
        editText.setText(value);
        return editText;
    }

    /**
     * One field per value passed under key, or a single empty one when none is.
     */
    void addFields(LinearLayout container, Bundle source, String key, int inputType, String hint) {
        // source is null when there is neither saved state nor any extra.
        ArrayList<String> values = source == null ? null : source.getStringArrayList(key);
        if (values == null || values.isEmpty()) {
            addField(container, "", inputType, hint);
        } else {
            for (String value : values) {
                addField(container, value, inputType, hint);
            }
        }
    }

    void addField(LinearLayout container, String value, int inputType, String hint) {
        EditText editText = new EditText(this);
        editText.setInputType(inputType);
        editText.setHint(hint);
        editText.setText(value);
        container.addView(editText, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The non-empty, trimmed values of a container's fields, without repeats.
     */
    ArrayList<String> values(LinearLayout container) {
        ArrayList<String> values = new ArrayList<String>();
        for (int i = 0; i < container.getChildCount(); i++) {
            String value = ((EditText) container.getChildAt(i)).getText().toString().trim();
            // Repeats are found after trimming but before spaces and dashes are removed, so "555
            // 1234" and " 555 1234 " give one value while "555-1234" and "555 1234" give two,
            // which saveContact then stores as two rows of "5551234".
            if (!value.isEmpty() && !values.contains(value)) {
                values.add(value);
            }
        }
        return values;
    }

    String text(EditText editText) {
        return editText.getText().toString().trim();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved lists are already trimmed and free of blanks and repeats, so the recreated
        // form shows the cleaned list, plus one empty field if none is left.
        outState.putStringArrayList("phone_number", values(phoneList));
        outState.putStringArrayList("email_id", values(emailList));
        // A null photo is stored as null and read back as null in onCreate.
        outState.putParcelable("photo", photoBitmap);
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void saveContact() {
        // The nickname is the only required field.
        if (text(nickName).isEmpty()) {
            Config.displayToast(this, "Nick name can't be empty.");
            return;
        }
        ArrayList<String> emails = values(emailList);
        // Every email is checked before anything is written, so one invalid address leaves the
        // database untouched.
        for (String email : emails) {
            if (!Config.isEmailValid(email)) {
                Config.displayToast(this, "Invalid email: " + email);
                return;
            }
        }

        Contacts contact = new Contacts();
        contact.setNickName(text(nickName));
        contact.setFirstName(text(firstName));
        contact.setLastName(text(lastName));
        contact.setCompany(text(company));
        contact.setDesignation(text(designation));
        contact.setStreet(text(street));
        contact.setCity(text(city));
        contact.setZipCode(text(zipCode));
        contact.setBirthDate(text(birthDate));
        contact.setIsFavorite(favourite.isChecked() ? 1 : 0);

        // On update the row is rewritten and all its phones and emails deleted, then recreated
        // below from the form, so numbers removed from the form disappear and the kept ones get
        // the new key.
        if (isUpdate) {
            contact.setContact_id(contact_id);
            mDatabaseHandler.updateContact(contact);
            mDatabaseHandler.deletePhone(contact_id);
            mDatabaseHandler.deleteEmail(contact_id);
        } else {
            // New ids continue after the highest one handed out so far, as VCFUtils.readVcard does.
            Preferences preferences = new Preferences(this);
            // For example a stored maximum of 41 gives the new contact_id "42", and 42 is then
            // written back so the next new contact gets 43.
            long contactId = preferences.getMaxContactId() + 1;
            contact_id = "" + contactId;
            contact.setContact_id(contact_id);
            mDatabaseHandler.createContact(contact);
            // commit writes synchronously, so the new maximum is stored before the screen
            // finishes.
            preferences.getSharedPreferences().edit()
                    .putLong(Preferences.MAX_CONTACT_ID, contactId).commit();
        }

        // Same scheme as ContactSyncService: the key is the MD5 of the rows' is_created text.
        String is_created = new Date().toString();
        // One is_created text and key serve every phone and email row of this save; storing
        // is_created in each row is what lets readers rebuild the key with getMd5 and decrypt, as
        // BlockingHelper.contactName does.
        String key = AESCryptography.getMd5(is_created);
        for (String number : values(phoneList)) {
            Phones phoneData = new Phones();
            phoneData.setContact_id(contact_id);
            // Spaces and dashes are removed before encryption, so "555 123-4567" is stored as the
            // ciphertext of "5551234567"; emails below are encrypted as typed.
            phoneData.setNumber(AESCryptography.encrypt(key, number.replaceAll(" |-", "")));
            phoneData.setIsCreated(is_created);
            mDatabaseHandler.createPhone(phoneData);
        }
        for (String email : emails) {
            Emails emailData = new Emails();
            emailData.setContact_id(contact_id);
            emailData.setEmailId(AESCryptography.encrypt(key, email));
            emailData.setIsCreated(is_created);
            mDatabaseHandler.createEmail(emailData);
        }

        // No new picture means no file write, so an existing photo file is kept.
        if (photoBitmap != null) {
            try {
                // The name matches the "<contact_id>.png" file that onCreate looks up in private
                // files.
                FileOutputStream out = openFileOutput(contact_id + ".png", MODE_PRIVATE);
                photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Tells the starting screen the contact was saved; leaving by the up button ends with the
        // default RESULT_CANCELED instead.
        setResult(RESULT_OK);
        finish();
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showCamera() {
        try {
            // Without EXTRA_OUTPUT the camera app returns only a small thumbnail bitmap in the
            // "data" extra, which is what onActivityResult reads.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
        } catch (ActivityNotFoundException e) {
            Config.displayToast(this, "No camera app found.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture, or an app that returns no bitmap, leaves the current picture
        // unchanged.
        if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK && data != null
                && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            photoBitmap = (Bitmap) data.getExtras().get("data");
            photo.setImageBitmap(photoBitmap);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Leaves without saving, so unsaved edits are dropped.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher maps the result back to the waiting request and calls saveContact,
        // showCamera or one of the handlers below.
        ActivityAddContactScreenPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void onStoragePermissionDenied() {
        // Shown when the storage permission is refused, so the contact is not saved.
        Config.displayToast(this, getString(R.string.permission_storage_denied));
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    void onStorageNeverAskAgain() {
        // Shown when the storage permission was refused with "never ask again"; the system no
        // longer prompts, so it has to be granted in the app's settings.
        Config.displayToast(this, getString(R.string.permission_storage_never_ask));
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onCameraPermissionDenied() {
        // Shown when either camera permission is refused, so no picture is taken.
        Config.displayToast(this, getString(R.string.permission_camera_denied));
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onCameraNeverAskAgain() {
        // Shown when a camera permission was refused with "never ask again", so the camera cannot
        // be opened from here until it is granted in settings.
        Config.displayToast(this, getString(R.string.permission_camera_never_ask));
    }
}
