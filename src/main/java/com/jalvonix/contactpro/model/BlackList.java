package com.jalvonix.contactpro.model;

/**
 * One blacklisted number, stored as entered (not encrypted), with an optional name.
 */
public class BlackList {

    private long id;
    private String number = "";
    private String name = "";

    public BlackList() {
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
