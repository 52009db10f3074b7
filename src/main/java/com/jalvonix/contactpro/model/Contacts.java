/*
 * Carries one contact's fields between the contacts table and the screens; its phone numbers and
 * emails are not held here but in Phones and Emails rows that share its contact_id.
 */
package com.jalvonix.contactpro.model;

/**
 * One row of the contacts table. Text fields start as "" and the flags as 0, because every
 * column is NOT NULL and screens call isEmpty() on what they read.
 */
public class Contacts {

    /**
     * Row id, separate from contact_id; it stays 0 when the two-argument or no-argument
     * constructor is used.
     */
    private long id;
    /**
     * Text id that links the contact to its phones, emails and photo file "<contact_id>.png"; the
     * add screen gives a new contact the decimal number one above the stored maximum.
     */
    private String contact_id = "";
    private String firstName = "";
    private String lastName = "";
    private String nickName = "";
    /**
     * Held as text; the add screen stores whatever is typed, trimmed, with no date parsing.
     */
    private String birthDate = "";
    private String street = "";
    private String city = "";
    private String zipCode = "";
    private String company = "";
    private String designation = "";
    /**
     * 1 marks a favourite and 0 not, as the add screen's checkbox writes it.
     */
    private int isFavorite;
    private int isBloacked;

    public Contacts() {
    }

    /**
     * Fields not passed keep their "" or 0 defaults.
     */
    public Contacts(long id, String contact_id, String nickName) {
        this.id = id;
        this.contact_id = contact_id;
        this.nickName = nickName;
    }

    /**
     * Leaves id at 0 and the other fields at their defaults.
     */
    public Contacts(String contact_id, String nickName) {
        this.contact_id = contact_id;
        this.nickName = nickName;
    }

    public long getId() {
        return id;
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

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getDesignation() {
        return designation;
    }

    public void setDesignation(String designation) {
        this.designation = designation;
    }

    public int getIsFavorite() {
        return isFavorite;
    }

    public void setIsFavorite(int isFavorite) {
        this.isFavorite = isFavorite;
    }

    public int getIsBloacked() {
        return isBloacked;
    }

    public void setIsBloacked(int isBloacked) {
        this.isBloacked = isBloacked;
    }
}
