package com.jalvonix.contactpro.model;

/**
 * One row of the phones table. The number is stored encrypted with the MD5 of isCreated as key
 * (see AESCryptography).
 */
public class Phones {

    private long id;
    private String contact_id = "";
    private String number = "";
    private String isCreated = "";

    public Phones() {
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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getIsCreated() {
        return isCreated;
    }

    public void setIsCreated(String isCreated) {
        this.isCreated = isCreated;
    }
}
