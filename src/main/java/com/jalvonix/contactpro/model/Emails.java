package com.jalvonix.contactpro.model;

/**
 * One row of the emails table. The address is stored encrypted with the MD5 of isCreated as key
 * (see AESCryptography).
 */
public class Emails {

    private long id;
    private String contact_id = "";
    private String emailId = "";
    private String isCreated = "";

    public Emails() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContact_id() {
        return contact_id;
    }

    public void setContact_id(String contact_id) {
        this.contact_id = contact_id;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getIsCreated() {
        return isCreated;
    }

    public void setIsCreated(String isCreated) {
        this.isCreated = isCreated;
    }
}
