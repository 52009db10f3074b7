/*
 * Converts between the app's stored contacts and vCards in both directions. For export it builds
 * either hand-written vCard 2.1 text for sharing or an ez-vcard VCard object. Each pulls phone
 * numbers and e-mails from DatabaseHandler by contact id and embeds the contact's saved image as
 * JPEG when that file exists. Import reads one VCard and stores encrypted phones and e-mails plus
 * a contact row under the id after the MAX_CONTACT_ID preference. It then advances that preference
 * and saves a scaled photo file named after the id.
 */
package com.jalvonix.contactpro.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.jalvonix.contactpro.model.Contacts;
import com.jalvonix.contactpro.model.Emails;
import com.jalvonix.contactpro.model.Phones;

import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.Address;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.Photo;
import ezvcard.property.Telephone;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VCFUtils {

    SharedPreferences preferences;
    SharedPreferences.Editor editor;
    private DatabaseHandler mDatabaseHandler;
    private Context mContext;
    Preferences prefs;
    GraphicsUtil graphicUtil;
    /**
     * Multiplies the 48-pixel edge of imported photos; for example, scale 2 gives a 96x96 image.
     */
    float scale = 1;

    public VCFUtils(Context context, float scale){
        this.mContext = context;
        this.scale = scale;
        mDatabaseHandler = new DatabaseHandler(mContext);
        graphicUtil = new GraphicsUtil(mContext);
        prefs = new Preferences(mContext);
        preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // One editor is kept for the object's lifetime, and readVcard commits the new maximum id
        // through it.
        editor = preferences.edit();
    }

    /**
     * Each field is written verbatim with no vCard escaping. A null getter result is concatenated
     * as the text null.
     */
    public String writeVcfDataForSharing(Contacts contact) {
        StringBuilder builder = new StringBuilder();
        builder.append("BEGIN:VCARD" + "\n");
        builder.append("VERSION:2.1" + "\n");
        // N lists the last name before the first, following vCard's family;given component order.
        builder.append("N:" + contact.getLastName() + ";" + contact.getFirstName() + "\n");
        builder.append("FN:" + contact.getNickName() + "\n");
        builder.append("BDAY:" + contact.getBirthDate() + "\n");

        ArrayList<String> numbersList = mDatabaseHandler.getContactNumbers(contact.getContact_id());

        for (int i = 0; i < numbersList.size(); i++) {
            builder.append("TEL:" + numbersList.get(i) + "\n");
        }

        ArrayList<String> emailList = mDatabaseHandler.getContactEmails(contact.getContact_id());

        for (int j = 0; j < emailList.size(); j++) {
            builder.append("EMAIL:" + emailList.get(j) + "\n");
        }

        builder.append("ORG:" + contact.getCompany() + "\n");
        builder.append("TITLE:" + contact.getDesignation() + "\n");
        // ADR components are post box, extended, street, locality, region and postal code, with
        // region left empty. For example, street "1 Main", city "Town" and zip "123" give "ADR:;;1
        // Main;Town;;123".
        builder.append("ADR:;;" + contact.getStreet() + ";" + contact.getCity() + ";;" + contact.getZipCode() + "\n");
        // The photo is looked up by contact id, for example id 42 gives 42.png, the same name
        // readVcard writes to.
        String filename = contact.getContact_id() + ".png";
        if (graphicUtil.isFileExists(filename)) {
            Bitmap icon = graphicUtil.getContactImage(filename);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();

            // Without NO_WRAP, Android's encoder breaks the output into 76-character lines, and
            // NO_PADDING drops the trailing = characters.
            String image = Base64.encodeToString(byteArray, Base64.NO_PADDING);
            builder.append("PHOTO;ENCODING=BASE64;JPEG:" + image + "\n");
        }

        // The extra blank line separates cards when several are concatenated into one share.
        builder.append("END:VCARD" + "\n\n");

        return builder.toString();
    }

    public VCard writeVcard(Contacts contact) {
        VCard vcard = new VCard();

        // Writes "first;last", for example "Ana;Diaz", which readVcard splits back at the first
        // semicolon.
        vcard.setFormattedName(contact.getFirstName() + ";" + contact.getLastName());
        vcard.setNickname(contact.getNickName());

        // The stored birthday string becomes a text birthday, so on import readVcard takes its
        // getText branch.
        Birthday birthday = new Birthday(contact.getBirthDate());
        vcard.setBirthday(birthday);

        ArrayList<String> numbersList = mDatabaseHandler.getContactNumbers(contact.getContact_id());

        for (int i = 0; i < numbersList.size(); i++) {
            vcard.addTelephoneNumber(numbersList.get(i));
        }

        ArrayList<String> emailList = mDatabaseHandler.getContactEmails(contact.getContact_id());

        for (int j = 0; j < emailList.size(); j++) {
            vcard.addEmail(emailList.get(j));
        }

        vcard.setOrganization(contact.getCompany());
        vcard.addTitle(contact.getDesignation());

        Address adr = new Address();

        adr.setStreetAddress(contact.getStreet());
        adr.setLocality(contact.getCity());
        adr.setPostalCode(contact.getZipCode());

        vcard.addAddress(adr);

        String filename = contact.getContact_id() + ".png";
        if (graphicUtil.isFileExists(filename)) {

            Bitmap icon = graphicUtil.getContactImage(filename);

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            icon.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] photoBytes = bos.toByteArray();

            vcard.addPhoto(new Photo(photoBytes, ImageType.JPEG));
        }

        return vcard;
    }

    /**
     * A null card is ignored. Any exception inside, from the database, encryption or decoding, is
     * rethrown as IllegalStateException with its cause, and rows already written before the
     * failure remain.
     */
    public void readVcard(VCard vcard) {

        if (vcard != null) {
            String full_name = "";
            String nname = "";
            String fname = "";
            String lname = "";
            String bday = "";
            String org = "";
            String title = "";
            String city = "";
            String street = "";
            String zip = "";
            Photo photo = null;

            ArrayList<String> phone = new ArrayList<String>();
            ArrayList<String> email = new ArrayList<String>();

            try {
                Log.e("Contact Pro", "Read vcard:" + String.valueOf(vcard.getNickname() != null && vcard.getNickname().getValues() != null));
                Log.e("Contact Pro", "Read vcard:" + String.valueOf(vcard.getNickname() != null));

                if (vcard.getNickname() != null && !vcard.getNickname().getValues().isEmpty()) {
                    nname = vcard.getNickname().getValues().get(0);
                }
                // formatted name is stored as "first;last"; another app's "first last" is split at
                // its first space, and a single word is the first name
                if (vcard.getFormattedName() != null && vcard.getFormattedName().getValue() != null) {
                    full_name = vcard.getFormattedName().getValue();
                    // "Ana;Diaz" cuts at 3, giving Ana and Diaz. "Ana Maria Diaz" gives Ana and
                    // "Maria Diaz". "Ana" gives cut -1, so the first name is Ana and the last name
                    // is empty.
                    int cut = full_name.contains(";") ? full_name.indexOf(";") : full_name.indexOf(" ");
                    fname = cut < 0 ? full_name : full_name.substring(0, cut);
                    lname = cut < 0 ? "" : full_name.substring(cut + 1, full_name.length());
                }
                // a card without a nickname is listed under its formatted name
                if (nname.isEmpty()) {
                    // For example, "Ana;Diaz" becomes the nickname "Ana Diaz".
                    nname = full_name.replace(";", " ").trim();
                }

                ArrayList<String> company = new ArrayList<String>();

                if (vcard.getOrganizations() != null) {
                    for (int i = 0; i < vcard.getOrganizations().size(); i++) {
                        company.addAll(vcard.getOrganizations().get(i).getValues());
                    }

                    // All values of every ORG property are joined with no separator, so
                    // ["Acme","Sales"] gives "AcmeSales".
                    org = TextUtils.join("", company);
                }

                // Only the first TITLE is kept.
                if (!vcard.getTitles().isEmpty() && vcard.getTitles().get(0).getValue() != null) {
                    title = vcard.getTitles().get(0).getValue();
                }

                if (vcard.getBirthday() != null && vcard.getBirthday().getText() != null) {
                    bday = vcard.getBirthday().getText();
                } else if (vcard.getBirthday() != null && vcard.getBirthday().getDate() != null) {
                    // another app's birthday is a date: stored as dd MMMM, as synced birthdays are
                    bday = new SimpleDateFormat("dd MMMM", Locale.getDefault()).format(vcard.getBirthday().getDate());
                }

                // Only the first address supplies city, street and zip.
                if (!vcard.getAddresses().isEmpty() && vcard.getAddresses().get(0).getLocality() != null) {
                    city = vcard.getAddresses().get(0).getLocality();
                }

                if (!vcard.getAddresses().isEmpty() && vcard.getAddresses().get(0).getStreetAddress() != null) {
                    street = vcard.getAddresses().get(0).getStreetAddress();
                }

                if (!vcard.getAddresses().isEmpty() && vcard.getAddresses().get(0).getPostalCode() != null) {
                    zip = vcard.getAddresses().get(0).getPostalCode();
                }

                if (vcard.getEmails() != null) {
                    List<Email> emails = vcard.getEmails();
                    for (int i = 0; i < emails.size(); i++) {
                        email.add(emails.get(i).getValue());
                    }
                }

                if (vcard.getTelephoneNumbers() != null) {
                    List<Telephone> phoneNumbers = vcard.getTelephoneNumbers();

                    for (int i = 0; i < phoneNumbers.size(); i++) {
                        // a vCard 4.0 number may be a tel: URI instead of text
                        phone.add(phoneNumbers.get(i).getText() != null ? phoneNumbers.get(i).getText() : phoneNumbers.get(i).getUri().getNumber());
                    }
                }

                Log.e("All details", full_name + " " + bday + " " + org + " " + title + " " + city + " " + zip);

                // The new id is the stored maximum plus 1; an unset maximum of -1 gives id 0.
                long contactId = prefs.getMaxContactId() + 1;

                String date = new Date().toString();
                // The same date text is both the input to the key and the creation stamp stored
                // with each phone and e-mail, and one key serves every value of this card.
                String key = AESCryptography.getMd5(date);

                for (int i = 0; i < phone.size(); i++) {
                    // Existing rows are compared by their stored encrypted text, so a number is
                    // skipped only when that exact ciphertext is already present.
                    if (!mDatabaseHandler.isAlreadyExists("phones", "phn_number", AESCryptography.encrypt(key, phone.get(i)))) {
                        Phones phn = new Phones();
                        phn.setContact_id("" + contactId);
                        phn.setNumber(AESCryptography.encrypt(key, phone.get(i)));
                        phn.setIsCreated(date);

                        mDatabaseHandler.createPhone(phn);
                    }
                }

                for (int i = 0; i < email.size(); i++) {
                    if (!mDatabaseHandler.isAlreadyExists("emails", "eml_email_id", AESCryptography.encrypt(key, email.get(i)))) {
                        Emails eml = new Emails();
                        eml.setContact_id("" + contactId);
                        eml.setEmailId(AESCryptography.encrypt(key, email.get(i)));
                        eml.setIsCreated(date);

                        mDatabaseHandler.createEmail(eml);
                    }
                }

                Contacts contact = new Contacts();
                contact.setContact_id("" + contactId);
                contact.setFirstName(fname);
                contact.setLastName(lname);
                contact.setNickName(nname);
                contact.setBirthDate(bday);
                contact.setCity(city);
                contact.setStreet(street);
                contact.setZipCode(zip);
                contact.setDesignation(title);
                contact.setCompany(org);
                // The contact row is written after its phones and e-mails, which are linked to it
                // by the same id string.
                mDatabaseHandler.createContact(contact);

                editor.putLong(Preferences.MAX_CONTACT_ID, contactId);
                // commit writes synchronously, so the next import reads the advanced maximum and
                // takes the following id.
                editor.commit();

                if (vcard.getPhotos() != null && !vcard.getPhotos().isEmpty()) {
                    List<Photo> photos = vcard.getPhotos();
                    Log.e("", "photos size: " + photos.size());
                    // the last photo is the one kept
                    for (int i = 0; i < photos.size(); i++) {
                        // Each pass overwrites photo, so it ends as the last entry.
                        photo = photos.get(i);
                    }
                    if (photo.getData() != null) {
                        try {
                            String filename = contactId + ".png";
                            byte[] bytes = photo.getData();
                            Bitmap decodedByte = BitmapFactory.decodeByteArray(bytes, 0, photo.getData().length);
                            // The image is scaled to a square whatever its aspect ratio. If the
                            // data cannot be decoded, decodeByteArray returns null, and the
                            // failure here is not an IOException, so it reaches the outer catch
                            // after the contact and maximum id are already saved.
                            decodedByte = Bitmap.createScaledBitmap(decodedByte, (int) (48 * scale), (int) (48 * scale), true);

                            // MODE_PRIVATE replaces any existing file with this name.
                            FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
                            decodedByte.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.close();

                        } catch (IOException e) {
                            // A failed photo write is only printed, and the contact stays
                            // imported.
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // the caller reports the import as failed
                throw new IllegalStateException("Card not imported: " + ex.getMessage(), ex);
            }
        }
    }
}
