/*
 * Plain holder for one blocked call: a numeric id, the caller's number and name, and the time of
 * the call kept as text, read and changed through getters and setters.
 */
package com.jalvonix.contactpro.model;

public class BlockedCall {

    private long id;
    private String number;
    private String name;
    private String calledAt;

    /**
     * Starts the three text fields as empty strings rather than null, while id stays 0 until set.
     */
    public BlockedCall(){
        number = "";
        name = "";
        calledAt = "";
    }
    public BlockedCall(long id, String number, String name, String called) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.calledAt = called;

    }
    public long getId() {
        return id;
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

    public String getCalledAt() {
        return calledAt;
    }

    public void setCalledAt(String calledAt) {
        this.calledAt = calledAt;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
