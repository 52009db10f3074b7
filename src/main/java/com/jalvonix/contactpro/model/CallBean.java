/*
 * Fixed record of one call entry whose id, name, number and date are all strings, set once by the
 * constructor and only read afterwards.
 */
package com.jalvonix.contactpro.model;

public class CallBean {

    private String date;
    private String number;
    private String name;
    private String call_id;

    /**
     * Arguments come in the order id, name, number, date.
     */
    public CallBean(String call_id, String name, String number, String date) {
        this.call_id = call_id;
        this.name = name;
        this.number = number;
        this.date = date;
    }

    public String getCall_id() {
        return call_id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getDate() {
        return date;
    }
}
